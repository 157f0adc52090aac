/*
 * Represents one table row. It keeps only Td children and sets its horizontal margins, padding and
 * border widths to zero, gives both side borders one fixed style, and clears its alignment. Height
 * is assigned by the enclosing group, which writes h and layoutHeight directly, so this row's own
 * width and height setters throw and it is never split.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Class representing a &lt;TR&gt;. Valid attributes are those of {@link AbstractBlock}.
 * Can only contain {@link org.galteza.report.Td Td} instances.
 */

final class Tr extends AbstractBlock {
    
    /**
     * Height of this row as laid out; for the first row of a cell spanning
     * several rows, the height of that cell.
     */
    float layoutHeight;

    /**
     * Message table, read by index by the errors and warnings below.
     */
    private static String[] messages = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    public Tr(Map atts) throws SAXException {
        super(atts);
        // An absolutely positioned row is reported as an error; construction still goes on.
        if (isAbsolute())
            document.error(getTag() + messages[1]);
        
        // Reset attributes
        setAttribute(Atts.MARGIN_LEFT, 0f);
        setAttribute(Atts.MARGIN_RIGHT, 0f);
        setAttribute(Atts.PADDING_LEFT, 0f);
        setAttribute(Atts.PADDING_RIGHT, 0f);
        setAttribute(Atts.BORDER_LEFT_WIDTH, 0f);
        setAttribute(Atts.BORDER_RIGHT_WIDTH, 0f);
        setAttribute(Atts.BORDER_LEFT_STYLE, messages[0]);
        setAttribute(Atts.BORDER_RIGHT_STYLE, messages[0]);
        // Alignment and vertical alignment are cleared so the row carries no value of its own for
        // them.
        setAttribute(Atts.ALIGN,null);
        setAttribute(Atts.VERTICAL_ALIGN,null);
    }
    
    public void addKid(Node n) throws SAXException {
        // A child that is not a Td is reported as a warning and left out of kids.
        if (!(n instanceof Td)) {
            document.warning(messages[4] + n.getTag() + messages[3]);
        } else {
            super.addKid(n);
        }
    }
    
    public float setWidth(float width) {
        // Row widths are never set through this method; calling it always throws.
        throw new InternalError(messages[2]);
    }
    
    public float setHeight() {        
        // Tgroup.setHeight sets row heights instead, so calling this always throws.
        throw new InternalError(messages[5]);
    }
    
    public AbstractBlock split(float at) {
        // A row is never split; the same instance is returned for any position.
        return this;
    }

    // Decoding of the XOR-obfuscated string constants
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        // Only a one-character input gets this extra XOR before decodeString runs.
        if(ac.length == 1) ac[0] = (char)(ac[0] ^ 0x55);
        return ac;
    }

    private static String decodeString(char ac[]) {
        // Each character is XORed with one of five key characters, picked by its index modulo 5,
        // and the result is interned.
        for (int i = 0, j = ac.length; i < j; i++) {
            char c = ac[i];
            char c1;
            switch(i % 5) {
            case 0:
                c1 = ';';
                break;

            case 1:
                c1 = '[';
                break;

            case 2:
                c1 = '~';
                break;

            case 3:
                c1 = '\r';
                break;

            default:
                c1 = 'U';
                break;
            }
            ac[i] = (char)(c ^ c1);
        }
        return (new String(ac)).intern();
    }
}
