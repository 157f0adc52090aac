/*
 * Builds a push-button form field and redraws the appearance of each of its widget annotations.
 * The constructors set two fixed entries and can attach a first widget through addAnnotation.
 * removeOrphanAnnotations first runs the inherited cleanup. It then builds a style for each widget
 * and reads caption text and images from the widget's appearance dictionary. It draws up to three
 * new appearances: one with the widget's own value, one shifted by one unit, and one from further
 * dictionary keys. drawButtonContent does the layout for every such drawing: it clips to the
 * content rectangle, sizes the font when it is automatic, scales and places the image from the fit
 * settings, and then draws the caption.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * A form button field.
 */
public final class FormButton extends FormElement {

    public FormButton() {
        super();
        // Two fixed entries are stored under keys taken from the strings table; 65536 has only bit
        // 16 (counting from zero) set.
        putEntry(strings[1], new PDFName(strings[2]));
        putEntry(strings[0], new PDFNumber(65536));
    }

    public FormButton(final PDFPage p, final float x1, final float y1, final float x2, final float y2) {
        this();
        addAnnotation(p, x1, y1, x2, y2);
    }

    /**
     * Each call adds one more widget, so calling it twice with the same page and rectangle gives
     * two widgets; the returned widget is already linked to this field and its page.
     */
    public WidgetAnnotation addAnnotation(final PDFPage p, final float x1, final float y1, final float x2, final float y2) {
        final WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x1, y1, x2, y2);
        wa.setPage(p);
        getAnnotations().add(wa);
        return wa;
    }

    public String getValue() {
        return null;
    }

    void removeOrphanAnnotations() {
        super.removeOrphanAnnotations();
        final List annotations = getAnnotations();
        for (int i = 0; i < annotations.size(); i++) {
            final WidgetAnnotation annotation = (WidgetAnnotation) annotations.get(i);
            final PDFDictionary appearance = annotation.getAppearanceDictionary();
            // The style is built from the widget's text style and then changed below (alignment,
            // and the font size inside drawButtonContent).
            final PDFStyle style = new PDFStyle(annotation.getTextStyle());
            TextEncoder te = null;
            if (style.getFont() != null) {
                // te stays null when the style has no font, and the caption strings below are then
                // decoded with a null encoder.
                te = style.getFont().getMetrics();
            }
            // 36 is 0x24, so under the masks in drawButtonContent the low nibble is 4 (neither 1
            // nor 2) and the 0x70 bits give 32, which centres the caption vertically.
            style.setTextAlign(36);
            if (appearance.containsKey2(strings[6])) {
                final int alignments[] = {};
                final int index = appearance.getNumber(strings[6]).toInt();
                if (index >= 0 && index < alignments.length) {
                    style.setTextAlign(alignments[index]);
                }
            }
            final float rect[] = annotation.getContentRectangle();
            Object obj = null;
            Object obj1 = null;
            String text = annotation.getValue();
            PDFImage image = (PDFImage) appearance.getStream("");
            // The first appearance uses the widget's own value and the image from the appearance
            // dictionary, before either is replaced from other keys below.
            drawButtonContent(annotation.createAppearance("", null), style, rect, appearance, image, text);
            // Caption and image from the strings[9] and strings[5] entries replace the ones just
            // drawn, if present; if an entry is absent, the previous value carries into the
            // shifted drawing.
            if (appearance.containsKey2(strings[9])) {
                text = appearance.getString(strings[9]).asText(te);
            }
            if (appearance.containsKey2(strings[5])) {
                image = (PDFImage) appearance.getStream(strings[5]);
            }
            PDFCanvas canvas;
            // Content shifted by one unit right and down
            if ((text != null || image != null) && (canvas = annotation.createAppearance("", null)) != null) {
                // Only the position changes, not the size: a rectangle {10, 20, 110, 40} becomes
                // {11, 19, 111, 39}.
                drawButtonContent(canvas, style, new float[] {rect[0] + 1.0F, rect[1] - 1.0F, rect[2] + 1.0F, rect[3] - 1.0F}, appearance, image, text);
            }
            // Both values are cleared so that the last appearance shows only what the strings[8]
            // and strings[7] entries supply; without this, the earlier caption or image would be
            // drawn again.
            text = null;
            image = null;
            if (appearance.containsKey2(strings[8])) {
                text = appearance.getString(strings[8]).asText(te);
            }
            if (appearance.containsKey2(strings[7])) {
                image = (PDFImage) appearance.getStream(strings[7]);
            }
            if ((text != null || image != null) && (canvas = annotation.createAppearance("", null)) != null) {
                drawButtonContent(canvas, style, rect, appearance, image, text);
            }
        }
        // Called once, after every widget has been redrawn.
        possibleMerge();
    }

    /**
     * The rectangle is {left, bottom, right, top}; the image is placed first and the caption drawn
     * over it, with both clipped to the rectangle.
     */
    private void drawButtonContent(final PDFCanvas canvas, final PDFStyle style, final float rect[], final PDFDictionary appearance, final PDFImage image, final String text) {
        final float width = rect[2] - rect[0];
        final float height = rect[3] - rect[1];
        float textWidth = 0.0F;
        if (text != null) {
            // A font size of 0 means automatic: the size becomes 0.865 of the height and shrinks
            // in proportion if the text is too wide. For example, height 20 gives 17.3; a text
            // length of 150 in width 100 gives 17.3 × 100/150 ≈ 11.53, and textWidth is then taken
            // as the full width.
            if (style.getFontSize() == 0.0F) {
                style.setFont(style.getFont(), height * 0.865F);
                textWidth = style.getTextLength(text);
                if (textWidth > width) {
                    style.setFont(style.getFont(), style.getFontSize() * (width / textWidth));
                    textWidth = width;
                }
            } else {
                textWidth = style.getTextLength(text);
            }
        }
        // Save and clip happen only when something will be drawn, and the matching restore at the
        // end uses the same test, so the canvas state stays balanced.
        if (text != null || image != null) {
            canvas.save();
            canvas.clipRectangle(rect[0], rect[1], rect[2], rect[3]);
        }
        if (image != null) {
            float availWidth = width;
            float availHeight = height;
            float x = rect[0];
            float y = rect[1];
            final float imageWidth = image.getWidth();
            final float imageHeight = image.getHeight();
            // Space for the caption is reserved only when there is text. Horizontal alignment 1
            // puts the image to the right of the text, and 2 only narrows the image area.
            // Otherwise, vertical alignment 64 raises the image by one font size and 16 shortens
            // its area. Only one of these branches applies.
            if (textWidth != 0.0F) {
                final int halign = style.getTextAlign() & 0xf;
                final int valign = style.getTextAlign() & 0x70;
                final float fontSize = style.getFontSize();
                if (halign == 1) {
                    availWidth -= textWidth;
                    x += textWidth;
                } else if (halign == 2) {
                    availWidth -= textWidth;
                } else if (valign == 64) {
                    availHeight -= fontSize;
                    y += fontSize;
                } else if (valign == 16) {
                    availHeight -= fontSize;
                }
            }
            // These factors would stretch the image to fill the available area exactly; the fit
            // settings below then adjust them.
            float scaleX = availWidth / imageWidth;
            float scaleY = availHeight / imageHeight;
            // Defaults used when there is no fit dictionary or an entry in it cannot be read:
            // scale when 'A', proportional scaling, and centred in both directions.
            char scaleWhen = 'A';
            char scaleType = 'P';
            float alignX = 0.5F;
            float alignY = 0.5F;
            if (appearance.containsKey2(strings[3])) {
                // Each read has its own try, so a missing or malformed entry resets only that one
                // setting to its default, not the others.
                try {
                    scaleWhen = appearance.getDictionary(strings[3]).getName(strings[4]).getName().charAt(0);
                } catch (final Exception e) {
                }
                try {
                    scaleType = appearance.getDictionary(strings[3]).getName("").getName().charAt(0);
                } catch (final Exception e) {
                }
                try {
                    final PdfArray position = appearance.getDictionary(strings[3]).getArray("");
                    alignX = position.getReal(0).toFloat();
                    alignY = position.getReal(1).toFloat();
                } catch (final Exception e) {
                }
            }
            // Proportional scaling uses the smaller factor on both axes. For example, an area of
            // 100×40 and a 50×50 image give 2 and 0.8, so both become 0.8.
            if (scaleType == 'P') {
                scaleX = scaleY = Math.min(scaleX, scaleY);
            }
            // 'N' keeps the natural size, 'B' allows only shrinking, 'S' allows only enlarging,
            // and any other letter (including the default 'A') keeps the computed factors.
            if (scaleWhen == 'N') {
                scaleY = scaleX = 1.0F;
            } else if (scaleWhen == 'B') {
                scaleX = Math.min(1.0F, scaleX);
                scaleY = Math.min(1.0F, scaleY);
            } else if (scaleWhen == 'S') {
                scaleX = Math.max(1.0F, scaleX);
                scaleY = Math.max(1.0F, scaleY);
            }
            // The alignment fractions share out the leftover space. For example, availWidth 100,
            // an image drawn 40 wide and alignX 0.5 give x + 30.
            final float imageX = x + (availWidth - imageWidth * scaleX) * alignX;
            final float imageY = y + (availHeight - imageHeight * scaleY) * alignY;
            canvas.drawImage(image, imageX, imageY, imageX + imageWidth * scaleX, imageY + imageHeight * scaleY);
        }
        if (text != null) {
            canvas.setStyle(style);
            // The box is one unit wider than the rectangle, and the text is added without line
            // breaks.
            final LayoutBox layoutbox = new LayoutBox(width + 1.0F);
            layoutbox.addTextNoBreak(text, style, null);
            layoutbox.flush();
            // top starts at the rectangle's top edge. With height 20 and a 12-high box, alignment
            // 32 lowers it by 4 (centred) and 64 by 8 (bottom); any other value leaves the text at
            // the top.
            final int valign = style.getTextAlign() & 0x70;
            float top = rect[3];
            if (valign == 32) {
                top -= (height - layoutbox.getHeight()) / 2.0F;
            } else if (valign == 64) {
                top -= height - layoutbox.getHeight();
            }
            canvas.drawLayoutBox(layoutbox, rect[0], top);
        }
        if (text != null || image != null) {
            canvas.restore();
        }
    }

    /**
     * XORs every character in place with a key chosen by its position modulo 5 (50, 47, 127, 20,
     * 59) and returns the interned result; the array passed in is changed.
     */
    private static String decryptString(char input[]) {
        int length = input.length;
        char chars[] = input;
        for (int j = 0; length > j; j++) {
            final char[] target = chars;
            final int index = j;
            final char c = target[index];
            byte key;
            switch (j % 5) {
            case 0: // '\0'
                key = 50;
                break;
            case 1: // '\001'
                key = 47;
                break;
            case 2: // '\002'
                key = 127;
                break;
            case 3: // '\003'
                key = 20;
                break;
            default:
                key = 59;
                break;
            }
            target[index] = (char) (c ^ key);
        }
        return (new String(chars)).intern();
    }

    /**
     * Only a one-character string is XORed, with 0x3b; longer or empty strings come back as their
     * plain characters.
     */
    private static char[] xorChars(final String str) {
        final char chars[] = str.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x3b;
        return chars;
    }

    /**
     * Built once when the class loads; the entries serve as dictionary keys for the code above.
     */
    private static String[] strings = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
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
