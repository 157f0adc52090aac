/*
 * Turns a META element into settings on the PDF being produced: info entries, page layout and
 * mode, viewer preferences, stored meta values and an output profile. The base URL entry is
 * applied in the constructor, while the node is parsed. Every other name is handled in draw, where
 * the lowercased name is compared with entries of a static string table in an else-if chain and
 * the first match wins. Names matching no entry go to the document's meta handler when both name
 * and value are present.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.OutputProfile;
import org.xml.sax.SAXException;

/**
 * A META tag, used to set various settings within the PDF
 */
class Meta extends Node {
    public Meta(Map atts) throws SAXException {
        super(atts);
        String name=getStringAttribute(Atts.NAME);
        // equalsIgnoreCase on the table entry tolerates a null name; a base URL the document
        // rejects only produces a warning, and parsing continues.
        if (strings[49].equalsIgnoreCase(name)) {
            String base=getStringAttribute(Atts.VALUE);
            try {
                document.setBaseURL(base);
            } catch(Exception e) {
                document.warning(strings[51]+base+strings[50]);
            }
        }
    }

    public void draw() throws SAXException {
        String name=getStringAttribute(Atts.NAME);
        String value=getStringAttribute(Atts.VALUE);
        if (name!=null) {
            // Lowercasing lets the chain use plain equals; a null name matches no entry, because
            // equals(null) is false.
            name=name.toLowerCase();
        }
        if (strings[19].equals(name)) {
            // Info entries pass the value through as given, including null.
            document.getPDF().setInfo(strings[16], value);
        } else if (strings[39].equals(name)) {
            document.getPDF().setInfo(strings[42], value);
        } else if (strings[40].equals(name)) {
            document.getPDF().setInfo(strings[32], value);
        } else if (strings[23].equals(name)) {
            document.getPDF().setInfo(strings[43], value);
        } else if (strings[44].equals(name)) {
            document.getPDF().setInfo(strings[3], value);
        } else if (strings[12].equals(name)) {
            document.getPDF().setInfo(strings[22], value);
        } else if (strings[48].equals(name)) {
            // These are separate ifs, not else-if, so a later match would overwrite pageLayout; a
            // value matching none keeps the earlier layout, and setLayout is still called.
            if (strings[36].equalsIgnoreCase(value)) {
                document.pageLayout=strings[24];
            }
            if (strings[35].equalsIgnoreCase(value)) {
                document.pageLayout=strings[9];
            }
            if (strings[13].equalsIgnoreCase(value)) {
                document.pageLayout=strings[8];
            }
            if (strings[33].equalsIgnoreCase(value)) {
                document.pageLayout=strings[30];
            }
            // Layout and mode are always sent together, so the current mode is resent with the new
            // layout.
            document.getPDF().setLayout(document.pageLayout,document.pageMode);
        } else if (strings[6].equals(name)) {
            // Every such tag resets the mode to a default, and the mode changes only when the
            // value matches strings[47].
            document.pageMode=strings[17];
            if (strings[47].equalsIgnoreCase(value)) {
                document.pageMode=strings[2];
            }
            document.getPDF().setLayout(document.pageLayout,document.pageMode);
        } else if (strings[21].equals(name)) {
            // Each viewer preference is true only when the value matches strings[47] ignoring
            // case; any other value, including null, gives false.
            document.getPDF().setViewerPreference(strings[27],strings[47].equalsIgnoreCase(value));
        } else if (strings[7].equals(name)) {
            document.getPDF().setViewerPreference(strings[14],strings[47].equalsIgnoreCase(value));
        } else if (strings[41].equals(name)) {
            document.getPDF().setViewerPreference(strings[20],strings[47].equalsIgnoreCase(value));
        } else if (strings[28].equals(name)) {
            document.getPDF().setViewerPreference(strings[0],strings[47].equalsIgnoreCase(value));
        } else if (strings[45].equals(name)) {
            document.getPDF().setViewerPreference(strings[38],strings[47].equalsIgnoreCase(value));
        } else if (strings[26].equals(name)) {
            document.getPDF().setViewerPreference(strings[11],strings[47].equalsIgnoreCase(value));
        } else if (strings[46].equals(name)) {
            document.setMetaValue(strings[46], value);
        } else if (strings[1].equals(name)) {
            document.setMetaValue(strings[1], value);
        } else if (strings[34].equals(name)) {
            document.setMetaValue(strings[34], value);
        } else if (strings[5].equals(name)) {
            // This entry accumulates: repeated tags join their values with one space, so values a
            // then b store "a b".
            String old=document.getMetaValue(strings[5]);
            if (old==null) {
                old=value;
            } else {
                old=old+" "+value;
            }
            document.setMetaValue(strings[5], old);
        } else if (strings[37].equals(name) && value!=null) {
            OutputProfile profile=null;
            if (value.equalsIgnoreCase(strings[25])) {
                profile=OutputProfile.PDFX1a;
            } else if (value.equalsIgnoreCase(strings[18])) {
                profile=OutputProfile.PDFX3_NoICC;
            } else if (value.equalsIgnoreCase(strings[4])) {
                profile=OutputProfile.PDFX3_ICC;
            } else if (value.equalsIgnoreCase(strings[10])) {
                profile=OutputProfile.NoCompression;
            } else if (value.equalsIgnoreCase(strings[29])) {
                profile=OutputProfile.Acrobat4Compatible;
            } else if (value.equalsIgnoreCase(strings[15])) {
                profile=OutputProfile.Acrobat5Compatible;
            } else if (value.equalsIgnoreCase(strings[31])) {
                profile=OutputProfile.Default;
            }
            if (profile!=null) {
                document.getPDF().setOutputProfile(profile);
            }
        } else if (name!=null && value!=null) {
            // The handler gets the name as written, re-read from the attribute, not the lowercased
            // copy.
            document.getMetaHandler().handleMetaTag(getStringAttribute(Atts.NAME), value);
        }
    }
    /**
     * Names and values compared above, built once when the class initialises and addressed by
     * position.
     */
    private static String[] strings={
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars(""))
    };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= '<';
        }
        return c;
    }
    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        char[] cs = c;
        for (int i = 0, n = cs.length; i < n; i++) {
            char j;
            switch(i%5) {
                case 0:
                j = '\017';
                break;
                case 1:
                j = 's';
                break;
                case 2:
                j = 'e';
                break;
                case 3:
                j = '1';
                break;
                default:
                j = '<';
                break;
            }
            cs[i] ^= j;
        }
        return (new String(cs)).intern();
    }

}
