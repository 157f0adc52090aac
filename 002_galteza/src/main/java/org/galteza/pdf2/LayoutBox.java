package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galteza.util.BidiString;
import org.galteza.util.MetaString;
import org.galteza.util.Queue;

/**
 * Lays out text and boxes into lines of a given width, with boxes that can be
 * floated to the left or right of the text.
 */
public final class LayoutBox
{
    private final boolean reverseBidi;
    private LineBuffer currentLine;
    private LineBuffer pendingLine;
    private FloatStack leftFloatBottoms, rightFloatBottoms;
    private FloatStack leftFloatWidths, rightFloatWidths;
    private List boxes;
    private PDFStyle style;
    private float height=0f;
    private float width;
    private float firstBaseline;
    private Queue leftBoxes, rightBoxes;

    public final static int CLEAR_NONE=0x00;
    public final static int CLEAR_LEFT=0x01;
    public final static int CLEAR_RIGHT=0x02;

    private static String[] strings = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    public LayoutBox(float width)
    {
        this(width, Locale.getDefault());
    }
    
    /**
     * Create a new LayoutBox which can be rendered onto.
     *
     * @param width the width of the box
     * @param locale the locale, which decides whether lines containing bidirectional text are reversed
     */
    
    public LayoutBox(float width, Locale locale)
    {
        String lang = locale.getLanguage().intern();
        this.reverseBidi = lang==strings[2] || lang==strings[1] || lang==strings[6]
                    || lang==strings[5] || lang==strings[4] || lang==strings[3];
        firstBaseline=Float.NaN;
        this.width=width;
        currentLine=new LineBuffer(width, reverseBidi);
        boxes = new ArrayList();
        initBuffers();
    }
    
    private void initBuffers() 
    {
        pendingLine=new LineBuffer(reverseBidi);
        leftFloatBottoms=new FloatStack();
        rightFloatBottoms=new FloatStack();
        leftFloatWidths=new FloatStack();
        rightFloatWidths=new FloatStack();
        leftFloatWidths.push(0);
        rightFloatWidths.push(0);
        leftFloatBottoms.push(-Integer.MAX_VALUE);
        rightFloatBottoms.push(-Integer.MAX_VALUE);
        leftBoxes=new Queue();
        rightBoxes=new Queue();
    }

    /**
     * Set a <i>default</i> style for items of text
     */
    
    public void setStyle(PDFStyle style)
    {
        if (this.style == null && style != null) {
            this.style = style;
            if (style.getTextIndent() != 0) addBoxLeft(style.getTextIndent(), 0, 0);
        }
    }
    
    /**
     * Add text to the LayoutBox, wrapping it to the available width.
     * Newline characters in the text start a new line.
     *
     * @return The first Text added to the LayoutBox.
     */
    
    public Text addText(String text, PDFStyle style, Locale loc)
    {
        if (text == null) return null;
        if (style == null || style.getFont() == null) {
            throw new NullPointerException(strings[7]);
        }
        char[] chars = text.toCharArray();
        return addText(chars, 0, style.getFont().ligaturize(chars, 0, chars.length, loc), style, loc);
    }

    public Text addText(char[] chars, int off, int len, PDFStyle style, Locale loc)
    {
        if (len == 0) return addTextNoBreak(chars, off, len, style, loc);
        if (pendingLine == null) initBuffers();
        this.setStyle(style);
        float maxlen = this.currentLine.getMaxWidth() - this.currentLine.getWidth() - pendingLine.getWidth();
        Text firsttext=null;
        Text text = null;
        int start = off;
        int end = len + off;

        // handle line breaks first
        for (int i=off; i<=end ; i++) {
            if (i == end || chars[i] == '\n') {
                if (i > start ) {
                    TextWrapper wrapper = new TextWrapper(chars, start, i-start, style, loc);
                    while (wrapper.nextBreak(maxlen)) {
                        char[] linechars = wrapper.getOriginalText();
                        int lineoff = wrapper.getEnd();
                        int linelen = wrapper.getLength();
                        Text prev = text;
                        text = new Text(linechars, lineoff, linelen, style, loc);
                        if (firsttext == null) firsttext = text;
                        if (prev != null) prev.setTwin(text);
                        addToLine(text);
                        maxlen = this.currentLine.getMaxWidth() - this.currentLine.getWidth() - pendingLine.getWidth();
                    }
                }
                if (i != end) {
                    addLineBreak(style);
                    maxlen = this.currentLine.getMaxWidth() - this.currentLine.getWidth() - pendingLine.getWidth();
                }
                start = i+1;
            }
        }
        return firsttext;
     }
    
    /**
     * Add the given text to the LayoutBox, even if it doesn't fit in the allotted width
     */
    public Text addTextNoBreak(String text, PDFStyle style, Locale loc)
    {
        if (text == null) return null;
        if (style == null || style.getFont() == null) {
            throw new NullPointerException(strings[7]);
        }
        char[] chars = text.toCharArray();
        return addTextNoBreak(chars, 0, style.getFont().ligaturize(chars, 0, chars.length, loc), style, loc);
    }
    
    public Text addTextNoBreak(char[] chars, int off, int len, PDFStyle style, Locale loc)
    {
        if (pendingLine == null) initBuffers();
        this.setStyle(style);
        Text text = new Text(chars, off, len, style, loc);
        addToLine(text);
        return text;
    }
    
