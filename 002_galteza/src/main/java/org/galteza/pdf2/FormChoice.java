/*
 * Builds a choice form field (scrollable list, multi-select list, dropdown or combo box). It keeps
 * an ordered map whose keys are the stored values and whose values are the displayed texts. The
 * field value is stored as a single string, or as an array for multiple selections. setValue and
 * setDefaultValue check each value against the option keys, except that a combo box accepts free
 * text. initialize reads the options and may turn stored indices into a value;
 * removeOrphanAnnotations writes the options back in one of two formats and then redraws every
 * widget. Lists draw all options with the selected ones highlighted, while the other types draw
 * only the chosen label, centred vertically.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.OrderedMap;

/**
 * A form field for a choice. This appears either as a drop-down menu
 * or as a scrollable list.
 *
 * @see #getValue
 */
public final class FormChoice extends FormElement {

    /**
     * A dropdown list.
     */
    public static final int TYPE_DROPDOWN = 0x020000;
    
    /**
     * A scrollable list.
     */
    public static final int TYPE_SCROLLABLE = 0;
    
    /**
     * A scrollable list where more than one item can be chosen.
     */
    public static final int TYPE_MULTISCROLLABLE = 0x300000;
    
    /**
     * A combo box.
     */
    public static final int TYPE_COMBO = 0x060000;
    
    /**
     * The map preserves insertion order; the index walk in initialize and the array written in
     * removeOrphanAnnotations both depend on that order.
     */
    private Map options;

    /**
     * Construct a new field of the specified type and null contents
     */
    public FormChoice(final int peflag) {
        super();
        putEntry(strings[1], new PDFName(strings[2]));
        // The flag word is stored as given; getType later keeps only the type bits.
        putEntry(strings[0], new PDFNumber(peflag));
        options = new OrderedMap();
    }

    /**
     * Construct a new field of the specified type and null contents,
     * and add a single annotation to the specified location.
     */
    public FormChoice(final int peflag, final PDFPage p, final float x1, final float y1, final float x2, final float y2) {
        this(peflag);
        addAnnotation(p, x1, y1, x2, y2);
    }

