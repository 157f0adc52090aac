package org.galteza.pdf;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.SparseArray;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;

/**
 * A page of a PDF document. Everything drawn on the page goes into its content stream,
 * a {@link PDFContentStream}, in the units and directions set by {@link #setCanvas}.
 * Text can be drawn at a point, or flowed into a box opened with {@link #beginText},
 * where it is broken into lines, laid out in both directions and aligned as its
 * {@link PDFStyle} says.
 */
public final class PDFPage extends PdfDictionary {

    /** The bar code types of {@link #drawBarCode}. */
    public static final int BARCODE_CODE39 = 0;
    public static final int BARCODE_CODE39CHECKSUM = 1;
    public static final int BARCODE_CODE25 = 2;
    public static final int BARCODE_CODE25CHECKSUM = 3;
    public static final int BARCODE_CODE39X = 4;
    public static final int BARCODE_CODE39XCHECKSUM = 5;
    public static final int BARCODE_CODE128 = 6;
    public static final int BARCODE_EAN13 = 7;
    public static final int BARCODE_CODABAR = 8;

    private PDF pdf;
    private PDFContentStream canvas;
    private PdfDictionary resources;

    // The open text box, in points: left edge, first baseline, width and height
    private boolean textOpen;
    private float textLeft, textTop, textWidth, textHeight;
    private List lines;
    private Line line;
    private float textHeightUsed, firstLeading;
    private PDFAction textLink;
    private PDFStyle savedLinkStyle;

    /** One line of a text box. */
    private static final class Line {
        final BidiText text = new BidiText();
        PDFStyle style;
        float leading;
        boolean forced;
        final Map links = new HashMap();
        final Set actions = new HashSet();
        boolean isEmpty() { return text.getLineNumCharacters() == 0 && text.getLineWidth() == 0; }
    }

    /**
     * A new empty page of the given size in points, for {@link PDF#newPage}.
     */
    PDFPage(float width, float height, PDF pdf) {
        super("Page");
        setIndirect();
        this.pdf = pdf;
        setEntry("MediaBox", new PDFArray(0, 0, width, height));
        resources = new PdfDictionary();
        setEntry("Resources", resources);
        setCanvas(new PDFContentStream(resources, pdf));
        canvas.setFilter(PDFStream.FILTER_FLATE);
        canvas.setCanvas(0, 0, width, height, PDFContentStream.POINTS, PDFContentStream.PAGEBOTTOM);
    }

