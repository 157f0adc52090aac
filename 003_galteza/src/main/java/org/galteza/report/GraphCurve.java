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

/**
 * Implements a curve in a graph: either a &lt;datacurve&gt;, which holds &lt;sample&gt; children and is turned
 * into a {@link DataCurve}, or a &lt;simplecurve&gt;, which takes no children and is turned into a
 * {@link SimpleCurve} from its <code>method</code> attribute.
<br/>
<br/>
 * The following table lists the custom attributes for GraphCurve. See {@link Node} for more common inherited attributes.
 *   <table class="tabularinfo" summary="">
 *   <tr><th align="left">Attribute
 *       </th><th align="left">Type
 *       </th><th align="left">Description
 *   </th></tr><tr><td>name
 *       </td><td>String
 *       </td><td>Name of the curve (mandatory)
 *   </td></tr><tr><td>marker
 *       </td><td>String
 *       </td><td>Marker for the samples, can be "none","square","octagon","diamond","line","uptriangle","downtriangle" or "circle" or null, with optional "only", "big", "small" or "noborder" modifiers
 *   </td></tr><tr><td>color
 *       </td><td>Color
 *       </td><td>Color of the curve
 *   </td></tr><tr><td>method
 *       </td><td>String
 *       </td><td>Method of a simplecurve
 *   </td></tr>
 *   </table>
 *
 */
class GraphCurve extends AbstractBlock {

  /**
   * Built on the first getCurve() call and reused after that. It stays null while the curve cannot
   * be built.
   */
  Curve curve;
  private static final String DATA_CURVE_TAG ="datacurve", SIMPLE_CURVE_TAG = "simplecurve";

  public GraphCurve(Map atts) throws SAXException {
    super(atts);
    if (getAttribute(Atts.NAME) == null) {
      document.error(("Curve is missing a name"));
    }
  }
  /**
   * A simplecurve accepts no children. A datacurve accepts only <sample> children. Any other tag
   * hands every child to the superclass. Rejected children are warned about and dropped.
   */
  public void addKid(Node kid) throws SAXException {
    if (getTag().equals(SIMPLE_CURVE_TAG)) {
      document.warning(("<" + getTag() + "> doesn't allow children: Ignoring <" + kid.getTag() + ">"));
    } else if (getTag().equals(DATA_CURVE_TAG) && !kid.getTag().equals("sample")) {
      document.warning(("<" + getTag() + "> kid not a <sample>: Ignoring <" + kid.getTag() + ">"));
    } else {
      super.addKid(kid);
    }
  }
  
  /**
   * Get the name of this Curve as defined by the <code>name</code> attribute
   */
  public String getName() throws SAXException {
    return getStringAttribute(Atts.NAME);
  }
  
  /**
   * Get the colour of this Curve as defined by the <code>color</code> attribute
   */
  public Color getColor() throws SAXException {
    return getColorAttribute(Atts.COLOR);
  }
  
  /**
   * Packs the marker attribute into an int. The low bits hold the index of the first type name
   * found anywhere in the lowercased value, so list order decides ties. Modifier flags are ORed
   * above it. Example: "big square" gives 1 | 128 = 129. A null or unmatched value returns 0, the
   * same as "none".
   */
  public int getMarker() throws SAXException {
    String[] types = { "none","square","octagon","diamond","line","uptriangle","downtriangle","circle" };
    String val = getStringAttribute(Atts.MARKER);
    if (val != null) {
      val = val.toLowerCase();
      for (int i=0;i<types.length;i++) {
        if (val.indexOf(types[i])>=0) {
          // marker type in the low bits, modifiers as flags above it
          int flag = 0;
          flag |= i;
          flag |= (val.indexOf("only")>=0 ? 256 : 0);
          flag |= (val.indexOf("big")>=0 ? 128 : 0);
          flag |= (val.indexOf("small")>=0 ? 1024 : 0);
          flag |= (val.indexOf("noborder")>=0 ? 512 : 0);
          return flag;
        }
      }
    }
    return 0;
  }
  
  /**
   * Returns the Curve object corresponding to this Node.<br>
   * <br>
   * The first time this method is called, the <code>curve</code> property is created by
   * processing this Node's sub-nodes. This means that this method must not be called from the constructor or from {@link #addKid}.
   */
  public Curve getCurve() throws SAXException {
    // If the simplecurve method is invalid, curve stays null. Each later call retries and warns
    // again.
    if (curve == null) {
      if (getTag().equals(SIMPLE_CURVE_TAG)) try {
        curve = new SimpleCurve(getStringAttribute(Atts.METHOD));
      } catch (NoSuchMethodException e) {
        document.warning("Method name '"+getAttribute(Atts.METHOD)+"' is not a valid SimpleCurve method - ignoring");
      } else if (getTag().equals(DATA_CURVE_TAG)) {
        curve = new DataCurve();
        // A sample with an unparseable x or y is skipped with a warning. The other samples are
        // still added.
        for (int i=0;i<kids.size();i++) {
          Node kid = (Node)kids.get(i);
          // These initial values only satisfy definite assignment. They are never used when skip
          // is set.
          double x = 0, y=0;
          boolean skip =false;
          try {
            x = parseSampleValue((String)kid.getAttribute(Atts.X));
          } catch (SAXException e) {
            throw e;
          } catch (Exception e ) {
            document.warning("Invalid X-sample \"" + kid.getAttribute(Atts.X) + "\" in curve \"" + getName() + "\": ignoring");
            skip = true;
          }
          try {
            y = parseDouble((String)kid.getAttribute(Atts.Y));
          } catch (Exception e ) {
            document.warning("Invalid Y-sample \"" + kid.getAttribute(Atts.Y) + "\" in curve \"" + getName() + "\": ignoring");
            skip = true;
          }
          if (!skip) {
            ((DataCurve)curve).set(x,y);
          }
        }
      }
    }
    return curve;
  }
  
