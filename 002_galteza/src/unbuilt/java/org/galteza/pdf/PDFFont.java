package org.galteza.pdf;

import java.util.Locale;

/**
 * Represents a font, wrapping an {@link org.galteza.pdf2.PDFFont}.
 */
public class PDFFont extends PDFWrapper {

    final org.galteza.pdf2.PDFFont delegate;

    PDFFont(org.galteza.pdf2.PDFFont delegate) {
        this.delegate = delegate;
    }

    Object getDelegate() { return delegate; }

    /** Returns whether a character is defined in this font */
    public boolean isDefined(char c) {
        return delegate.isDefined(c);
    }

    /** Get the width of a char */
    public int getCharWidth(char c) {
        return delegate.getCharWidth(c);
    }

    /** Return the offset from the origin of the left of the string */
    public float getLeft(String text) {
        return delegate.getLeft(text);
    }

    /** Return the offset from the origin of the right of the string */
    public float getRight(String text) {
        return delegate.getRight(text);
    }

    /** Return the offset from the baseline of the highest point of the string */
    public float getTop(String text) {
        return delegate.getTop(text);
    }

    /** Return the offset from the baseline of the lowest point of the string */
    public float getBottom(String text) {
        return delegate.getBottom(text);
    }

    /** Ascender of the font */
    public float getAscender() {
        return delegate.getAscender();
    }

    /** Descender of the font */
    public float getDescender() {
        return delegate.getDescender();
    }

    /** Space between lines */
    public float getDefaultLeading() {
        return delegate.getDefaultLeading();
    }

    /** Thickness of the underline */
    public float getUnderlineThickness() {
        return delegate.getUnderlineThickness();
    }

    /** Position of Underline */
    public float getUnderlinePosition() {
        return delegate.getUnderlinePosition();
    }

    /** Thickness of the strikeout line */
    public float getStrikeoutThickness() {
        return delegate.getStrikeoutThickness();
    }

    /** Position of the strikeout line */
    public float getStrikeoutPosition() {
        return delegate.getStrikeoutPosition();
    }

    public float getSubscriptSize() {
        return delegate.getSubscriptSize();
    }

    public float getSuperscriptPosition() {
        return delegate.getSuperscriptPosition();
    }

    public float getSubscriptPosition() {
        return delegate.getSubscriptPosition();
    }

    /** Returns whether the font is horizontal */
    public boolean isHorizontal() {
        return delegate.isHorizontal();
    }

    /** Returns whether the font is monospaced */
    public boolean isMonospace() {
        return delegate.isMonospace();
    }

    public Object clone() {
        PDFFont b=null;
        try {
            b=(PDFFont)super.clone();
        } catch(CloneNotSupportedException e) {}
        return b;
    }

    public final String getBaseName() {
        return delegate.getBaseName();
    }

    public int getKerning(char c,char d) {
        return delegate.getKerning(c, d);
    }

    public String ligaturize(String s, Locale l) {
        return delegate.ligaturize(s, l);
    }

    public int ligaturize(char[] text,int offset, int length, Locale l) {
        return delegate.ligaturize(text,offset,length,l);
    }

    public boolean requote(char[] text,int offset,int length, Locale l) {
        return delegate.requote(text,offset,length,l);
    }



}
