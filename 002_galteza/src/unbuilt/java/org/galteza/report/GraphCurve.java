/*
 * Builds a graph curve from document markup, and the constructor demands a name attribute.
 * getCurve creates the curve lazily and caches it in curve. One tag yields a SimpleCurve made from
 * a method attribute; the other yields a DataCurve filled from the x and y attributes of the child
 * nodes. An x value is read as a number, or failing that as a date tried against several formats.
 * A y value also accepts tokens for NaN and the infinities. getMarker packs a marker index and
 * style flags into one int.
 */
package org.galteza.report;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.SimpleCurve;
import org.xml.sax.SAXException;

class GraphCurve extends AbstractBlock {
    /**
     * Stays null until getCurve builds it and is reused after that, so kids added later are not
     * reflected.
     */
    Curve curve;

    public GraphCurve(Map atts) throws SAXException {
        super(atts);
        if (getAttribute(Atts.NAME)==null) {
            document.error(strings[7]);
        }
    }

    public void addKid(Node node) throws SAXException {
        // A curve tagged strings[30] takes no children, and one tagged strings[29] takes only
        // nodes tagged strings[36]. Any rejected node gets a warning and is dropped.
        if (getTag().equals(strings[30])) {
            document.warning(getTag()+strings[35]+node.getTag());
            return;
        }
        if (getTag().equals(strings[29]) && !node.getTag().equals(strings[36])) {
            document.warning(getTag()+strings[34]+node.getTag());
            return;
        }
        super.addKid(node);
    }

    public String getName() throws SAXException {
        return getStringAttribute(Atts.NAME);
    }

    public Color getColor() throws SAXException {
        return getColorAttribute(Atts.COLOR);
    }

    public int getMarker() throws SAXException {
        // The index of the first entry found as a substring of the lowercased attribute forms the
        // low bits, and other substrings add flags of 256, 128, 1024 and 512. For example, a match
        // on entry 1 plus strings[12] and strings[10] gives 256+1024+1 = 1281.
        final String[] MARKERS = { strings[17],strings[15],strings[19],strings[18],strings[8],strings[11], strings[16],strings[9] };
        String marker = getStringAttribute(Atts.MARKER);
        if (marker!=null) {
            marker = marker.toLowerCase();
            for (int m=0;m<MARKERS.length;m++) {
                // Entries are checked in array order, so an earlier entry wins when several
                // appear. No attribute, or no match, returns 0.
                if (marker.indexOf(MARKERS[m])>=0) {
                    return (marker.indexOf(strings[12])>=0?256:0) +
                           (marker.indexOf(strings[14])>=0?128:0) +
                           (marker.indexOf(strings[10])>=0?1024:0) +
                           (marker.indexOf(strings[13]) >=0?512:0) +
                           m;
                }
            }
        }
        return 0;
    }

    public Curve getCurve() throws SAXException {
        // When SimpleCurve throws, curve stays null, so the next call tries again and warns again.
        if (curve==null) {
            if (getTag().equals(strings[30])) {
                try {
                    curve = new SimpleCurve(getStringAttribute(Atts.METHOD));
                } catch (NoSuchMethodException e) {
                    document.warning(strings[25]+getAttribute(Atts.METHOD)+strings[31]);
                }
            } else if (getTag().equals(strings[29])) {
                DataCurve dc = new DataCurve();
                curve = dc;
                for(int n=0;n<kids.size();n++) {
                    Node node = (Node)kids.get(n);
                    double dx=0d, dy=0d;
                    boolean isxerror = false;
                    try {
                        // SAXException is rethrown so that document errors raised in parseNumber
                        // propagate. Any other failure becomes a warning, such as a missing x,
                        // which makes parseDouble throw NullPointerException.
                        dx = parseNumber((String)node.getAttribute(Atts.X));
                    } catch (SAXException e) {
                        throw e;
                    } catch (Exception e) {
                        document.warning(strings[28]+node.getAttribute(Atts.X)+strings[26]+getName()+strings[24]);
                        isxerror = true;
                    }
                    try {
                        dy = parseSpecialDouble((String)node.getAttribute(Atts.Y));
                    } catch (Exception e) {
                        document.warning(strings[27]+node.getAttribute(Atts.Y)+strings[26]+getName()+strings[24]);
                        // A bad x or a bad y sets the same flag, and either one skips the point.
                        isxerror = true;
                    }
                    if (!isxerror) {
                        dc.set(dx, dy);
                    }
                }
            }
        }
        return curve;
    }

