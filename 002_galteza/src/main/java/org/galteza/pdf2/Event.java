package org.galteza.pdf2;

/**
 * <p>An event that a handler can be attached to.</p>
 */
public final class Event {

    private static String[] strings={decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
    };

    /**
     * When the document is opened
     */
    public final static Event OPEN=new Event(decodeString(decodeChars("")));
    /**
     * When the document is closed
     */
    public final static Event CLOSE=new Event(decodeString(decodeChars("")));
    /**
     * When clicking on an image or field
     */
    public final static Event CLICK=new Event(strings[2]);
    /**
     * When the mouse moves over an image or field
     */
    public final static Event MOUSEOVER=new Event(decodeString(decodeChars("")));
    /**
     * When the mouse leaves an image or field
     */
    public final static Event MOUSEOUT=new Event(decodeString(decodeChars("")));
    /**
     * When the mouse button is pressed on an image or field
     */
    public final static Event MOUSEDOWN=new Event(decodeString(decodeChars("")));
    /**
     * When the mouse button is released on an image or field
     */
    public final static Event MOUSEUP=new Event(decodeString(decodeChars("")));
    /**
     * When a form field gets focus
     */
    public final static Event FOCUS=new Event(decodeString(decodeChars("")));
    /**
     * When a form field loses focus
     */
    public final static Event BLUR=new Event(decodeString(decodeChars("")));
    /**
     * When a key is pressed in a text field
     */
    public final static Event KEYPRESS=new Event(decodeString(decodeChars("")));
    /**
     * When the value of a form field is formatted
     */
    public final static Event FORMAT=new Event(decodeString(decodeChars("")));
    /**
     * When a form field changes value
     */
    public final static Event CHANGE=new Event(decodeString(decodeChars("")));
    /**
     * When another field of the same group changes value
     */
    public final static Event OTHERCHANGE=new Event(decodeString(decodeChars("")));
    /**
     * Before the document is saved
     */
    public final static Event PRE_SAVE=new Event(decodeString(decodeChars("")));
    /**
     * After the document has been saved
     */
    public final static Event POST_SAVE=new Event(decodeString(decodeChars("")));
    /**
     * Before the document is printed
     */
    public final static Event PRE_PRINT=new Event(decodeString(decodeChars("")));
    /**
     * After the document has been printed
     */
    public final static Event POST_PRINT=new Event(decodeString(decodeChars("")));
    
    /**
     * Array consisting of a list of all the events
     */
    public final static Event ALL[] = { OPEN, CLOSE, // Document events
                                        CLICK, MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP, FOCUS, BLUR,  // Interactive events
                                        KEYPRESS, FORMAT, CHANGE, OTHERCHANGE,  // Form Events,
                                        PRE_SAVE, POST_SAVE,
                                        PRE_PRINT, POST_PRINT };
    
    private String label;
    private Event(String label) {
        this.label=label;
    }
    
    public String toString() {
        return label;
    }
    
    // Name of a document level event, or null for any other event
    static String getJsName(Event e) {
        if(e==OPEN) return strings[8];
        if(e==CLOSE) return strings[3];
        if (e == PRE_SAVE) return strings[7];
        if (e == POST_SAVE) return strings[5];
        if (e == PRE_PRINT) return strings[4];
        if (e == POST_PRINT) return strings[6];
        return null;
    }
    static String getPlaceholderName(Event e) {
        if(e==OPEN) return "";
        if(e==CLOSE) return "";
        return null;
    }
    static String getInteractionName(Event e) {
        if(e==CLICK) return strings[2];
        if(e==MOUSEOVER) return "";
        if(e==MOUSEOUT) return "";
        if(e==MOUSEDOWN) return "";
        if(e==MOUSEUP) return "";
        if(e==FOCUS) return strings[1];
        if(e==BLUR) return strings[0];
        return null;
    }
    static String getFormName(Event e) {
        if(e==KEYPRESS) return "";
        if(e==FORMAT) return "";
        if(e==CHANGE) return "";
        if(e==OTHERCHANGE) return "";
        return null;
    }
    static boolean isDocumentEvent(Event e) {
        return e==OPEN || e==CLOSE || e == PRE_SAVE || e == PRE_PRINT || e == POST_SAVE || e == POST_PRINT;
    }
    static boolean isOpenOrClose(Event e) {
        return e==OPEN || e==CLOSE;
    }
    static boolean isInteractionEvent(Event e) {
        return e==CLICK || e==MOUSEOVER || e==MOUSEOUT || e==MOUSEDOWN || e==MOUSEUP || e==FOCUS || e==BLUR;
    }
    static boolean isFormEvent(Event e) {
        return e==KEYPRESS || e==FORMAT || e==CHANGE || e==OTHERCHANGE;
    }

    // Decoding of the encoded string constants

    private static char[] decodeChars(String c) {
        final char[] C = c.toCharArray();
        if (C.length == 1) C[0] ^= 88;
        return C;
    }

    private static String decodeString(char[] C) {
        for (int i = 0, l = C.length; i < l; i++) {
            C[i] ^= i % 5 == 0 ? 23 : i % 5 == 1 ? 26 : i % 5 == 2 ? 41 : i % 5 == 3 ? 88 : (char) 88;
        }
        return new String(C).intern();
    }

}