    public WidgetAnnotation addAnnotation(final PDFPage p, final float x1, final float y1, final float x2, final float y2) {
        final WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x1, y1, x2, y2);
        wa.setPage(p);
        getAnnotations().add(wa);
        return wa;
    }

    public int getType() {
        final PDFNumber pdfnumber = getNumber(strings[0]);
        // A missing entry gives 0, the scrollable type. The mask 0x360000 is the union of all the
        // type constants, so other flag bits are dropped: for example, 0x060000 combined with
        // other bits still returns 0x060000.
        return pdfnumber == null ? 0 : pdfnumber.toInt() & 0x360000;
    }

    /**
     * Return a Map of the options available for this choice. The
     * key is the value returned, the value is the text displayed to
     * the user. When created originally the keys and values will
     * be the same, although the Map may be modified afterwards.
     */
    public Map getOptions() {
        return options;
    }
    
    PDFObject shallowCopy() {
        final FormChoice copy = (FormChoice) super.shallowCopy();
        // The copy gets its own map, so adding or removing options on one field does not change
        // the other.
        copy.options = new OrderedMap(options);
        return copy;
    }
    
    /**
     * Set whether a change to the value of this choice is
     * committed immediately.
     */
    public void setImmediatelyCommitted(final boolean peflag) {
        setFlag(27, peflag);
    }
    
    /**
     * Return true if a change to the value of this choice is
     * committed immediately.
     */
    public boolean isImmediatelyCommitted() {
        return getFlag(27);
    }

    /**
     * Returns null when the key is absent. An array is joined with "\n" and the trailing separator
     * removed, so ["a", "b"] gives "a\nb". If the entry is not an array, the ClassCastException
     * leads to reading it as a single string.
     */
    private String readValueText(final String key) {
        String result = null;
        if (containsKey2(key)) {
            final TextEncoder textencoder = getEncoding();
            try {
                final PdfArray array = getArray(key);
                String text = "";
                for (int i = 0; i < array.size(); i++) {
                    text = text + array.getString(i).asText(textencoder) + "\n";
                }
                text = text.substring(0, text.length() - 1);
                result = text;
            } catch (final ClassCastException classcastexception) {
                result = getString(key).asText(textencoder);
            }
        }
        return result;
    }

    private void applyValue(final String key, final String str) {
        // A null or empty value removes the entry instead of storing an empty string.
        if (str == null || str.length() == 0) {
            removeEntry(key);
        } else {
            // Only the multi-select type (0x300000) may hold several lines. A single value must be
            // an option key unless the field is a combo box; a multi-line value skips this test
            // because every token is checked below.
            if (str.indexOf("\n") >= 0 && getType() != 3145728) throw new IllegalArgumentException(strings[6]);
            if (getType() != 0x060000 && str.indexOf("\n") < 0 && !getOptions().containsKey(str)) throw new IllegalArgumentException(strings[5] + str + "");
            final TextEncoder textencoder = getEncoding();
            if (str.indexOf("\n") >= 0) {
                final PdfArray array = new PdfArray(5);
                // StringTokenizer skips empty tokens, so "a\n\nb" is stored as the two-element
                // array [a, b].
                final StringTokenizer stringtokenizer = new StringTokenizer(str, "\n");
                while (stringtokenizer.hasMoreTokens()) {
                    final String token = stringtokenizer.nextToken();
                    if (!getOptions().containsKey(token)) throw new IllegalArgumentException(strings[5] + token + "");
                    array.add(new PDFString(token, textencoder));
                }
                putEntry(key, array);
            } else {
                putEntry(key, new PDFString(str, textencoder));
            }
        }
    }
    
    /**
     * Set the value of this choice. For a multiple-select, several
     * values may be given, separated by "\n".
     * 
     * @throws IllegalArgumentException if the choice is not a valid choice to set,
     * or if setting two or more choices on a single-select field.
     */
    public void setValue(final String str) {
        applyValue("", str);
    }
    
    /**
     * Set the default value of this choice.
     * 
     * @see #setValue
     */
    public void setDefaultValue(final String str) {
        applyValue(strings[4], str);
    }

    /**
     * Return the value of this choice. For a multiple-select field, this will be a
     * list of options separated by "\n".
     */
    public String getValue() {
        return readValueText("");
    }
    
    /**
     * Return the default value of this choice.
     * 
     * @see #getValue
     */
    public String getDefaultValue() {
        return readValueText(strings[4]);
    }

    void initialize() {
        super.initialize();
        loadOptions(getArray(strings[3]));
        if (containsKey2("")) {
            if (!containsKey2("")) {
                String value = "";
                // The indices are read in ascending order against the ordered option keys. With
                // options a, b, c, d and indices [1, 3], the walk skips a, takes b, skips c and
                // takes d, giving "b\nd", which setValue then checks again.
                final PdfArray indices = getArray("");
                final Iterator iterator = getOptions().keySet().iterator();
                int position = 0;
                int k = 0;
                for (int n = 0; n < indices.size(); n++) {
                    final int index = indices.getReal(n).toInt();
                    // Advance the iterator to the selected option index
                    while (position < index) {
                        iterator.next();
                        position++;
                    }
                    value = value + (String) iterator.next() + "\n";
                    position++;
                }

                final String joined = value.substring(0, value.length() - 1);
                setValue(joined);
            }
        }
    }
    
    /**
     * Each element is either a two-element array of stored value and displayed text, or a single
     * string used for both. Both are decoded with the default font encoding, not the field's own
     * encoding, and a repeated key replaces the earlier displayed text.
     */
    void loadOptions(final PdfArray array) {
        for (int i = 0; i < array.size(); i++) {
            PDFString pdfstring;
            PDFString pdfstring1;
            if (array.getObject(i) instanceof PdfArray) {
                final PdfArray pair = array.getArray(i);
                pdfstring = pair.getString(0);
                pdfstring1 = pair.getString(1);
            } else {
                pdfstring = pdfstring1 = array.getString(i);
            }
            options.put(pdfstring.asText(FontEncoding.DEFAULT), pdfstring1.asText(FontEncoding.DEFAULT));
        }
    }
    
    void removeOrphanAnnotations() {
        super.removeOrphanAnnotations();
        final TextEncoder textencoder = getEncoding();
        final PdfArray array = new PdfArray(options.size());
        boolean flag = false;
        Map.Entry entry;
        // A null key stops the write with an exception, and a null display text is filled with its
        // key. The flag is updated in the loop header after the body, so a filled value counts as
        // equal to its key. The flag becomes true if any option's text differs from its key.
        for (final Iterator iterator = options.entrySet().iterator(); iterator.hasNext(); flag |= !entry.getKey().equals(entry.getValue())) {
            entry = (Map.Entry) iterator.next();
            if (entry.getKey() == null) throw new NullPointerException(strings[7]);
            if (entry.getValue() == null) entry.setValue(entry.getKey());
        }

        // The format applies to all options or none: if every text equals its key, the array holds
        // plain strings; otherwise every option is written as a pair, including those whose text
        // equals the key.
        for (final Iterator iterator1 = options.entrySet().iterator(); iterator1.hasNext(); ) {
            final Map.Entry option = (Map.Entry) iterator1.next();
            if (!flag) {
                array.add(new PDFString(option.getKey().toString(), textencoder));
            } else {
                final PdfArray pair;
                (pair = new PdfArray(2)).add(new PDFString(option.getKey().toString(), textencoder));
                pair.add(new PDFString(option.getValue().toString(), textencoder));
                array.add(pair);
            }
        }
        // This is the same key that initialize reads the options from, so a field written here can
        // be loaded again.
        putEntry(strings[3], array);
        final List annotations = getAnnotations();
        for(int i = 0; i < annotations.size(); i++) {
            WidgetAnnotation annotation = (WidgetAnnotation)annotations.get(i);
            float rect[] = annotation.getContentRectangle();
            PDFCanvas canvas = annotation.createAppearance("", null);
            PDFStyle style = new PDFStyle(annotation.getTextStyle());
            style.setTextAlign(33);
            drawChoiceContent(canvas, style, rect);
        }

        possibleMerge();
    }
    
    private void drawChoiceContent(final PDFCanvas canvas, final PDFStyle style, final float rect[]) {
        float width = rect[2] - rect[0];
        float height = rect[3] - rect[1];
        float left = rect[0];
        float top = rect[3];
        String label = null;
        // The label is the display text of the option whose key equals the whole current value. A
        // multi-line value or a null value matches no key, and label stays null.
        for(final Iterator iterator = options.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            if(entry.getKey().equals(getValue())) {
                label = (String)entry.getValue();
                break;
            }
        }

        // With automatic sizing, lists use the height capped at 12. The other types start at 0.865
        // of the height, and when the text is too wide they use height times the width ratio. For
        // example, height 20, text length 150 and width 100 give 20 × 100/150 ≈ 13.33.
        if(style.getFontSize() == 0.0F) {
            if(getType() == 0 || getType() == 0x300000) {
                style.setFont(style.getFont(), height < 12.0F ? height : 12.0F);
            } else {
                style.setFont(style.getFont(), height * 0.865F);
                float textLength = style.getTextLength(label + "");
                if(textLength > width) {
                    float scale = width / textLength;
                    style.setFont(style.getFont(), height * scale);
                }
            }
        }
        canvas.save();
        canvas.clipRectangle(rect[0], rect[1], rect[2], rect[3]);
        LayoutBox layoutbox = new LayoutBox(width);
        if(getType() == 0 || getType() == 0x300000) {
            PDFStyle selectedStyle = new PDFStyle(style);
            selectedStyle.setFillColor(Color.white);
            PDFStyle highlightStyle = new PDFStyle();
            highlightStyle.setFillColor(new Color(0.0F, 0.0F, 0.5F));
            List list = new ArrayList();
            // A newline is added after the value and after each key, so a key must be followed by
            // a newline in the value to count as selected; a null value selects nothing.
            String selected = getValue() == null ? "" : getValue() + "\n";
            Map.Entry option;
            // The loop's update step adds a line break after every option, so each option gets its
            // own line.
            for(Iterator iterator1 = getOptions().entrySet().iterator(); iterator1.hasNext(); layoutbox.addLineBreak(style))
            {
                option = (Map.Entry)iterator1.next();
                if(selected.indexOf(option.getKey() + "\n") >= 0) {
                    // The box returned for each selected option is kept, so its highlight can be
                    // painted after layout.
                    list.add(layoutbox.addText((String)option.getValue(), selectedStyle, null));
                } else {
                    layoutbox.addText((String)option.getValue(), style, null);
                }
            }

            layoutbox.flush();
            // Highlights are painted after flush, when box positions are known, and before
            // drawLayoutBox, so the white text is drawn on top of the dark blue. Each rectangle
            // runs from the box's left edge to the field's right edge, with offsets measured from
            // the top edge.
            if(list.size() > 0) {
                canvas.setStyle(highlightStyle);
                for(int i = 0; i < list.size(); i++) {
                    LayoutBox.Box box = (LayoutBox.Box)list.get(i);
                    canvas.drawRectangle(left + box.getLeft(), top + box.getBottom(), left + width, top + box.getTop());
                }

            }
        } else if(getValue() != null) {
            layoutbox.addTextNoBreak(label, style, null);
            layoutbox.flush();
            top -= (height - layoutbox.getHeight()) / 2.0F;
        }
        canvas.drawLayoutBox(layoutbox, left, top);
        // Matches the save at the start of drawing; unlike FormButton, save and clip happen even
        // when nothing is drawn.
        canvas.restore();
    }

    private static char[] xorChars(String str) {
        char chars[] = str.toCharArray();
        if(chars.length == 1) chars[0] ^= 0xc;
        return chars;
    }

    /**
     * Keys cycle through 26, 104, 109, 110 and 12 by position modulo 5; the input array is changed
     * in place and the result is interned.
     */
    private static String decryptString(char input[]) {
        int length = input.length;
        char chars[] = input;
        for(int j = 0; length > j; j++) {
            char target[] = chars;
            int index = j;
            char c = target[index];
            byte key;
            switch(j % 5) {
            case 0: // '\0'
                key = 26;
                break;
            
            case 1: // '\001'
                key = 104;
                break;
            
            case 2: // '\002'
                key = 109;
                break;
            
            case 3: // '\003'
                key = 110;
                break;
            
            default:
                key = 12;
                break;
            }
            target[index] = (char)(c ^ key);
        }
        return (new String(chars)).intern();
    }

    /**
     * Built once at class load; the entries serve as dictionary keys and as parts of exception
     * messages in the code above.
     */
    private static String[] strings = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };
}