    private double parseSpecialDouble(String v) {
        // Tokens must match exactly. A null value throws, and the caller turns that into a
        // warning.
        if (v.equals(strings[20])) {
            return Double.NaN;
        } else if (v.equals(strings[22])) {
            return Double.POSITIVE_INFINITY;
        } else if (v.equals(strings[21])) {
            return Double.NEGATIVE_INFINITY;
        } else {
            return Double.parseDouble(v);
        }
    }

    private double parseNumber(String v) throws SAXException {
        double d = Double.NaN;
        try {
            // Parse as a double, or..
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // ..as a date, and if that fails give up
            Date date = parseDate(v);
            if (date==null)
                document.error(strings[23]+v);
            d = DateFormatter.toDouble(date);
        }
        return d;
    }

    private static Date parseDate(String v) {
        // Formats are tried in a fixed order, and the first one that parses the whole string wins.
        Date d = null;
        // Try each known date format in turn
        if (d==null) d = parseDateWithFormat(strings[2], v);
        if (d==null) d = parseDateWithFormat(strings[1], v);
        if (d==null) d = parseDateWithFormat(strings[4], v);
        if (d==null) d = parseDateWithFormat(strings[5], v);
        if (d==null) d = parseDateWithFormat(strings[6], v);
        if (d==null) d = parseDateWithFormat(strings[3], v);
        if (d==null) d = parseDateWithFormat(strings[0], v);
        return d;
    }

    private static Date parseDateWithFormat(String format, String s) {
        DateFormat df = new SimpleDateFormat(format);
        ParsePosition pos = new ParsePosition(0);
        // Non-lenient parsing rejects out-of-range fields. The ParsePosition form signals failure
        // by returning null instead of throwing.
        df.setLenient(false);
        try {
            Date date = df.parse(s, pos);
            // When the format contains strings[33] after its start and text is left over, the rest
            // is read as a numeric zone offset. For example, +05:30 loses its colon to give +0530,
            // so m=30 and h=5, and the offset is 30*60+5*3600 = 19800 s. For -0530 it gives
            // -19800. The default zone's raw offset and any DST saving are then subtracted before
            // the date is shifted.
            if (format.indexOf(strings[33])>0 && pos.getIndex()!=s.length()) {
                String timezone = s.substring(pos.getIndex());
                // Cutting s to the parsed prefix lets the length check below pass.
                s = s.substring(0,pos.getIndex());
                if (timezone.equals("")) timezone = strings[32];
                if (timezone.charAt(3)==':')
                    timezone = timezone.substring(0,3)+timezone.substring(4);
                int m = Integer.parseInt(timezone.substring(3));
                String hourString = timezone.substring(0,3);
                if (hourString.charAt(0)=='+') hourString = hourString.substring(1);
                int h = Integer.parseInt(hourString);
                int timesecs = (timezone.charAt(0)=='-' ? -m : m)*60+h*60*60;
                timesecs *= 1000;
                TimeZone tz = TimeZone.getDefault();
                timesecs -= tz.getRawOffset();
                if (tz.inDaylightTime(date))
                    timesecs -= tz.getDSTSavings();
                date = new Date(date.getTime()-timesecs);
            }
            // Any unparsed trailing text rejects this format.
            if (pos.getIndex()!=s.length()) {
                date = null;
            }
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text constants are built once at class load through toXorChars and decodeString, like
     * those in the other report classes.
     */
    private static String[] strings = { decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")) };

    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        // A single-character input gets an extra XOR with 64; longer inputs pass through
        // unchanged.
        if (ca.length == 1)
            ca[0] ^= 64;
        return ca;
    }

    private static String decodeString(char[] ca) {
        final int cal = ca.length;
        // XORs each char with a key chosen by its index mod 5, then interns the result.
        for (int n=0;n<cal;n++) {
            switch (n%5) {
                case 0:ca[n]^=89;break;
                case 1:ca[n]^=80;break;
                case 2:ca[n]^=80;break;
                case 3:ca[n]^=59;break;
                default:ca[n]^=64;break;
            }
        }
        return new String(ca).intern();
    }

}