    /**
     * A page read from a file. References among the entries are looked up in the objects
     * read; the attributes that a page may inherit are copied onto it, and its contents
     * become the content stream that drawing adds to.
     */
    PDFPage(Map entries, SparseArray objects, PDF pdf) {
        super("Page");
        setIndirect();
        this.pdf = pdf;
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            setEntry((PDFName)e.getKey(), (PDFObject)e.getValue());
        }
        String[] inherited = { "Resources", "MediaBox", "CropBox", "Rotate" };
        for (int i = 0; i < inherited.length; i++) {
            PdfDictionary node = this;
            while (node != null && node.getEntry(inherited[i]) == null)
                node = (PdfDictionary)deref(node.getEntry("Parent"), objects);
            if (node != null && node != this)
                setEntry(inherited[i], node.getEntry(inherited[i]));
        }
        resources = (PdfDictionary)deref(getEntry("Resources"), objects);
        if (resources == null)
            resources = new PdfDictionary();
        setEntry("Resources", resources);
        PDFObject contents = deref(getEntry("Contents"), objects);
        if (contents instanceof PDFStream) {
            PDFStream stream = (PDFStream)contents;
            stream.setEntry("Resources", resources);
            setCanvas(new PDFContentStream(stream, pdf));
            canvas.setSaveRestorePage(this);
        } else {
            setCanvas(new PDFContentStream(resources, pdf));
            for (int i = 0; contents instanceof PDFArray && i < ((PDFArray)contents).size(); i++) {
                canvas.writeBytes(((PDFStream)deref(((PDFArray)contents).get(i), objects)).getContent2());
                canvas.write("\n");
            }
            addSaveRestore();
        }
        canvas.setCanvas(mediaBox(0), mediaBox(1), getWidth(), getHeight(), PDFContentStream.POINTS, PDFContentStream.PAGEBOTTOM);
    }

    private static PDFObject deref(PDFObject o, SparseArray objects) {
        if (o instanceof PDFReference)
            return (PDFObject)objects.get((((PDFReference)o).getNum() << 16) + ((PDFReference)o).getGen());
        return o;
    }

    private void setCanvas(PDFContentStream c) {
        canvas = c;
        canvas.removeEntry("Type");
        canvas.removeEntry("Subtype");
        canvas.removeEntry("Resources");
        setEntry("Contents", canvas);
    }

    /**
     * Wrap what the page already holds in a save and restore, so that what is drawn after
     * it starts from the default graphics state.
     */
    void addSaveRestore() {
        canvas.seek(0);
        canvas.write("q\n");
        canvas.seek(canvas.size());
        canvas.write("\nQ\n");
    }

    void setDocument(PDF pdf) {
        this.pdf = pdf;
        PDFAnnotation[] a = getAnnotations();
        for (int i = 0; i < a.length; i++)
            a[i].setDocument(pdf);
    }

    /**
     * Return the document this page belongs to.
     */
    public PDF getPDF() {
        return pdf;
    }

    /**
     * Return the number of this page in its document, counting from 1, or 0.
     */
    public int getPageNumber() {
        return pdf == null ? 0 : pdf.findPageNumber(this);
    }

    private float mediaBox(int i) {
        return ((PDFNumber)((PDFArray)getEntry("MediaBox")).get(i)).floatValue();
    }

    /**
     * The width of the page in points.
     */
    public float getWidth() {
        return mediaBox(2) - mediaBox(0);
    }

    /**
     * The height of the page in points.
     */
    public float getHeight() {
        return mediaBox(3) - mediaBox(1);
    }

    /**
     * Set the compression of the page's contents: 0 for none, 1 for Flate.
     */
    public void setFilter(int filter) {
        canvas.setFilter(filter);
    }

    /**
     * Move to the end of the page's contents, so what is drawn next comes after all of it.
     */
    public void seekEnd() {
        canvas.seek(canvas.size());
    }

    /**
     * Set the origin, size, units and direction of the coordinates used to draw on the page.
     * @see PDFContentStream#setCanvas
     */
    public void setCanvas(float x, float y, float width, float height, int units, int origin) {
        canvas.setCanvas(x, y, width, height, units, origin);
    }

    public void setStyle(PDFStyle style) { canvas.setStyle(style); }
    public PDFStyle getStyle() { return canvas.getStyle(); }

    public void save() { canvas.save(); }
    public void restore() { canvas.restore(); }
    public void undo() { canvas.undo(); }
    public void rotate(float x, float y, double degrees) { canvas.rotate(x, y, degrees); }

    public void pathMove(float x, float y) { canvas.pathMove(x, y); }
    public void pathLine(float x, float y) { canvas.pathLine(x, y); }
    public void pathBezier(float x1, float y1, float x2, float y2, float x, float y) { canvas.pathBezier(x1, y1, x2, y2, x, y); }
    public void pathArc(float width, float height, float start, float end) { canvas.pathArc(width, height, start, end); }
    public void pathClose() { canvas.pathClose(); }
    public void pathCancel() { canvas.pathCancel(); }
    public void pathPaint() { canvas.pathPaint(); }
    public void pathClip() { canvas.pathClip(); }
    public void pathClipAndPaint() { canvas.pathClipAndPaint(); }

    public void drawLine(float x1, float y1, float x2, float y2) { canvas.drawLine(x1, y1, x2, y2); }
    public void drawRectangle(float x1, float y1, float x2, float y2) { canvas.drawRectangle(x1, y1, x2, y2); }
    public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) { canvas.drawRoundedRectangle(x1, y1, x2, y2, radius); }
    public void drawPolygon(float[] x, float[] y) { canvas.drawPolygon(x, y); }
    public void drawEllipse(float x1, float y1, float x2, float y2) { canvas.drawEllipse(x1, y1, x2, y2); }
    public void drawCircle(float x, float y, float radius) { canvas.drawCircle(x, y, radius); }
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float start, float end) { canvas.drawEllipseArc(x1, y1, x2, y2, start, end); }
    public void drawCircleArc(float x, float y, float radius, float start, float end) { canvas.drawCircleArc(x, y, radius, start, end); }
    public void clipRectangle(float x1, float y1, float x2, float y2) { canvas.clipRectangle(x1, y1, x2, y2); }
    public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) { canvas.clipRoundedRectangle(x1, y1, x2, y2, radius); }
    public void clipPolygon(float[] x, float[] y) { canvas.clipPolygon(x, y); }
    public void clipEllipse(float x1, float y1, float x2, float y2) { canvas.clipEllipse(x1, y1, x2, y2); }
    public void clipCircle(float x, float y, float radius) { canvas.clipCircle(x, y, radius); }

    /**
     * Draw an image scaled to fit the box given by two corners.
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        canvas.drawImage(image, x1, y1, x2, y2);
    }

    /**
     * Draw another page, for example one of a document read from a file, scaled to fit the
     * box given by two corners.
     */
    public void drawPage(PDFPage page, float x1, float y1, float x2, float y2) {
        PDFContentStream form = (PDFContentStream)pdf.getAttribute(page);
        if (form == null) {
            form = new PDFContentStream(page.resources, pdf);
            form.writeBytes(page.canvas.getContent2());
            form.setFilter(PDFStream.FILTER_FLATE);
            form.setEntry("BBox", page.getEntry("MediaBox"));
            form.setEntry("Matrix", new PDFArray(1 / page.getWidth(), 0, 0, 1 / page.getHeight(), -page.mediaBox(0) / page.getWidth(), -page.mediaBox(1) / page.getHeight()));
            pdf.setAttribute(page, form);
        }
        canvas.drawContentStream(form, x1, y1, x2, y2);
    }

    /**
     * Return the annotations of the page.
     */
    public PDFAnnotation[] getAnnotations() {
        List list = new ArrayList();
        PDFArray annots = (PDFArray)getEntry("Annots");
        for (int i = 0; annots != null && i < annots.size(); i++) {
            if (annots.get(i) instanceof PDFAnnotation)
                list.add(annots.get(i));
        }
        return (PDFAnnotation[])list.toArray(new PDFAnnotation[list.size()]);
    }

    /**
     * Add an annotation to the page.
     */
    public void addAnnotation(PDFAnnotation annotation) {
        PDFArray annots = (PDFArray)getEntry("Annots");
        if (annots == null) {
            annots = new PDFArray();
            setEntry("Annots", annots);
        }
        for (int i = 0; i < annots.size(); i++) {
            if (annots.get(i) == annotation)
                return;
        }
        annots.add(annotation);
        annotation.setEntry("P", this);
        annotation.setDocument(pdf);
    }

    /**
     * Remove an annotation from the page.
     */
    public void removeAnnotation(PDFAnnotation annotation) {
        PDFArray annots = (PDFArray)getEntry("Annots");
        for (int i = 0; annots != null && i < annots.size(); i++) {
            if (annots.get(i) == annotation) {
                annots.remove(i);
                annotation.removeEntry("P");
                return;
            }
        }
    }

    /**
     * Set the action run when the page is opened.
     */
    public void setOpenAction(PDFAction action) {
        setPageAction("O", action);
    }

    /**
     * Set the action run when the page is closed.
     */
    public void setCloseAction(PDFAction action) {
        setPageAction("C", action);
    }

    private void setPageAction(String event, PDFAction action) {
        PdfDictionary aa = getDictionary("AA");
        if (aa == null) {
            aa = new PdfDictionary();
            setEntry("AA", aa);
        }
        if (action == null)
            aa.removeEntry(event);
        else
            aa.setEntry(event, action);
    }

    /**
     * Set the XMP metadata of the page, or remove it with null.
     */
    public void setMetaData(String xml) {
        setMetadata(xml);
    }

    /**
     * Return the XMP metadata of the page, or null.
     */
    public Reader getMetaData() throws IOException {
        return getMetadataReader();
    }

    // ---- Text ----

    private float px(float x) { return canvas.cx(x).floatValue(); }
    private float py(float y) { return canvas.cy(y).floatValue(); }

    /**
     * Draw a line of text with its baseline at the given point. The style's alignment
     * says whether the point is its left end (left or justified), its right end or its
     * centre. Each newline starts a line below.
     */
    public void drawText(String s, float x, float y) {
        PDFStyle style = getStyle();
        float bx = px(x), by = py(y);
        StringTokenizer st = new StringTokenizer(s, "\n", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\n")) {
                by -= style.getFontLeading();
                continue;
            }
            String glyphs = style.getFont().ligaturize(token, pdf.getLocale());
            float w = style.measureWidth(glyphs, true);
            float left = bx;
            if (style.getTextAlign() == PDFStyle.TEXTALIGN_RIGHT)
                left -= w;
            else if (style.getTextAlign() == PDFStyle.TEXTALIGN_CENTER)
                left -= w / 2;
            writeRun(glyphs, style, left, by, 0, w);
        }
    }

    /**
     * Open a text box with the given corners. The first line of text has its baseline on
     * the upper edge; lines are broken to fit the width.
     * @throws IllegalStateException if a text box is already open
     */
    public void beginText(float x1, float y1, float x2, float y2) {
        if (textOpen)
            throw new IllegalStateException("Can't call beginText twice without endText");
        textLeft = Math.min(px(x1), px(x2));
        textTop = Math.max(py(y1), py(y2));
        textWidth = Math.abs(px(x1) - px(x2));
        textHeight = Math.abs(py(y1) - py(y2));
        lines = new ArrayList();
        line = new Line();
        textHeightUsed = firstLeading = 0;
        textLink = null;
        textOpen = true;
    }

    /**
     * Add text to the open text box.
     * @return the height of the lines this text completed, or -1 if the text runs past
     * the bottom of the box
     * @throws IllegalStateException if no text box is open or the style has no font
     */
    public float drawText(String s) {
        if (!textOpen)
            throw new IllegalStateException("Can't call drawText without beginText");
        PDFStyle style = getStyle();
        if (style.getFont() == null)
            throw new IllegalStateException("Can't draw text without a font set");
        float before = textHeightUsed;
        StringTokenizer st = new StringTokenizer(s, "\n", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\n")) {
                if (line.style == null) {
                    line.style = style;
                    line.leading = style.getFontLeading();
                }
                newLine(true);
            } else {
                addText(token, style);
            }
        }
        return overflows() ? -1 : textHeightUsed - before;
    }

    // Whether the baseline of the last line lies below the bottom of the box
    private boolean overflows() {
        float last = lines.isEmpty() ? 0 : textHeightUsed - firstLeading + (line.isEmpty() ? 0 : line.leading);
        return last > textHeight + 0.01f;
    }

    private void addText(String s, PDFStyle style) {
        TextBreaker breaker = new TextBreaker(s, pdf.getLocale());
        while (breaker.nextPhrase(0)) {
            String phrase = breaker.getPhraseString();
            while (phrase.length() > 0) {
                if (!lines.isEmpty() && line.isEmpty() && !lastLine().forced) {
                    phrase = breaker.trimLeading(phrase);
                    if (phrase.length() == 0)
                        break;
                }
                String glyphs = style.getFont().ligaturize(phrase, pdf.getLocale());
                float w = style.measureWidth(glyphs, true) + line.text.adjustTextForKerning(glyphs, style, textLink);
                if (line.isEmpty() || line.text.getLineWidth() + w <= textWidth || phrase.trim().length() == 0) {
                    append(glyphs, w, style);
                    phrase = "";
                } else {
                    String[][] split = breaker.splitPhrase(phrase, textWidth - line.text.getLineWidth(), style.getFontSize());
                    if (split.length > 0) {
                        String first = style.getFont().ligaturize(split[0][0], pdf.getLocale());
                        float fw = style.measureWidth(first, true);
                        if (line.text.getLineWidth() + fw <= textWidth) {
                            append(first, fw, style);
                            phrase = split[0][1];
                        }
                    }
                    newLine(false);
                }
            }
        }
    }

    private Line lastLine() {
        return (Line)lines.get(lines.size() - 1);
    }

    private void append(String glyphs, float width, PDFStyle style) {
        if (line.style == null)
            line.style = style;
        line.leading = Math.max(line.leading, style.getFontLeading());
        line.text.append(glyphs, width, style, textLink);
        if (textLink != null)
            line.actions.add(textLink);
    }

    // Each line counts its leading; the first sits on the top edge, each later one its own
    // leading below the last
    private void newLine(boolean forced) {
        line.forced = forced;
        if (lines.isEmpty())
            firstLeading = line.leading;
        textHeightUsed += line.leading;
        lines.add(line);
        line = new Line();
    }

    /**
     * Write the text of the open text box to the page and close it.
     * @param overflow unused; text that runs past the box is written too
     * @return the height added by the last line, or 0 if the text ran past the box
     */
    public float endText(boolean overflow) {
        return finishText(true);
    }

    /**
     * Close the open text box without writing its text.
     * @return the height the last line would have added
     */
    public float discardText() {
        return finishText(false);
    }

    private float finishText(boolean write) {
        if (!textOpen)
            throw new IllegalStateException("Can't call endText without beginText");
        float before = textHeightUsed;
        if (!line.isEmpty())
            newLine(true);
        if (write) {
            float y = textTop;
            for (int i = 0; i < lines.size(); i++) {
                Line l = (Line)lines.get(i);
                if (i > 0)
                    y -= l.leading;
                writeLine(l, y, i == lines.size() - 1);
            }
        }
        boolean overflow = overflows();
        textOpen = false;
        lines = null;
        textLink = null;
        return overflow ? 0 : textHeightUsed - before;
    }

    private void writeLine(Line l, float y, boolean last) {
        if (l.style == null)
            return;
        float width = l.text.getLineWidth() + l.text.fix();
        l.text.bidi(pdf.getLocale());
        float x = textLeft, wordSpace = 0;
        int align = l.style.getTextAlign();
        if (align == PDFStyle.TEXTALIGN_RIGHT)
            x += textWidth - width;
        else if (align == PDFStyle.TEXTALIGN_CENTER)
            x += (textWidth - width) / 2;
        else if (align == PDFStyle.TEXTALIGN_JUSTIFY && !l.forced && !last && l.text.getLineNumSpaces() > 0)
            wordSpace = (textWidth - width) / l.text.getLineNumSpaces();
        while (l.text.nextBlock()) {
            String s = l.text.getBlockString();
            PDFStyle style = l.text.getBlockStyle();
            float w = l.text.getBlockWidth() + spaces(s) * wordSpace;
            writeRun(s, style, x, y, wordSpace, w);
            PDFAnnotation link = (PDFAnnotation)l.links.get(l.text.getBlockLink());
            if (link != null) {
                float top = y + style.getFont().getAscender() * style.getFontSize();
                float bottom = y + style.getFont().getDescender() * style.getFontSize();
                float[] r = link.getRectangle();
                if (r == null)
                    link.setRectangle(x, bottom, x + w, top);
                else
                    link.setRectangle(Math.min(r[0], x), Math.min(r[1], bottom), Math.max(r[2], x + w), Math.max(r[3], top));
            }
            x += w;
        }
    }

    private static int spaces(String s) {
        int spaces = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ')
                spaces++;
        }
        return spaces;
    }

    // Write a run of glyphs in one style with its baseline starting at x,y in points
    private void writeRun(String glyphs, PDFStyle style, float x, float y, float wordSpace, float width) {
        if (glyphs.length() == 0)
            return;
        PDFFont font = pdf.registerFont(style.getFont(), glyphs);
        // Where this copy of the font can encode no more, the run goes on in the next copy
        int end = 1;
        while (end < glyphs.length() && font.canEncode(glyphs.substring(0, end + 1)))
            end++;
        if (end < glyphs.length()) {
            String head = glyphs.substring(0, end);
            float w = style.measureWidth(head, true) + spaces(head) * wordSpace;
            writeRun(head, style, x, y, wordSpace, w);
            writeRun(glyphs.substring(end), style, x + w, y, wordSpace, width - w);
            return;
        }
        if (font != style.getFont()) {
            style = style.styleClone();
            style.setFont(font, style.getFontSize());
        }
        PDFStyle keep = canvas.getStyle();
        canvas.setStyle(style);
        canvas.applyStyle(PDFContentStream.COMP_TEXT);
        canvas.write("BT " + new PDFNumber(x) + " " + new PDFNumber(y) + " Td ");
        float charSpace = style.getTrackKern() * style.getFontSize() / 1000f;
        if (charSpace != 0)
            canvas.write(new PDFNumber(charSpace) + " Tc ");
        if (wordSpace != 0)
            canvas.write(new PDFNumber(wordSpace) + " Tw ");
        canvas.writeBytes(font.render(glyphs, 0));
        canvas.write(" ET\n");
        if (charSpace != 0)
            canvas.write("0 Tc\n");
        if (wordSpace != 0)
            canvas.write("0 Tw\n");
        if (style.getTextUnderline())
            writeBar(x, y + font.getUnderlinePosition() * style.getFontSize(), width, font.getUnderlineThickness() * style.getFontSize());
        if (style.getTextStrikeOut())
            writeBar(x, y + font.getStrikeoutPosition() * style.getFontSize(), width, font.getStrikeoutThickness() * style.getFontSize());
        canvas.setStyle(keep);
    }

    private void writeBar(float x, float y, float width, float thickness) {
        canvas.write(new PDFNumber(x) + " " + new PDFNumber(y - thickness / 2) + " " + new PDFNumber(width) + " " + new PDFNumber(thickness) + " re f\n");
    }

    /**
     * Replace straight quotes with opening and closing quotes, where the current font has
     * them: a quote after a space or an opening bracket opens, any other closes.
     */
    public String requote(String s) {
        PDFFont font = getStyle().getFont();
        boolean dbl = font != null && font.isDefined('\u201C') && font.isDefined('\u201D');
        boolean sgl = font != null && font.isDefined('\u2018') && font.isDefined('\u2019');
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            boolean opens = i == 0 || Character.isWhitespace(c[i - 1]) || Character.getType(c[i - 1]) == Character.START_PUNCTUATION;
            if (c[i] == '"' && dbl)
                c[i] = opens ? '\u201C' : '\u201D';
            else if (c[i] == '\'' && sgl)
                c[i] = opens ? '\u2018' : '\u2019';
        }
        return new String(c);
    }

    /**
     * Start a link: text drawn into the text box until {@link #endTextLink} runs the action.
     * @param style the style of the link text, or null to keep the current one
     * @throws IllegalStateException if a link is already open
     */
    public void beginTextLink(PDFAction action, PDFStyle style) {
        if (textLink != null)
            throw new IllegalStateException("Can't nest text links");
        textLink = action;
        savedLinkStyle = getStyle();
        if (style != null)
            setStyle(style);
    }

    /**
     * End the open link, restoring the style it started with.
     * @return the link annotations made for it, one for each line it spans; they are
     * placed when the text box is written
     * @throws IllegalStateException if no link is open
     */
    public PDFAnnotation[] endTextLink() {
        if (textLink == null)
            throw new IllegalStateException("Can't call endTextLink without beginTextLink");
        List made = new ArrayList();
        List all = new ArrayList(lines);
        all.add(line);
        for (int i = 0; i < all.size(); i++) {
            Line l = (Line)all.get(i);
            if (l.actions.contains(textLink) && !l.links.containsKey(textLink)) {
                PDFAnnotation a = PDFAnnotation.link(textLink, false);
                l.links.put(textLink, a);
                addAnnotation(a);
                made.add(a);
            }
        }
        textLink = null;
        setStyle(savedLinkStyle);
        return (PDFAnnotation[])made.toArray(new PDFAnnotation[made.size()]);
    }

    // ---- Bar codes ----

    /**
     * Draw a bar code with its left edge at x and its bars centred on y.
     * @param type one of the BARCODE_ constants
     * @param barWidth the width of the narrowest bar
     * @param barHeight the height of the bars
     * @param ratio how many times wider than a narrow bar a wide bar is, for the codes
     * made of narrow and wide bars
     * @param showText whether to write the value below the bars in the current style
     * @return the width of the bar code
     * @throws IllegalArgumentException if the value can't be written in that code
     */
    public float drawBarCode(int type, String value, float x, float y, boolean showText, float barWidth, int barHeight, float ratio) {
        float[] bars = barCodeBars(type, value, ratio);
        canvas.applyStyle(PDFContentStream.COMP_COLOR);
        for (int i = 1; i < bars.length; i += 2)
            fillRectangle(x + bars[i] * barWidth, y - barHeight / 2f, x + (bars[i] + bars[i + 1]) * barWidth, y + barHeight / 2f);
        float pos = bars[0] * barWidth;
        PDFStyle style = getStyle();
        if (showText && style.getFont() != null) {
            float bottom = Math.min(py(y - barHeight / 2f), py(y + barHeight / 2f));
            float w = style.measureWidth(value, false);
            writeRun(style.getFont().ligaturize(value, pdf.getLocale()), style, (px(x) + px(x + pos)) / 2 - w / 2, bottom - style.getFontSize(), 0, w);
        }
        return pos;
    }

    /**
     * The bars of a bar code, measured in narrow bars from its left edge: first the width of
     * the whole code, then the start and the width of each bar.
     * @param ratio how many times wider than a narrow bar a wide bar is, for the codes
     * made of narrow and wide bars
     * @throws IllegalArgumentException if the value can't be written in that code
     */
    public static float[] barCodeBars(int type, String value, float ratio) {
        boolean[] modules = encodeBarCode(type, value);
        boolean twoWidths = type != BARCODE_CODE128 && type != BARCODE_EAN13;
        float[] bars = new float[modules.length * 2 + 1];
        int n = 1;
        float pos = 0;
        for (int i = 0; i < modules.length;) {
            int run = 1;
            while (i + run < modules.length && modules[i + run] == modules[i])
                run++;
            float w = twoWidths && run > 1 ? ratio : run;
            if (modules[i]) {
                bars[n++] = pos;
                bars[n++] = w;
            }
            i += run;
            pos += w;
        }
        bars[0] = pos;
        return java.util.Arrays.copyOf(bars, n);
    }

    /**
     * The modules of a bar code, one per narrow bar width, true for a bar.
     * @throws IllegalArgumentException if the value can't be written in that code
     */
    private static boolean[] encodeBarCode(int type, String value) {
        OneDimensionalCodeWriter writer;
        String code = value;
        switch (type) {
            case BARCODE_CODE39CHECKSUM:
            case BARCODE_CODE39XCHECKSUM:
                code = value + code39Check(value, type == BARCODE_CODE39XCHECKSUM);
                // fall through
            case BARCODE_CODE39:
            case BARCODE_CODE39X:
                writer = new Code39Writer();
                break;
            case BARCODE_CODE25CHECKSUM:
                code = value + code25Check(value);
                // fall through
            case BARCODE_CODE25:
                // Digits are coded in pairs, so an odd count gets a leading zero
                if (code.length() % 2 == 1)
                    code = "0" + code;
                writer = new ITFWriter();
                break;
            case BARCODE_CODE128:
                writer = new Code128Writer();
                break;
            case BARCODE_EAN13:
                writer = new EAN13Writer();
                break;
            case BARCODE_CODABAR:
                writer = new CodaBarWriter();
                break;
            default:
                throw new IllegalArgumentException("Unknown bar code type " + type);
        }
        return writer.encode(code);
    }

    // Fill a rectangle given in canvas units with the fill colour
    private void fillRectangle(float x1, float y1, float x2, float y2) {
        float left = Math.min(px(x1), px(x2)), bottom = Math.min(py(y1), py(y2));
        canvas.write(new PDFNumber(left) + " " + new PDFNumber(bottom) + " " + new PDFNumber(Math.abs(px(x2) - px(x1))) + " " + new PDFNumber(Math.abs(py(y2) - py(y1))) + " re f\n");
    }

    private static String code39Check(String value, boolean extended) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
        String coded = extended ? code39Extended(value) : value;
        int sum = 0;
        for (int i = 0; i < coded.length(); i++) {
            int c = chars.indexOf(coded.charAt(i));
            if (c < 0)
                throw new IllegalArgumentException("Can't add a checksum to \"" + value + "\"");
            sum += c;
        }
        return String.valueOf(chars.charAt(sum % 43));
    }

    // The full ASCII form of Code 39, where most characters become a pair of basic ones
    private static String code39Extended(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == 0)
                sb.append("%U");
            else if (c == ' ' || c == '-' || c == '.' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
                sb.append(c);
            else if (c == '@')
                sb.append("%V");
            else if (c == '`')
                sb.append("%W");
            else if (c <= 26)
                sb.append('$').append((char)('A' + c - 1));
            else if (c < ' ')
                sb.append('%').append((char)('A' + c - 27));
            else if (c <= ',' || c == '/' || c == ':')
                sb.append('/').append((char)('A' + c - 33));
            else if (c <= '?')
                sb.append('%').append((char)('F' + c - 59));
            else if (c <= '_')
                sb.append('%').append((char)('K' + c - 91));
            else if (c <= 'z')
                sb.append('+').append((char)('A' + c - 97));
            else if (c <= 127)
                sb.append('%').append((char)('P' + c - 123));
            else
                throw new IllegalArgumentException("Can't write \"" + value + "\" in Code 39");
        }
        return sb.toString();
    }

    private static String code25Check(String value) {
        int sum = 0;
        for (int i = 0; i < value.length(); i++) {
            int d = value.charAt(value.length() - 1 - i) - '0';
            sum += (i % 2 == 0) ? d * 3 : d;
        }
        return String.valueOf((10 - sum % 10) % 10);
    }
}
