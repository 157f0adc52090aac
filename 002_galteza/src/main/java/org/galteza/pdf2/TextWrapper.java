/*
 * Splits a span of text into lines that fit a given width. The constructor measures every
 * character's advance and the spacing after it once, through the style. nextBreak then grows each
 * line by chunks ending at break opportunities found by breakableLength, sizing each candidate
 * with measureWidth. measureWidth reuses the previous total when the start is unchanged. Callers
 * loop on nextBreak and read offset and length after each true result.
 */
package org.galteza.pdf2;

import java.util.Locale;

import org.galteza.util.MetaString;

final class TextWrapper {
    
    /**
     * offset and length locate the current line relative to start, and advances and spacings are
     * indexed the same way.
     */
    int start, limit;
    char[] originalText, textBuffer;
    PDFStyle style;
    Locale locale;
    
    float[] advances, spacings;
    float width;
    int offset, length;
    
    /**
     * Memo of the last measureWidth call; a cachedStart of -1 means nothing has been measured yet.
     */
    private float cachedWidth;
    private int cachedStart = -1, cachedLength;

    TextWrapper(char[] text, int start, int limit, PDFStyle style, Locale locale) {
        this.start = start;
        this.limit = limit;
        this.originalText = text;
        this.textBuffer = text;
        this.offset = 0;
        this.length = 0;
        this.style = style;
        this.locale = locale;
        advances = new float[limit];
        spacings = new float[limit];
        
        
        style.measureTextWithBackups(text, this.start, limit, advances, spacings);
        width = measureWidth(text, 0, limit);
    }

    char[] getOriginalText() {
        return originalText;
    }
    
    int getEnd() {
        return offset + start;
    }

    int getLength() {
        return length;
    }
    
    /**
     * Sums advance plus spacing for every character but the last, then adds the last character's
     * advance alone; the widths come from the constructor's arrays, not from s. If the start
     * matches the cache and the length grows, only the new characters are added. For example,
     * after 3 chars from 0, a call for 5 adds spacings[2], then chars 3 and 4.
     */
    float measureWidth(char[] s, int start, int length) {
        float newwidth = 0f;
        if (cachedStart == start && cachedLength < length) {
            // Same start as the last call: continue from the cached width
            start = start + cachedLength;
            length = length - cachedLength;
            newwidth = cachedWidth + spacings[start - 1];
            cachedLength += length;
        } else {
            cachedStart = start;
            cachedLength = length;
        }

        int i = start;
        for (int e=start+length-1;i<e;i++) {
            float spacing = advances[i] + spacings[i];
            newwidth += spacing;
        }
        newwidth += advances[i];
        cachedWidth = newwidth;
        return newwidth;
    }

    /**
     * Moves past the previous line and returns false once offset reaches limit. Otherwise the
     * first chunk is always taken even if it exceeds awidth, and further chunks are added while
     * the measured width still fits.
     */
    boolean nextBreak(float awidth) {
        offset += length;
        if (offset == limit) {
            return false;
        }

        float oldwidth;
        length = 0;
        length += breakableLength(offset+length);
        float newwidth = measureWidth(textBuffer, offset, length);
        oldwidth = newwidth;
        int toskip = 0;
        int newlength = length;
        while (newwidth <= awidth && ((offset+newlength+toskip) < limit)) {
            oldwidth = newwidth;
            newlength += toskip;
            length = newlength;
            toskip = breakableLength(offset+newlength);
            newwidth = measureWidth(textBuffer, offset, newlength + toskip);
        }
        // width holds the unplaced remainder, reduced by the accepted line's width oldwidth.
        width -= oldwidth;
        return true;
    }
    
    /**
     * Counts characters from abreak up to the first neighbour pair that MetaString.canBreakBetween
     * allows, or up to limit; the result is at least 1. For example, if a break is allowed only
     * between abreak+2 and abreak+3, the result is 3.
     */
    private int breakableLength(int abreak) {
        char next = textBuffer[start+abreak];
        char current = 0;
        int length = abreak+1;
        while (length < limit) {
            current = next;
            next = textBuffer[start+length];
            if (MetaString.canBreakBetween(current, next))
                break;
            length ++;
        }
        return length - abreak;
    }
    
}