  /**
   * Accepts the literal tokens "NaN", "+Inf" and "-Inf". Double.parseDouble spells infinity
   * "Infinity", not "Inf". A null value throws, and the caller reports it as an invalid sample.
   */
  private double parseDouble(String val) {
    return val.equals("NaN") ? Double.NaN : val.equals("+Inf") ? Double.POSITIVE_INFINITY : val.equals("-Inf") ? Double.NEGATIVE_INFINITY : Double.parseDouble(val);
  }

  /**
   * A plain number is tried first. Only text that is not a number is tried as a date.
   */
  private double parseSampleValue(String val) throws SAXException {
    double x;
    try {
      x = Double.parseDouble(val);
    } catch (NumberFormatException e) {
      Date d = parseDate(val);
      if (d == null)
        document.error("Unable to parse date \"" + val + "\"");
      x = DateFormatter.toDouble(d);
    }
    return x;
  }
  
  /**
   * Returns a date object from a supplied string using one of a number of common formats.
   * The following formats are tried in order: "E, d MMM yyyy HH:mm:ss z",
   * "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH", "yyyy-MM-dd HH:mm:ss",
   * "yyyy-MM-dd HH:mm", "yyyy-MM-dd". The formats with a "T" separator may be followed by
   * a "Z" or a numeric zone offset. Returns null if none matches.
   */
  private static Date parseDate(String datestr) {
    // Order matters. Only the first pattern that accounts for the whole string is used. The 'T'
    // patterns go from most to least precise, so the seconds form is tried before the shorter
    // ones.
    Date ret = null;
    /*
     * RFC 2822 style
     */
    if (ret == null) {
      ret = parseDateWithPattern("E, d MMM yyyy HH:mm:ss z",datestr);
    }
    /*
     * RFC 3339 style
     */
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd'T'HH:mm:ss",datestr);
    }
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd'T'HH:mm",datestr);
    }
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd'T'HH",datestr);
    }
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd HH:mm:ss",datestr);
    }
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd HH:mm",datestr);
    }
    if (ret == null) {
      ret = parseDateWithPattern("yyyy-MM-dd",datestr);
    }
    return ret;
  }
  
  private static Date parseDateWithPattern(String format,String datestr) {
    // A new formatter is made per call because SimpleDateFormat keeps mutable parse state.
    DateFormat sdf = new SimpleDateFormat(format);
    ParsePosition pos = new ParsePosition(0);
    sdf.setLenient(false);
    try {
      Date date = sdf.parse(datestr,pos);
      // Only the 'T' patterns allow trailing text, which is read as a zone. The other patterns
      // must consume the whole string.
      if (format.indexOf("'T'") > 0 && pos.getIndex() != datestr.length()) {
        String remain = datestr.substring(pos.getIndex());
        // Cutting datestr to the parsed part lets the final length check pass once the zone text
        // has been used.
        datestr = datestr.substring(0,pos.getIndex());
        if (remain.equals("Z")) {
          remain = "+0000";
        }
        // Turns "+01:00" into "+0100" so hours and minutes sit at fixed positions. Text too short
        // for these substrings throws, and the whole parse then returns null.
        if (remain.charAt(3) == ':') {
          remain = remain.substring(0,3) + remain.substring(4);
        }
        String min = remain.substring(3);
        String hrs = remain.substring(0,3);
        if (hrs.charAt(0) == '+')
          hrs = hrs.substring(1);
        // Example: "+0130" gives hrs "01" and min "30", so (3600 + 1800) * 1000 = 5400000 ms.
        int offsetms = (Integer.parseInt(hrs)*60*60+(hrs.charAt(0) == '-' ? -1 : 1)*Integer.parseInt(min)*60) * 1000;
        /*
         * The time was parsed in the default timezone, so shift it by the difference between
         * the given offset and the default zone's offset (including daylight saving) at that date.
         */
        TimeZone tz = TimeZone.getDefault();
        // Example: with a UTC default zone, "10:00+01:00" is shifted back 3600000 ms to 09:00 UTC.
        // Daylight saving of the default zone is accounted for when it applies at that date.
        int rawoffsetdiff = offsetms - tz.getRawOffset();
        if (tz.inDaylightTime(date)) {
          rawoffsetdiff -= tz.getDSTSavings();
        }
        date = new Date(date.getTime()-rawoffsetdiff);
      }
      // Rejects a partial match so the next pattern gets a turn.
      if (pos.getIndex() != datestr.length()) {
        date = null;
      }
      return date;
    } catch (Exception e) {
      return null;
    }
  }
}