    /**
     * Move to the next tab stop on the current line. Past the last tab stop, further
     * stops follow at the spacing of the last two. If the tab stop is beyond the
     * width of the line, the line is ended instead.
     * @return the position of the tab stop, or 0 if the line was ended
     */ 
    
    public float addTab(float[] tabs)
    {
        if (tabs.length == 0) return 0;
        if (pendingLine == null) initBuffers();
        if (style != null
            && (style.getTextAlign() & 0xf) != 1) throw new IllegalStateException(strings[0]);
        
        currentLine.push(pendingLine);
        float base = currentLine.getWidth();
        float tab = 0f;
        if (base >= tabs[tabs.length-1]) {
            float delta = (tabs.length == 1)
                        ? tabs[0]
                        : (tabs[tabs.length-1] - tabs[tabs.length-2]);
            tab = tabs[tabs.length-1];
            while (tab <= base) {
                tab += delta;
            }
        } else {
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i]>base) {
                    tab = tabs[i];
                    break;
                }
            }
        }
        if (tab < currentLine.getMaxWidth()) {
            addToLine(new Box(tab - base, 0, 0.8f, 0));
        } else {
            tab = 0;
            if (currentLine.size() > 0) {
                endLine(false, 0);
            }
        }
        currentLine.push(pendingLine);
        return tab;
    }
    
    /**
     * Add a line break immediately after the current position
     */
    
    public void addLineBreak(PDFStyle style)
    {
        if (pendingLine == null) initBuffers();

        this.setStyle(style);
        float spaceheight = style.getFontLeading();
        currentLine.push(pendingLine);
        if (Float.isNaN(firstBaseline)) {
            firstBaseline = spaceheight - style.getFontSize();
            firstBaseline /= 2;
            firstBaseline += 0.8f * style.getFontSize();
        }
        endLine(false, spaceheight);
    }

    /**
     * Add a "block" of the given width and height inline with other text. The block is
     * aligned vertically on the line according to <code>vAlign</code>.
     */
    public Box addBoxInline(float width, float height, int vAlign)
    {
        if (pendingLine == null) initBuffers();
        Box box = new Box(width, height, 0.8f, vAlign);
        addToLine(box);
        return box;
    }
    
    /**
     * Add a box which occupies a width equal to the total width of the box. This line starts from the LHS
     *
     * @param height the height of the box.
     */
    
    public Box addBoxFullWidth(float height)
    {
        if (pendingLine == null) initBuffers();
        currentLine.push(pendingLine);
        if (currentLine.size() > 0) {
            endLine(false, 0);
        }
        Box box = new Box(currentLine.getMaxWidth(), height, 0.8f, 0);
        addToLine(box);
        return box;
    }
    
    /**
     * Add a float to the LHS of the current text box.
     */
    
    public Box addBoxLeft(float width, float height, int vAlign)
    {
        if (pendingLine==null) initBuffers();
        Box box = new Box(width, -height, 0f, 0);
        box.setFlags(vAlign);
        leftBoxes.push(box);
        placeFloats();
        return box;
    }
    
    /**
     * Add a float to the RHS of the current text box.
     */
    
    public Box addBoxRight(float width, float height, int vAlign)
    {
        if (pendingLine==null) initBuffers();
        Box box = new Box(width, -height, 0f, 0);
        box.setFlags(vAlign);
        rightBoxes.push(box);
        placeFloats();
        return box;
    }
    
    /**
     * Determine if the current LayoutBox contains anything
     */
    
    public boolean isEmpty()
    {
        return height==0 &&
            boxes.size() == 0 &&
            (this.currentLine==null || currentLine.size() == 0) &&
            (this.pendingLine==null || pendingLine.size() == 0);
    }
    
    /**
     * Get the height of the lines placed so far. Lines still in the line buffers
     * are not counted until they are ended or the box is flushed.
     */
    
    public float getHeight()
    {
        return -height;
    }
    
    /**
     * Determine if there is anything in the LHS line buffers
     */
    
    public boolean isFlushed()
    {
        return (currentLine==null || currentLine.size() == 0)
            && (pendingLine==null || pendingLine.size() == 0);
    }
    
    /**
     * Flush the buffers onto the surface. Once flush is called no further method calls
     * except {@link #getBoxes} or {@link #getHeight} should be made on the LayoutBox.
     */
    
    public void flush() 
    {
        if (leftBoxes == null) return;
        currentLine.push(pendingLine);
        if (currentLine.size()>0) {
            endLine(false, 0);
        }
        while (true) {
            if (rightFloatBottoms != null && rightFloatBottoms.size() > 1 && rightFloatBottoms.peek() < height) {
                height = rightFloatBottoms.peek();
            }
            if (leftFloatBottoms != null && leftFloatBottoms.size() > 1 && leftFloatBottoms.peek() < height) {
                height = leftFloatBottoms.peek();
            }
            placeFloats();
            if ((leftBoxes == null || leftBoxes.size() == 0)
                && (rightBoxes == null || rightBoxes.size() == 0)) break;
        }
        if (leftFloatBottoms != null) {
            for (int i=1; i < leftFloatBottoms.size(); i++) {
                if (leftFloatBottoms.peek(i) < height) {
                    height = leftFloatBottoms.peek(i);
                }
            }
        }
        pendingLine = null;
        rightFloatWidths = leftFloatWidths = null;
        rightFloatBottoms = leftFloatBottoms = null;
        rightBoxes = leftBoxes = null;
    }
    
    /**
     * Return the boxes which have been placed in this LayoutBox, followed by
     * any still waiting in the line buffers.
     * Calling methods on the Box objects returned for content that
     * hasn't been flushed <b>may</b> have no effect.
     */
    
    public Box[] getBoxes()
    {
        List list;
        if (currentLine.size() == 0 && (pendingLine == null || pendingLine.size() == 0)) {
            list = boxes;
        } else {
            list = new ArrayList(boxes.size()+5);
            for (int i=0; i<boxes.size(); i++) {
                list.add(boxes.get(i));
            }
            for (int i=0; i<currentLine.size(); i++) {
                list.add(currentLine.peek(i));
            }
            if (pendingLine != null) {
                for (int i=0; i<pendingLine.size(); i++) {
                    list.add(pendingLine.peek(i));
                }
            }
        }
        return (Box[])list.toArray(new Box[0]);
    }
    
    /**
     * Return the default style of this layout box
     */
    
    public PDFStyle getStyle()
    {
        return style;
    }
   
    /**
     * Split this LayoutBox in two. The boxes above the split become this LayoutBox, the
     * rest are moved into a new LayoutBox which is returned. The split is made at the top
     * of the lowest box that ends above the given height.
     */
    
    public LayoutBox splitAt(float splitbottom)
    {
        splitbottom = -splitbottom;
        
        LayoutBox b2 = new LayoutBox(width);
        b2.setStyle(style);
        
        List upper = new ArrayList();
        List lower = b2.boxes;
        List list = upper;
        
        // For the purposes of splitting lines, we want to split at the top of the next line
        // The height is then ElementTop - SplitTop.
        int splitline = 0;
        float splittop = Float.NEGATIVE_INFINITY;
        
        for (int i=0; i<boxes.size(); i++) {
            Box box = (Box) boxes.get(i);
            if (box.getBottom() < splitbottom) {
                splittop = Math.max(splittop, box.getTop());
            }
        }
        for (int i=0; i<boxes.size(); i++) {
            Box box = (Box) boxes.get(i);
            if (list == upper && box.getTop() <= splittop) {
                list = lower;
                b2.height = height - splittop;
                height = splittop;
                splitline = box.getLineNumber();            
            }
            if (list == lower) {
                box.setTop(box.getTop() - splittop);
                box.setBottom(box.getBottom() - splittop);
                box.setLineMetrics(box.getLineTop() - splittop, box.getLineBottom() - splittop, box.getLineNumber() - splitline);
                if (box instanceof Text) {
                    ((Text)box).setY(((Text)box).getY() - splittop);
                }
            }
            list.add(box);
        }
        boxes = upper;
        b2.currentLine=this.currentLine;
        b2.pendingLine=this.pendingLine;
        currentLine=new LineBuffer(reverseBidi);
        currentLine.lineNumber = splitline-1;
        b2.currentLine.lineNumber -= splitline;
        pendingLine=null;
        b2.width=this.width;
        return b2;
    }

    public int getNumberOfLines()
    {
        return boxes.size() == 0 ? 0 : currentLine.lineNumber+1;
    }


    /**
     * Get a linetop offset for the first baseline of the box
     */
    
    float getFirstBaseline()
    {
        return Float.isNaN(firstBaseline) ? 0f : firstBaseline;
    }
    
    /**
     * Get the total height of the box from the highest top to lowest bottom, based on the height of the line buffers
     */
    
    float getTotalHeight()
    {
        return Math.max(currentLine.getTop(), pendingLine.getTop()) + Math.max(currentLine.getBottom(), pendingLine.getBottom());
    }
    
    /**
     * Get the top of the first text box in this layout. This is
     * essentially the offset of the first baseline from the top of the line.
     */
    
    float getFirstLineTop()
    {
        Text text;
        try {
            text = (Text)boxes.get(0);
        } catch(ClassCastException e) {
            text = (Text)boxes.get(1);
        }
        PDFStyle style = text.getStyle();
        return style.getFontLeading() - style.getFontSize() * style.getFont().getAscender();
    }
    
    /**
     * Get the bottom of the first line in this layout.
     */
    
    float getFirstLineBottom()
    {
        Text text;
        try {
            text = (Text)boxes.get(0);
        } catch(ClassCastException e) {
            text = (Text)boxes.get(1);
        }
        return text.getBottom();
    }
    
    
    // Private parts follow....
    
    /**
     * Add the box to the pending line buffer, ending the current line if it no longer fits
     */
    
    private void addToLine(Box box)
    {
        if (box.getWidth2()==0)
            return;

        if (needsBreak(pendingLine, box)) {
            currentLine.push(pendingLine);
        }
        pendingLine.push(box);
        if (currentLine.getWidth() + LineBuffer.kerningBetween(currentLine, pendingLine) + pendingLine.getTrimmedWidth() >= currentLine.getMaxWidth()) {
            endLine(true, 0f);
            currentLine.push(pendingLine);
        }
    }
    
    /**
     * Place any floats that fit. This should only be called when floats are added to the LayoutBox, or after height has been incremented
     */
    
    private void placeFloats()
    {
        // remove the LHS/RHS floats whose bottom has been passed
        float lhsOffset = leftFloatBottoms.peek();
        float rhsOffset = rightFloatBottoms.peek();
        while (height <= lhsOffset) {
            lhsOffset = leftFloatBottoms.pop();
            float removed = leftFloatWidths.pop();
            currentLine.setIndent(leftFloatWidths.peek());
            currentLine.setMaxWidth(currentLine.getMaxWidth() + removed);
            lhsOffset = leftFloatBottoms.peek();
        }
        while (height <= rhsOffset) {
            rhsOffset = rightFloatBottoms.pop();
            float removed = rightFloatWidths.pop();
            currentLine.setMaxWidth(currentLine.getMaxWidth() + removed);
            rhsOffset = rightFloatBottoms.peek();
        }

        // Add Boxes one at a time, but don't add things if we need to print a clear
        if (leftBoxes.size() > 0) {
            Box box = (Box)leftBoxes.peek(0);
            while ((leftFloatWidths.peek() == 0 || (!box.isLeftFloat() && box.getWidth2() < (currentLine.getMaxWidth() - currentLine.getWidth()))) &&
                    (rightFloatWidths.peek() == 0 || (!box.isRightFloat() && box.getWidth2() < (currentLine.getMaxWidth() - currentLine.getWidth())))) {
                box = (Box)leftBoxes.pop();
                boxes.add(box);
                box.setLeft(currentLine.getIndent());
                box.setTop(height);
                box.setBottom(box.getBottom() + height);
                box.setLineMetrics(box.getTop(), box.getBottom(), currentLine.lineNumber);
                currentLine.setIndent(currentLine.getIndent() + box.getWidth2());
                currentLine.setMaxWidth(currentLine.getMaxWidth() - box.getWidth2());
                leftFloatWidths.push(box.getWidth2());
                leftFloatBottoms.push(box.getBottom());
                if (leftBoxes.size() == 0) break;
                box = (Box)leftBoxes.peek(0);
            }
        }
        if (rightBoxes.size() > 0) {
            Box box = (Box)rightBoxes.peek(0);
            while ((leftFloatWidths.peek() == 0 || (!box.isLeftFloat() && box.getWidth2() < (currentLine.getMaxWidth() - currentLine.getWidth()))) &&
                    (rightFloatWidths.peek() == 0 || (!box.isRightFloat() && box.getWidth2() < (currentLine.getMaxWidth() - currentLine.getWidth())))) {
                box = (Box)rightBoxes.pop();
                boxes.add(box);
                box.setTop(height);
                box.setBottom(box.getBottom() + height);
                box.setLineMetrics(box.getTop(), box.getBottom(), currentLine.lineNumber);
                currentLine.setMaxWidth(currentLine.getMaxWidth() - box.getWidth2());
                box.setLeft(currentLine.getIndent() + currentLine.getMaxWidth());
                rightFloatWidths.push(box.getWidth2());
                rightFloatBottoms.push(box.getBottom());
                if (rightBoxes.size() == 0) break;
                box = (Box)rightBoxes.peek(0);
            }
        }
    }

    /**
     * Determine if it's OK to break a line between two boxes, based on the last
     * character of the first and the first character of the second.
     */
    
    private static boolean canBreakBetween(Box b1, Box b2)
    {
        if (b1==null || b2==null) return true;
        char ch1 = (b1 instanceof Text) ?((Text)b1).getLastChar() : (char)0;
        char ch2 = (b2 instanceof Text) ?((Text)b2).getFirstChar() : (char)0;
        if (ch1 == 0 && ch2 == 0) return false;
        if ((ch1 == 0 && Character.isWhitespace(ch2)) || (ch2 == 0 && Character.isWhitespace(ch1))) return true;
        return MetaString.canBreakBetween(ch1, ch2);
    }
        
    /**
     * Check this before adding a box to the pending line buffer - return true if the
     * line may be broken before the box, so the pending line buffer should be pushed first.
     */
    
    private static boolean needsBreak(LineBuffer lb, Box cell)
    {
        return canBreakBetween(lb.getLastBox(), cell);
    }
    
    /**
     * Place the elements in the current line buffer onto the line
     */
    
    private void endLine(boolean doWrap, float emptylinespace)
    {
        currentLine.finish();

        // If the line is empty, move down by emptylinespace instead of placing anything.

        height -= currentLine.getTop();
        float curr = currentLine.getIndent();
        float top = currentLine.getTop();
        float bottom = currentLine.getBottom();
        
        if (currentLine.getWidth() > 0) {
            if (Float.isNaN(firstBaseline))  firstBaseline = -height;
            float adjust = currentLine.getMaxWidth() - currentLine.getWidth();
            float wadj = 0;
            float cadj = 0;

            // alignment: 2 = right, 4 = center, 8 = justify
            if ((style.getTextAlign() & 0xf) == 2) {
                curr += adjust;
            } else if ((style.getTextAlign() & 0xf) == 4) {
                curr += adjust/2;
            } else if ((style.getTextAlign() & 0xf) == 8 && doWrap) { 
                // only justify lines that were wrapped
                int spaceCount = 0;
                int charCount = 0;
                for (int i=0; i<currentLine.size(); i++) { 
                    Box seg = currentLine.peek(i);
                    if (seg instanceof Text) {
                        spaceCount += ((Text)seg).getSpaceCount();
                        charCount += ((Text)seg).getUndefinedCount();
                    }
                }
                charCount--; // gaps between characters, one fewer than the characters
                if (spaceCount > 0) {
                    wadj = adjust / spaceCount * (1-style.getTextJustificationRatio());
                    cadj = adjust / charCount * style.getTextJustificationRatio();
                } else {
                    // no spaces, justify on characters only
                    cadj = adjust/charCount;
                }
                if (cadj < 0) cadj = 0;
                if (wadj < 0) wadj = 0;
            }
            Box lasttext = null;
            boolean rtl = (style.getTextAlign() & 0xf) == 2;
            while (currentLine.size() != 0) {
                Box seg = currentLine.pop();
                if (lasttext != null) {
                    if (rtl) seg.setParent(lasttext);
                    else lasttext.setParent(seg);
                }
                boxes.add(seg);
                
                seg.setLeft(curr);

                if ((wadj > 0 || cadj > 0) && seg instanceof Text) {
                    seg.setWidth(seg.getWidth2() + wadj * ((Text)seg).getSpaceCount() + cadj * ((Text)seg).getUndefinedCount());
                }
                
                // vertical alignment: 32 = middle, 16 = top, 64 = bottom
                int vAlign = seg.getAlignment();
                float segtop = 0;
                if (vAlign == 32) {
                    segtop = top - (top+bottom)/2 + (seg.getTop() + seg.getBottom())/2 - seg.getTop();
                } else if (vAlign == 16) {
                    segtop = top - seg.getTop();
                } else if (vAlign == 64) {
                    segtop = -bottom + seg.getBottom();
                }
                
                segtop += height;
                
                seg.setLineMetrics(segtop + top, segtop - bottom, currentLine.lineNumber);
                seg.setTop(segtop + seg.getTop());      // seg.top is this far above relative to segtop
                seg.setBottom(segtop - seg.getBottom());
                
                if (seg instanceof Text) {
                    ((Text)seg).setY(segtop);
                    ((Text)seg).setAdjustments(cadj, wadj, rtl);
                }
                curr += seg.getWidth2();
                lasttext = seg;
            }
            currentLine.lineNumber++;
        } else {
            currentLine.reset();
            height -= emptylinespace;
        }
        height -= bottom;
        placeFloats();
    }
    
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] ^= (int)',';
        return chars;
    }

    private static String xorDecode(char[] keyMaterial)
    {
        char[] key = new char[] {'p','y','h','>',','};
        for (int i=0, j=keyMaterial.length ; i < j ; i++) {
            keyMaterial[i] = (char)(keyMaterial[i] ^ key[i % (key.length)]);
        }
        return new String(keyMaterial).intern();
    }
    
    /**
     * Contains boxes for a line
     */

    final static class LineBuffer
    {
        private Queue boxes;
        private float width, top, bottom, maxWidth, indent;
        private Box lastBox;
        private final boolean rtl;
        int lineNumber;
        
        LineBuffer(boolean rtl)
        {
            boxes=new Queue();
            this.rtl = rtl;
            lineNumber=0;
        }

        LineBuffer(float width, boolean rtl)
        {
            this(rtl);
            this.maxWidth=width;
        }

        
        /** Get the kerning, if any, between the last box in lb1 and the first box in lb2 */
        
        static float kerningBetween(LineBuffer lb1, LineBuffer lb2) {
            if (lb1.size() > 0 && lb2.size() > 0 && lb2.peek(0) instanceof LayoutBox.Text && lb1.peek(lb1.size()-1) instanceof LayoutBox.Text) {
                return ((Text)lb1.peek(lb1.size()-1)).getKerning((Text)lb2.peek(0));
            } else {
                return 0;
            }
        }
        
        public float getTrimmedWidth() 
        { 
            float extra = (lastBox != null && lastBox instanceof Text) ? ((Text)lastBox).getTrailingSpaceWidth() : 0;
            return width - extra;
        }

        public float getWidth() { return width; }
        public float getIndent() { return indent; }
        public float getMaxWidth() { return maxWidth; }
        public float getTop() { return top; }
        public float getBottom() { return bottom; }

        void setMaxWidth(float width) { this.maxWidth = width; }
        void setIndent(float indent) { this.indent = indent; }
        
        /**
         * Empty the passed line buffer into this one, then reset the passed buffer.
         */
        
        public void push(LineBuffer lb)
        {
            if (lb == null) return; 
            while (!lb.boxes.isEmpty()) {
                Box cell = (Box)lb.boxes.pop();
                this.push(cell);
            }
            lb.reset();
        }
        
        public void push(Box box) {
            if (box == null) return;
            float w = box.getWidth2();
            if (w == 0) return;
            boolean merged = false;
            if (box instanceof Text && lastBox != null && lastBox instanceof Text) {
                float kern = ((Text)lastBox).getKerning((Text)box);
                merged = ((Text)lastBox).mergeWith((Text)box, kern);
                width += kern;
            }
            width += w;
            if (!merged) {
                boxes.push(box);
                top = Math.max(this.top , box.getTop());
                bottom = Math.max(this.bottom , box.getBottom());
                lastBox = box;
            }
        }
        
        public Box pop() {
            Box box = (Box)boxes.pop();
            if (boxes.isEmpty()) {
                width = 0;
                top = bottom = 0;
                lastBox = null;
            }
            return box;
        }
        
        public int size() { return boxes.size(); }

        public Box peek(int i) { return ((Box)boxes.peek(i)); }
        
        public void reset() {
            boxes.clear();
            lastBox = null;
            width = top = bottom = 0;
        }
        
        public String toString()
        {
            return boxes.toString();
        }
        
        Box getLastBox() { return lastBox; }
        
        /* Do end-of-line manipulation - bidi reordering, trim ending space */
        
        void finish()
        {
            boolean bidi = false;
            for (int i=0; i<size(); i++) {
                Box box = peek(i);
                if (box instanceof Text) {
                    bidi |= ((Text)box).isBidiNeeded();
                }
            }
            if (bidi) {
                for (int i=0; i<size(); i++) {
                    Box box = peek(i);
                    if (box instanceof Text) {
                        ((Text)box).applyBidi();
                    }
                }
                if (rtl) {
                    boxes.reverse();
                }
            }
            if (lastBox != null && lastBox instanceof Text) {
                float adj = ((Text)lastBox).trimTrailingSpace();
                if (adj != 0) width -= adj;
            }
            if (width < 0.1f) { // nothing visible left on the line
                reset();
            }
        }
        
    }
    
    /**
     * Represents a box
     */
    
    public static class Box
    {
        private float left;
        private float bottom;
        private float width;
        private float top;
        private float lineTop;
        private float lineBottom;
        private int alignment, flags;
        private int lineNumber=-1;
        private PDFImage image;
        private Box parent;

        private static String[] strings = new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };

        Box(float width, float height, float top, int align)
        {
            this.width = width;
            this.alignment = align & 0x70;
            this.top = height * top;
            this.bottom = height * (1-top);
        }
        
        void setParent(Box parent)
        {
            this.parent = parent;
        }
        
        Box getParent() { return this.parent; }
        
        boolean isLeftFloat() { return (flags & 1) != 0; }
        boolean isRightFloat() { return (flags & 2) != 0; }
        
        void setFlags(int flags) { this.flags = flags; }

        void setLeft(float left) { this.left=left; }

        void setWidth(float width) { this.width=width; }

        void setTop(float top) { this.top=top; }

        void setBottom(float bottom) { this.bottom=bottom; }

        float getWidth2() { return width; }
        
        int getAlignment() { return alignment; }
        
        void reset() { left=width=top=bottom=0; }
        
        void setLineMetrics(float top, float bottom, int line)
        {
            this.lineTop=top;
            this.lineBottom=bottom;
            this.lineNumber=line;
        }

        /**
         * Get the line number this box was placed on, or -1 if it hasn't been placed.
         */
        
        public final int getLineNumber() { return lineNumber; }
        
        /** Return the left coordinate of this box. */
        
        public final float getLeft() { return left; }
        
        /** Return the right coordinate of this box, which is its left plus its width. */
        
        public final float getRight() { return left + width; }

        /**
         * Return the top coordinate of this box.
         * This value is generally only valid after the LayoutBox has been flushed.
         */
        
        public final float getTop() { return top; }

        /**
         * Return the bottom coordinate of this box.
         * This value is generally only valid after the LayoutBox has been flushed.
         */
        
        public final float getBottom() { return bottom; }

        /**
         * Return the top of the line this box is located on.
         * This value is generally only valid after the LayoutBox has been flushed.
         * <br>For floated boxes this is the same as {@link #getTop}.
         */
        
        public final float getLineTop() { return lineTop; }
        
        /**
         * Return the bottom of the line this box is located on.
         * This value is generally only valid after the LayoutBox has been flushed.
         * <br>For floated boxes this is the same as {@link #getBottom}.
         */
        
        public final float getLineBottom() { return lineBottom; }
        
        public String toString()
        {
            return strings[4]+getLeft()+strings[3]+getRight()+strings[0]+getTop()+strings[2]+getBottom()+strings[1]+getLineTop()+strings[6]+getLineBottom()+strings[5]+getLineNumber()+"";
        }            
        
        /** Set an image to render on this box. */
        public void setImage(PDFImage image)
        {
            this.image = image;
        }
        
        /**
         * Return any image set on this box.
         */
        
        public PDFImage getImage()
        {
            return image;
        }
        
        private static char[] toXorChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= (int)'\024';
            return chars;
        }

        private static String xorDecode(char[] keyMaterial)
        {
            char[] key = new char[] {'8','.',']','\006','\024'};
            for (int i=0, j=keyMaterial.length ; i < j ; i++) {
                keyMaterial[i] = (char)(keyMaterial[i] ^ key[i % (key.length)]);
            }
            return new String(keyMaterial).intern();
        }
    }

    
    /** A box containing a run of text. */
    
    public final static class Text extends Box
    {
        private char[] chars;
        private int off, len;
        private short spaceCount=(short)-1, undefinedCount;
        private float y, adjustR, adjustL, trailingSpaceWidth;
        private PDFStyle style;
        private Text twin;
        private Locale locale;
        private boolean reverse;
        private boolean bidiChanged;

        Text(char[] chars, int off, int len, PDFStyle style, Locale locale)
        {
            super(style.getTextLength(chars, off, len), style.getFontLeading(),
                    ((style.getFontLeading() - style.getFontSize())/2+style.getFontSize()*0.8f)/style.getFontLeading(),
                    style.getTextAlign());
            
            // If there's a text rise, extend the top and bottom of the box by it.
            
            float textRise = style.getTextRise() * style.getFontSize();
            if (textRise != 0f) {
                setBottom(getBottom()-textRise);
                setTop(getTop()+textRise);
            }
            
            this.chars = chars;
            this.off = off;
            this.len = len;
            this.style=style;
            this.locale=locale;
            
            trailingSpaceWidth = -1;
        }
        
        float getY() { return this.y; }
        
        float getAdjustRight() { return this.adjustR; }
        float getAdjustLeft() { return this.adjustL; }
        
        void setY(float y) { this.y=y; }
        
        void setTwin(Text twin) { this.twin = twin; }
        
        /** The first character of this {@link Text} object */
        
        char getFirstChar() { return chars[off]; }
        
        /** The last character of this {@link Text} object */
        
        char getLastChar() { return chars[off+len-1]; }
        
        /** The locale the text was written in */
        
        Locale getLocale() { return locale; }
        
        /**
         * Get the style for this Text.
         */
         
        public PDFStyle getStyle()
        {
            return style;
        }
        
        /**
         * Get the text that was added to produce this box
         */
        
        public String getText()
        {
            return new String(chars, off, len);
        }
        
        /**
         * Return the next Text box created from the same text, skipping any that
         * have been emptied, or {@code null} if there are no more.
         */
        
        public Text getNextTwin()
        {
            while (twin != null && twin.len == 0) {
                twin = twin.twin;
            }
            return twin;
        }

        /**
         * Change the text of this Text instance. The boxes after it on the line
         * are moved by the change in width.
         */
        
        public void setText(String text)
        {
            this.chars = text.toCharArray();
            this.off = 0;
            this.len = chars.length;
            float adjust = this.style.getTextLength(chars, off, len) - this.getWidth2();
            if (reverse) adjust = -adjust;
            for (Box box=this.reverse ? this : this.getParent() ; box != null ; box = box.getParent()) {
                box.setLeft(box.getLeft()+adjust);
            }
        }
        
        /** 
         * If both Text objects have the same style, get the kerning that would be inserted
         * between the last character of this text and the first character of the next one
         */
        
        float getKerning(Text text)
        {
            return style != text.style ? 0 :
                style.getFont().kerningAdvance(chars[off+len-1], text.chars[text.off], 0f, style.getTrackKerning())
                * style.getFontSize() * style.getTextStretch() / 1000f;
        }
        
        /** Get a string description of this Text item */
        
        public String toString()
        {
            return strings11[9]+new String(chars, off, len)+strings11[10]+getLeft()+strings11[7]+getRight()+strings11[8]+getTop()+strings11[6]+getBottom()+strings11[12]+getY()+strings11[11]+getLineNumber()+"";
        }
        
        int getUndefinedCount()
        {
            if (spaceCount == (short)-1) {
                getSpaceCount();
            }
            return undefinedCount;
        }
        
        int getSpaceCount()
        {
            if (spaceCount == (short)-1) {
                spaceCount = 0;
                undefinedCount = 0;
                for (int i=0; i<len; i++) {
                    char c = chars[off+i];
                    if (c == ' ' || c == '\u00a0') {
                        spaceCount++;
                    }
                    if (!PDFFont.isIgnorable(c)) {
                        undefinedCount++;
                    }
                }
            }
            return spaceCount;
        }
        
        void setAdjustments(float cadj, float wadj, boolean rtl)
        {
            adjustR = wadj / style.getTextStretch();
            adjustL = cadj / style.getTextStretch();
            reverse = rtl;
        }
        
        float getTrailingSpaceWidth()
        {
            if (trailingSpaceWidth < 0) {
                int i = len;
                trailingSpaceWidth = 0;
                while (i > 0 && Character.isWhitespace(chars[off+i-1])) {
                    trailingSpaceWidth += style.getStyledCharWidth(chars[off+i-1]);
                    i--;
                }
            }
            return trailingSpaceWidth;
        }
        
        float trimTrailingSpace()
        {
            float width = getWidth2();
            if (chars[off+len-1] == 0xAD) {
                chars[off+len-1] = '-'; // soft hyphen
                width += style.getStyledCharWidth('-');
            }
            // Remove the width of trailing whitespace, without changing trailingSpaceWidth
            
            getSpaceCount();
            int i = len;
            while (i > 0 && Character.isWhitespace(chars[off+i-1])) {
                width -= style.getStyledCharWidth(chars[off+i-1]);
                i--;
                this.spaceCount--;
            }
            float diff = getWidth2() - width;
            if (diff != 0) this.setWidth(width);
            return diff;
        }
        
        boolean mergeWith(Text text, float kern)
        {
            if (text.style == this.style
                    && text.chars == this.chars
                    && text.off == this.off + this.len
                    && text.len + this.len < 255) {
                this.len += text.len;
                this.setWidth(this.getWidth2() + text.getWidth2() + kern);
                this.twin = text.twin;
                text.reset();
                return true;
            } else {
                return false;
            }
        }
        
        boolean isBidiNeeded()
        {
            return locale==null ? false : BidiString.bidiStatus(chars, off, len)==0;
        }
        
        boolean isBidiChanged()
        {
            return bidiChanged;
        }
        
        void applyBidi()
        {
            BidiString bidi = new BidiString(chars, off, len);
            if (bidi.getStatus() == 0) {
                bidi.bidi(locale);
                if (bidi.getStatus() == 3 || bidi.getStatus() == 2) {
                    bidi.changeInline();
                    bidiChanged = true;
                } else if (bidi.getStatus() == 4) {
                    len = bidi.getLength();
                    chars = new char[len];
                    for (int i=0; i < chars.length; i++) {
                        chars[i] = bidi.getCharacter(i);
                    }
                    off = 0;
                }
            }
        }
        // State for stepping through the runs of this text that can be drawn in a single font

        int currpos=0, maxpos=0;
        PDFStyle currstyle=null;
        
        void resetFragment() {
            maxpos=currpos=0;
            currstyle=null;
        }
        
        boolean nextFragment() {
            currpos+=maxpos;
            maxpos=0;
            currstyle=null;
            while (currstyle==null && currpos < len) {
                PDFFont font = style.getFont();
                currstyle = style;
                maxpos=0;
                while (currpos+maxpos<len && (PDFFont.isIgnorable(PDFFont.normalizeChar(chars[off+currpos+maxpos])) || font.isDefined(chars[off+currpos+maxpos]))) {
                    maxpos++;
                }
                if (maxpos==0) {
                    int backup=0;
                    char ch = chars[off+currpos];
                    PDFFont backupfont = style.getBackupFont(backup);
                    while (backupfont!=null && !backupfont.isDefined(ch)) {
                        backup++;
                        backupfont = style.getBackupFont(backup);
                    }
                    if (backupfont == null) {
                        String fontlist = "" + style.getFont().getBaseName();
                        if (fontlist.length() > 7 && fontlist.charAt(7) == '+') {
                            fontlist = fontlist.substring(8);
                        }
                        if (backup > 0) {
                            for (int i=0; i < backup; i++) {
                                String bf = style.getBackupFont(i).getBaseName();
                                if (bf.length() > 6 && bf.charAt(6) == '+') {
                                    bf = bf.substring(7);
                                }
                                fontlist += (i == backup-1 ? strings11[5] : strings11[0]) + bf + "";
                            }
                        }
                        if (System.getProperty(strings11[1])==null && System.getProperty(strings11[2])==null) {
                            System.err.println(strings11[4]+Integer.toHexString(ch)+strings11[3]+fontlist);
                        }
                        currpos++;
                        currstyle=null;
                    } else {
                        currstyle = (PDFStyle)style.clone();
                        currstyle.setFont(backupfont, style.getFontSize());
                    }
                    if (currstyle != null) {
                        maxpos=0;
                        while (currpos+maxpos<len) {
                            char c = PDFFont.normalizeChar(chars[off+currpos+maxpos]);
                            if ((!PDFFont.isIgnorable(c)) && (font.isDefined(c) || !backupfont.isDefined(c))) {
                                break;
                            }
                            maxpos++;
                        }
                    }
                }
            }
            return currpos < len;
        }
        
        PDFStyle getFragmentStyle() {
            return currstyle;
        }
        
        void writeTo(OutputStream out) {
            try {
                boolean bidi = isBidiChanged();
                if (bidi) PDFObject.writeString(strings11[16], out);
                currstyle.getFont().writeText(chars, off+currpos, maxpos, style.getTrackKerning(), 
                    adjustR / (float)style.getFontSize() * 1000, out);
                if (bidi) PDFObject.writeString(strings11[14], out);
            } catch(IOException e) {
                if (System.getProperty(strings11[1])==null && System.getProperty(strings11[15])==null) {
                System.err.println(strings11[13]+e);
                }
            }
        }
        private static String[] strings11 = new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };

        private static char[] toXorChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= (int)'B';
            return chars;
        }

        private static String xorDecode(char[] keyMaterial)
        {
            char[] key = new char[] {',','2','I','\002','B'};
            for (int i=0, j=keyMaterial.length ; i < j ; i++) {
                keyMaterial[i] = (char)(keyMaterial[i] ^ key[i % (key.length)]);
            }
            return new String(keyMaterial).intern();
        }
    }

    private class FloatStack
    {
        private float[] d;
        private int p;
        private static String[] strings = new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };

        public FloatStack()
        {
            d = new float[8];
        }

        public void push(float f)
        {
            if (p==d.length) {
                float[] nf = new float[d.length + (d.length >> 1)];
                System.arraycopy(d,0,nf,0,p);
                d=nf;
            }
            d[p++] = f;
        }
        
        public float peek(int i)
        {
            return d[i];
        }
        
        public float peek()
        {
            if (p==0) {
                throw new ArrayIndexOutOfBoundsException(strings[2]);
            } else {
                return d[p-1];
            }
        }
        
        public float pop()
        {
            if (p==0) {
                throw new ArrayIndexOutOfBoundsException(strings[1]);
            }
            return d[--p];
        }
        
        public int size()
        {
            return p;
        }
        
        public boolean isEmpty()
        {
            return p==0;
        }
        
        public String toString()
        {
            if (p==0) {
                return strings[0];
            } else {
                String s = "";
                for (int i=0; i < p; i++) {
                    s += " "+d[i];
                }
                return ""+s.substring(1)+"";
            }
        }
        private static char[] toXorChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= (int)'0';
            return chars;
        }

        private static String xorDecode(char[] keyMaterial)
        {
            char[] key = new char[] {'i','k','z','\005','0'};
            for (int i=0, j=keyMaterial.length ; i < j ; i++) {
                keyMaterial[i] = (char)(keyMaterial[i] ^ key[i % (key.length)]);
            }
            return new String(keyMaterial).intern();
        }
    }
}
