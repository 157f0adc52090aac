/*
 * Gives each report attribute a fixed integer from a running counter, keeps a parallel array that
 * turns an integer back into its hyphenated name, and turns a name into its integer through a
 * two-table hash. The constants form six adjacent groups (numeric, text, URL, boolean, color,
 * other), each bracketed by a START and an END marker, so an attribute's kind follows from the
 * half-open range its value falls in. attNames must list the names in exactly the order the
 * constants are declared. stringToAtt reduces its result modulo 236, the attribute count, so its
 * tables depend on this same numbering. All state is static and set during class initialization.
 */
package org.galteza.report;

/**
 * Maps report attribute names to integer constants and back.
 */
final class Atts {

    /**
     * Running counter that each constant initializer below reads and then bumps. Java initializes
     * static fields in textual order, so it must stay declared above them, and each constant takes
     * the counter's value before the post-increment. After class initialization it holds 236, the
     * same as TOTAL_ATTS, and nothing shown changes it again.
     */
    private static int nextAttIndex = 0;

    /**
     * Group markers read the counter without ++, so they use no slot: GROUP_NUM_START is 0, the
     * same value as PADDING_LEFT, the first numeric attribute.
     */
    public final static int GROUP_NUM_START        = nextAttIndex;

    /**
     * Each attribute line takes the counter and then advances it, so PADDING_LEFT is 0,
     * PADDING_RIGHT is 1, PADDING_TOP is 2, and so on down to WORD_SPACING at 88. The value
     * doubles as the index of the attribute's name in attNames, so moving one of these lines
     * renumbers every constant after it.
     */
    public final static int PADDING_LEFT        = nextAttIndex++;
    public final static int PADDING_RIGHT       = nextAttIndex++;
    public final static int PADDING_TOP         = nextAttIndex++;
    public final static int PADDING_BOTTOM      = nextAttIndex++;
    public final static int MARGIN_LEFT         = nextAttIndex++;
    public final static int MARGIN_RIGHT        = nextAttIndex++;
    public final static int MARGIN_TOP          = nextAttIndex++;
    public final static int MARGIN_BOTTOM       = nextAttIndex++;
    public final static int BORDER_LEFT         = nextAttIndex++;
    public final static int BORDER_RIGHT        = nextAttIndex++;
    public final static int BORDER_TOP          = nextAttIndex++;
    public final static int BORDER_BOTTOM       = nextAttIndex++;
    public final static int CORNER_RADIUS       = nextAttIndex++;
    public final static int FONT_SIZE           = nextAttIndex++;
    public final static int LINE_HEIGHT         = nextAttIndex++;
    public final static int WIDTH               = nextAttIndex++;
    public final static int HEIGHT              = nextAttIndex++;
    public final static int OUTLINE_WIDTH       = nextAttIndex++;
    public final static int COLSPAN             = nextAttIndex++;
    public final static int ROWSPAN             = nextAttIndex++;
    /**
     * The double-underscore attributes sit in the numeric range like any other member, and their
     * names in attNames keep the leading underscores.
     */
    public final static int __INITCOLUMN        = nextAttIndex++;
    public final static int __INITROW           = nextAttIndex++;
    public final static int MARKER_OFFSET       = nextAttIndex++;
    public final static int HEADER_HEIGHT       = nextAttIndex++;
    public final static int FOOTER_HEIGHT       = nextAttIndex++;
    public final static int BACKGROUND_IMAGE_DPI= nextAttIndex++;
    public final static int BACKGROUND_IMAGE_WIDTH=nextAttIndex++;
    public final static int BACKGROUND_IMAGE_HEIGHT=nextAttIndex++;
    public final static int DPI                 = nextAttIndex++;
    public final static int CELLPADDING_LEFT    = nextAttIndex++;
    public final static int CELLPADDING_RIGHT   = nextAttIndex++;
    public final static int CELLPADDING_BOTTOM  = nextAttIndex++;
    public final static int CELLPADDING_TOP     = nextAttIndex++;
    public final static int CELLMARGIN_LEFT     = nextAttIndex++;
    public final static int CELLMARGIN_RIGHT    = nextAttIndex++;
    public final static int CELLMARGIN_TOP      = nextAttIndex++;
    public final static int CELLMARGIN_BOTTOM   = nextAttIndex++;
    public final static int CELLBORDER_LEFT     = nextAttIndex++;
    public final static int CELLBORDER_RIGHT    = nextAttIndex++;
    public final static int CELLBORDER_BOTTOM   = nextAttIndex++;
    public final static int CELLBORDER_TOP      = nextAttIndex++;
    public final static int BAR_DEPTH           = nextAttIndex++;
    public final static int BAR_WIDTH           = nextAttIndex++;
    public final static int BAR_RATIO           = nextAttIndex++;
    public final static int RADIUS              = nextAttIndex++;
    public final static int STARTANGLE          = nextAttIndex++;
    public final static int ENDANGLE            = nextAttIndex++;
    public final static int CX1                 = nextAttIndex++;
    public final static int CX2                 = nextAttIndex++;
    public final static int CY1                 = nextAttIndex++;
    public final static int CY2                 = nextAttIndex++;
    public final static int ROTATE              = nextAttIndex++;
    public final static int X                   = nextAttIndex++;
    public final static int Y                   = nextAttIndex++;
    public final static int LINE_THICKNESS      = nextAttIndex++;
    public final static int MIN_X               = nextAttIndex++;
    public final static int MAX_X               = nextAttIndex++;
    public final static int MIN_Y               = nextAttIndex++;
    public final static int MAX_Y               = nextAttIndex++;
    public final static int MAX_DATA_POINTS     = nextAttIndex++;
    public final static int FUNCTION_SMOOTHNESS = nextAttIndex++;
    public final static int CURVE_DEPTH         = nextAttIndex++;
    public final static int JUSTIFICATION_RATIO = nextAttIndex++;
    public final static int EXTEND              = nextAttIndex++;
    public final static int OTHER_PERCENTAGE    = nextAttIndex++;
    public final static int OUTER_KEY_PERCENTAGE= nextAttIndex++;
    public final static int XROTATION           = nextAttIndex++;
    public final static int YROTATION           = nextAttIndex++;
    public final static int ZROTATION           = nextAttIndex++;
    public final static int LIGHT_LEVEL         = nextAttIndex++;
    public final static int KEYBOX_ROTATE       = nextAttIndex++;
    public final static int START               = nextAttIndex++;
    public final static int PIE_HEIGHT          = nextAttIndex++;
    public final static int KEY_ROTATE          = nextAttIndex++;
    public final static int KEY_FONT_SIZE       = nextAttIndex++;
    public final static int XAXIS_LABEL_ROTATE  = nextAttIndex++;
    public final static int XAXIS_LABEL_FONT_SIZE= nextAttIndex++;
    public final static int YAXIS_LABEL_ROTATE  = nextAttIndex++;
    public final static int YAXIS_LABEL_FONT_SIZE= nextAttIndex++;
    public final static int XAXIS_ROTATE        = nextAttIndex++;
    public final static int XAXIS_FONT_SIZE     = nextAttIndex++;
    public final static int YAXIS_ROTATE        = nextAttIndex++;
    public final static int YAXIS_FONT_SIZE     = nextAttIndex++;
    public final static int ZAXIS_ROTATE        = nextAttIndex++;
    public final static int ZAXIS_FONT_SIZE     = nextAttIndex++;
    public final static int TEXT_INDENT         = nextAttIndex++;
    public final static int Z_INDEX             = nextAttIndex++;
    public final static int LETTER_SPACING      = nextAttIndex++;
    public final static int WORD_SPACING        = nextAttIndex++;
    /**
     * Exclusive end, 89, one past WORD_SPACING and equal to both GROUP_TEXT_START and ID. A value
     * c is numeric exactly when GROUP_NUM_START <= c < GROUP_NUM_END, which holds for the 89
     * values 0 through 88.
     */
    public final static int GROUP_NUM_END       = nextAttIndex;

    /**
     * The text group starts where the numeric one ended; markers and members share values, so this
     * is 89 and so is ID.
     */
    public final static int GROUP_TEXT_START    = nextAttIndex;
    /**
     * Text attributes follow in declaration order, for example ID 89, HREF 93 and FONT_FAMILY 105.
     * There are 106 of them, running 89 through 194.
     */
    public final static int ID                  = nextAttIndex++;
    public final static int CLASS               = nextAttIndex++;
    public final static int POSITION            = nextAttIndex++;
    public final static int OVERFLOW            = nextAttIndex++;
    public final static int HREF                = nextAttIndex++;
    public final static int ALIGN               = nextAttIndex++;
    public final static int VALIGN              = nextAttIndex++;
    public final static int PAGE_BREAK_INSIDE   = nextAttIndex++;
    public final static int PAGE_BREAK_BEFORE   = nextAttIndex++;
    public final static int PAGE_BREAK_AFTER    = nextAttIndex++;
    public final static int NAME                = nextAttIndex++;
    public final static int NAME2               = nextAttIndex++;
    public final static int VALUE               = nextAttIndex++;
    public final static int MIN_VALUE           = nextAttIndex++;
    public final static int MID_VALUE           = nextAttIndex++;
    public final static int MAX_VALUE           = nextAttIndex++;
    public final static int FONT_FAMILY         = nextAttIndex++;
    public final static int FONT_STYLE          = nextAttIndex++;
    public final static int FONT_WEIGHT         = nextAttIndex++;
    public final static int MARKER_FONT_WEIGHT  = nextAttIndex++;
    public final static int MARKER_FONT_STYLE   = nextAttIndex++;
    public final static int MARKER_FONT_FAMILY  = nextAttIndex++;
    public final static int BORDER_STYLE        = nextAttIndex++;
    public final static int HEADER              = nextAttIndex++;
    public final static int FOOTER              = nextAttIndex++;
    public final static int BACKGROUND_MACRO    = nextAttIndex++;
    public final static int COMPRESS            = nextAttIndex++;
    public final static int LINE_CAP            = nextAttIndex++;
    public final static int LINE_JOIN           = nextAttIndex++;
    public final static int ONLOAD              = nextAttIndex++;
    public final static int ONOPEN              = nextAttIndex++;
    public final static int ONCLOSE             = nextAttIndex++;
    public final static int OTHER_LABEL         = nextAttIndex++;
    public final static int DISPLAY_PERCENTAGE  = nextAttIndex++;
    public final static int LIGHT_VECTOR        = nextAttIndex++;
    public final static int __SHAPEPATH         = nextAttIndex++;
    public final static int KEYBOX_ALIGN        = nextAttIndex++;
    public final static int KEYBOX_VALIGN       = nextAttIndex++;
    public final static int TEXT_DECORATION     = nextAttIndex++;
    public final static int WHITESPACE          = nextAttIndex++;
    public final static int BACKGROUND_IMAGE_POSITION=nextAttIndex++;
    public final static int CODETYPE            = nextAttIndex++;
    public final static int METHOD              = nextAttIndex++;
    public final static int MARKER              = nextAttIndex++;
    public final static int MARKER_PREFIX       = nextAttIndex++;
    public final static int MARKER_SUFFIX       = nextAttIndex++;
    public final static int MARKER_TYPE         = nextAttIndex++;
    public final static int MARKER_HIERARCHY_SEPARATOR= nextAttIndex++;
    public final static int TYPE                = nextAttIndex++;
    public final static int KEYSTORE            = nextAttIndex++;
    public final static int PASSWORD            = nextAttIndex++;
    public final static int KEYPASSWORD         = nextAttIndex++;
    public final static int ALIAS               = nextAttIndex++;
    public final static int HANDLER             = nextAttIndex++;
    public final static int KEYSTORETYPE        = nextAttIndex++;
    public final static int SIGNER              = nextAttIndex++;
    public final static int REASON              = nextAttIndex++;
    public final static int LOCATION            = nextAttIndex++;
    public final static int LANG                = nextAttIndex++;
    public final static int XAXIS_FORMATTER     = nextAttIndex++;
    public final static int YAXIS_FORMATTER     = nextAttIndex++;
    public final static int ZAXIS_FORMATTER     = nextAttIndex++;
    public final static int TABLE_LAYOUT        = nextAttIndex++;
    public final static int DISPLAY_KEY         = nextAttIndex++;
    public final static int XAXIS_LABEL         = nextAttIndex++;
    public final static int YAXIS_LABEL         = nextAttIndex++;
    public final static int XAXIS_FORMATTER_DENSITY = nextAttIndex++;
    public final static int YAXIS_FORMATTER_DENSITY = nextAttIndex++;
    public final static int KEY_FONT_FAMILY     = nextAttIndex++;
    public final static int KEY_FONT_STYLE      = nextAttIndex++;
    public final static int KEY_FONT_WEIGHT     = nextAttIndex++;
    public final static int KEY_ALIGN           = nextAttIndex++;
    public final static int KEY_VALIGN          = nextAttIndex++;
    public final static int XAXIS_LABEL_FONT_FAMILY= nextAttIndex++;
    public final static int XAXIS_LABEL_FONT_STYLE= nextAttIndex++;
    public final static int XAXIS_LABEL_FONT_WEIGHT= nextAttIndex++;
    public final static int XAXIS_LABEL_ALIGN= nextAttIndex++;
    public final static int XAXIS_LABEL_VALIGN= nextAttIndex++;
    public final static int YAXIS_LABEL_FONT_FAMILY= nextAttIndex++;
    public final static int YAXIS_LABEL_FONT_STYLE= nextAttIndex++;
    public final static int YAXIS_LABEL_FONT_WEIGHT= nextAttIndex++;
    public final static int YAXIS_LABEL_ALIGN= nextAttIndex++;
    public final static int YAXIS_LABEL_VALIGN= nextAttIndex++;
    public final static int XAXIS_FONT_FAMILY   = nextAttIndex++;
    public final static int XAXIS_FONT_STYLE    = nextAttIndex++;
    public final static int XAXIS_FONT_WEIGHT   = nextAttIndex++;
    public final static int XAXIS_ALIGN         = nextAttIndex++;
    public final static int XAXIS_VALIGN        = nextAttIndex++;
    public final static int YAXIS_FONT_FAMILY   = nextAttIndex++;
    public final static int YAXIS_FONT_STYLE    = nextAttIndex++;
    public final static int YAXIS_FONT_WEIGHT   = nextAttIndex++;
    public final static int YAXIS_ALIGN         = nextAttIndex++;
    public final static int YAXIS_VALIGN        = nextAttIndex++;
    public final static int ZAXIS_FONT_FAMILY   = nextAttIndex++;
    public final static int ZAXIS_FONT_STYLE    = nextAttIndex++;
    public final static int ZAXIS_FONT_WEIGHT   = nextAttIndex++;
    public final static int ZAXIS_ALIGN         = nextAttIndex++;
    public final static int ZAXIS_VALIGN        = nextAttIndex++;
    public final static int DISPLAY_BARVALUES   = nextAttIndex++;
    public final static int ZWALL_GRID          = nextAttIndex++;
    public final static int YWALL_GRID          = nextAttIndex++;
    public final static int FLOOR_GRID          = nextAttIndex++;
    public final static int TEXT_TRANSFORM      = nextAttIndex++;
    public final static int VISIBILITY          = nextAttIndex++;
    public final static int DISPLAY             = nextAttIndex++;
    public final static int FONT_VARIANT        = nextAttIndex++;
    /**
     * Exclusive end of the text group, 195, which is also the value of SRC, the first URL
     * attribute.
     */
    public final static int GROUP_TEXT_END      = nextAttIndex;

    /**
     * The URL group has three members: SRC 195, BACKGROUND_IMAGE 196 and BACKGROUND_PDF 197.
     */
    public final static int GROUP_URL_START     = nextAttIndex;
    public final static int SRC                 = nextAttIndex++;
    public final static int BACKGROUND_IMAGE    = nextAttIndex++;
    public final static int BACKGROUND_PDF      = nextAttIndex++;
    /**
     * Exclusive end of the URL group, 198, the same value as REQUOTE.
     */
    public final static int GROUP_URL_END       = nextAttIndex;

    /**
     * The boolean group runs from REQUOTE at 198 to ROUND_BARS at 212, fifteen members in all.
     */
    public final static int GROUP_BOOL_START    = nextAttIndex;
    public final static int REQUOTE             = nextAttIndex++;
    public final static int __ANONYMOUS         = nextAttIndex++;
    public final static int MARKER_HIERARCHY    = nextAttIndex++;
    public final static int SHOWTEXT            = nextAttIndex++;
    public final static int KEY_ON_X            = nextAttIndex++;
    public final static int XAXIS_AT_ZERO       = nextAttIndex++;
    public final static int YAXIS_AT_ZERO       = nextAttIndex++;
    public final static int X_STRETCH_TO_ZERO   = nextAttIndex++;
    public final static int Y_STRETCH_TO_ZERO   = nextAttIndex++;
    public final static int CUMULATIVE          = nextAttIndex++;
    public final static int DRAW_SEGMENTS       = nextAttIndex++;
    public final static int SUPPRESS_LIGATURES  = nextAttIndex++;
    public final static int EXPANDED            = nextAttIndex++;
    public final static int DISPLAY_ZEROS       = nextAttIndex++;
    public final static int ROUND_BARS          = nextAttIndex++;
    /**
     * Exclusive end of the boolean group, 213, equal to COLOR, the first color attribute.
     */
    public final static int GROUP_BOOL_END      = nextAttIndex;

    /**
     * The color group has twenty members, COLOR 213 through FLOOR_BORDER_COLOR 232.
     */
    public final static int GROUP_COLOR_START   = nextAttIndex;
    public final static int COLOR               = nextAttIndex++;
    public final static int BACKGROUND_COLOR    = nextAttIndex++;
    public final static int BORDER_COLOR        = nextAttIndex++;
    public final static int OUTLINE_COLOR       = nextAttIndex++;
    public final static int KEY_COLOR           = nextAttIndex++;
    public final static int KEYBOX_COLOR        = nextAttIndex++;
    public final static int KEYBOX_BORDER_COLOR = nextAttIndex++;
    public final static int BOX_COLOR           = nextAttIndex++;
    public final static int XAXIS_LABEL_COLOR   = nextAttIndex++;
    public final static int YAXIS_LABEL_COLOR   = nextAttIndex++;
    public final static int XAXIS_COLOR         = nextAttIndex++;
    public final static int YAXIS_COLOR         = nextAttIndex++;
    public final static int ZAXIS_COLOR         = nextAttIndex++;
    public final static int AXES_COLOR          = nextAttIndex++;
    public final static int ZWALL_COLOR         = nextAttIndex++;
    public final static int ZWALL_BORDER_COLOR  = nextAttIndex++;
    public final static int YWALL_COLOR         = nextAttIndex++;
    public final static int YWALL_BORDER_COLOR  = nextAttIndex++;
    public final static int FLOOR_COLOR         = nextAttIndex++;
    public final static int FLOOR_BORDER_COLOR  = nextAttIndex++;
    /**
     * Exclusive end of the color group, 233, equal to PAGENUMBER.
     */
    public final static int GROUP_COLOR_END     = nextAttIndex;

    /**
     * The last group holds PAGENUMBER 233, COLORSPACE 234 and DEFAULT_COLORS 235.
     */
    public final static int GROUP_OTHER_START   = nextAttIndex;
    public final static int PAGENUMBER          = nextAttIndex++;
    public final static int COLORSPACE          = nextAttIndex++;
    public final static int DEFAULT_COLORS      = nextAttIndex++;
    /**
     * Exclusive end of the last group, 236, equal to TOTAL_ATTS because no attributes are declared
     * after it.
     */
    public final static int GROUP_OTHER_END     = nextAttIndex;

    /**
     * Count of attribute constants, 236: 89 numeric, 106 text, 3 URL, 15 boolean, 20 color and 3
     * other, with no gaps between groups. The same number is the final modulus in stringToAtt.
     * Inserting a constant anywhere raises it and moves every later value by one.
     */
    public final static int TOTAL_ATTS          = nextAttIndex;


    /**
     * Names indexed by constant value: attNames[PADDING_LEFT] is "padding-left", attNames[ID] (89)
     * is "id", attNames[SRC] (195) is "src" and attNames[DEFAULT_COLORS] (235) is
     * "default-colors". It holds 236 entries, one per constant, in declaration order. A name added
     * or dropped here without the matching constant makes attToString return a neighbouring
     * attribute's name for every later value. It is initialized after the constants, so they
     * already hold their values when it is built.
     */
    private static final String[] attNames = new String[] {
        "padding-left", "padding-right", "padding-top", "padding-bottom",
        "margin-left", "margin-right", "margin-top", "margin-bottom",
        "border-left", "border-right", "border-top", "border-bottom",
        "corner-radius", "font-size", "line-height", "width", "height",
        "outline-width", "colspan", "rowspan", "__initcolumn", "__initrow",
        "marker-offset","header-height","footer-height","background-image-dpi",
        "background-image-width","background-image-height",
        "dpi","cellpadding-left", "cellpadding-right", "cellpadding-bottom",
        "cellpadding-top", "cellmargin-left", "cellmargin-right",
        "cellmargin-top", "cellmargin-bottom", "cellborder-left", "cellborder-right",
        "cellborder-bottom", "cellborder-top",
        "bar-depth","bar-width","bar-ratio","radius",
        "startangle","endangle","cx1","cx2","cy1","cy2","rotate","x","y",
        "line-thickness","min-x","max-x","min-y","max-y","max-data-points",
        "function-smoothness","curve-depth",
        "justification-ratio","extend","other-percentage","outer-key-percentage","xrotation","yrotation","zrotation",
        "light-level","keybox-rotate","start","pie-height","key-rotate","key-font-size",
        "xaxis-label-rotate","xaxis-label-font-size","yaxis-label-rotate","yaxis-label-font-size",
        "xaxis-rotate","xaxis-font-size","yaxis-rotate","yaxis-font-size","zaxis-rotate","zaxis-font-size","text-indent","z-index","letter-spacing","word-spacing",
        "id","class","position","overflow","href","align","valign","page-break-inside","page-break-before","page-break-after",
        "name","name2","value","min-value","mid-value","max-value","font-family","font-style","font-weight",
        "marker-font-weight","marker-font-style","marker-font-family",
        "border-style","header","footer","background-macro","compress","line-cap",
        "line-join","onload","onopen","onclose","other-label","display-percentage",
        "light-vector","__shapepath","keybox-align","keybox-valign","text-decoration","whitespace",
        "background-image-position","codetype","method","marker","marker-prefix","marker-suffix","marker-type",
        "marker-hierarchy-separator","type","keystore","password","keypassword",
        "alias","handler","keystoretype","signer","reason","location",
        "lang","xaxis-formatter","yaxis-formatter","zaxis-formatter","table-layout","display-key",
        "xaxis-label","yaxis-label","xaxis-formatter-density","yaxis-formatter-density",
        "key-font-family","key-font-style","key-font-weight","key-align","key-valign",
        "xaxis-label-font-family","xaxis-label-font-style","xaxis-label-font-weight","xaxis-label-align","xaxis-label-valign",
        "yaxis-label-font-family","yaxis-label-font-style","yaxis-label-font-weight","yaxis-label-align","yaxis-label-valign",
        "xaxis-font-family","xaxis-font-style","xaxis-font-weight","xaxis-align","xaxis-valign",
        "yaxis-font-family","yaxis-font-style","yaxis-font-weight","yaxis-align","yaxis-valign",
        "zaxis-font-family","zaxis-font-style","zaxis-font-weight","zaxis-align","zaxis-valign",
        "display-barvalues","zwall-grid","ywall-grid","floor-grid",
        "text-transform","visibility","display","font-variant",
        "src","background-image","background-pdf",
        "requote","__anonymous","marker-hierarchy","showtext","key-on-x","xaxis-at-zero","yaxis-at-zero","x-stretch-to-zero","y-stretch-to-zero","cumulative","draw-segments","suppress-ligatures","expanded","display-zeros","round-bars",
        "color","background-color","border-color","outline-color","key-color","keybox-color","keybox-border-color","box-color","xaxis-label-color","yaxis-label-color","xaxis-color","yaxis-color","zaxis-color",
        "axes-color","zwall-color","zwall-border-color","ywall-color","ywall-border-color","floor-color","floor-border-color",
        "pagenumber","colorspace","default-colors"
    };

    /**
     * Group markers share values with real attributes, so attToString(GROUP_TEXT_START) returns
     * "id" and attToString(GROUP_COLOR_START) returns "color". TOTAL_ATTS and GROUP_OTHER_END
     * (236) fall one past the array and give "UNKNOWN:236".
     */
    public static final String attToString(int att) {
        // Looks the name up directly by array index. Any value outside 0 to attNames.length - 1
        // yields "UNKNOWN:" followed by the number instead of throwing, so attToString(-1) returns
        // "UNKNOWN:-1" and attToString(300) returns "UNKNOWN:300".
        return (att >= 0 && att < attNames.length) ? attNames[att] : "UNKNOWN:"+att;
    }

    // Perfect hash table to quickly turn a string into a constant.

    /**
     * Convert an attribute name to a constant above
     */
    public static final int stringToAtt(String str) {
        // Two independent sums of per-character weights, one from each weight table. Addition does
        // not depend on order, so the result depends only on which characters occur and how often,
        // not on where they occur. Running the loop backwards gives the same sums, and two names
        // made of the same characters in a different order get the same result.
        int a=0, b=0;
        // str must not be null, because str.length() is called on it first and a null argument
        // throws NullPointerException.
        for (int i=str.length()-1; i>=0; i--) {
            // Subtracting 45, the character code of '-', maps '-' to index 0 and 'z' (122) to 77,
            // which matches the 78 entries in each weight table. Digits, upper- and lowercase
            // letters and '_' all fall inside that span. A character below '-', such as a space
            // (32 - 45 = -13), or above 'z', such as '{' (123 - 45 = 78), indexes outside the
            // tables and throws ArrayIndexOutOfBoundsException.
            int pos = str.charAt(i) - 45;
            // Each weight lies between 0 and 493, so a and b never go negative. The int sums
            // overflow only for strings of several million characters.
            a += hashWeightsA[pos];
            b += hashWeightsB[pos];
        }
        // Each sum is folded by % 494 to a slot index from 0 to 493, and the two slot values found
        // there are added and reduced modulo 236, the attribute count. Slots can hold -1, and
        // Java's % keeps the sign of the dividend, so the result can be negative: two -1 slots
        // give -2, and a -1 slot next to a 0 slot gives -1. Nothing here compares the result with
        // attNames, so a name not in that array may return a negative number or the constant of a
        // different attribute.
        return (hashSlots[a % 494] + hashSlots[b % 494]) % 236;
    }

    /**
     * Slot table shared by both sums: the entries chosen by a % 494 and b % 494 are added
     * together, so each entry only has meaning alongside another. The result depends on this table
     * and both weight tables jointly, so editing one of the three alone changes which constant a
     * name maps to, and an entry can affect any name that reaches it through either sum.
     */
    private static final int[] hashSlots=new int[] {-1,-1,82,-1,53,87,40,70,0,171,-1,226,-1,-1,133,-1,0,-1,16,0,185,102,-1,216,-1,-1,217,74,173,-1,-1,-1,-1,-1,-1,84,-1,20,0,135,86,220,138,204,42,-1,72,163,-1,-1,-1,32,0,58,-1,234,-1,205,35,218,-1,-1,29,65,213,0,-1,-1,0,47,-1,1,87,25,-1,-1,-1,109,-1,220,189,0,174,22,-1,1,179,-1,-1,-1,44,26,-1,192,-1,179,43,-1,66,0,33,57,167,-1,60,7,51,0,0,-1,30,-1,184,-1,-1,-1,153,51,0,166,-1,0,-1,103,-1,0,-1,227,195,-1,59,-1,-1,93,-1,81,-1,231,13,-1,0,122,64,201,187,0,16,0,-1,151,0,120,-1,-1,129,156,0,-1,-1,207,-1,144,85,-1,148,4,-1,0,-1,72,34,0,196,0,-1,143,-1,133,-1,0,14,202,20,0,111,-1,137,126,-1,0,183,0,148,138,193,0,225,-1,0,-1,-1,0,-1,-1,206,-1,107,-1,33,-1,24,78,124,182,119,-1,137,161,128,-1,-1,188,129,-1,217,0,130,0,34,68,-1,161,81,155,-1,112,-1,0,211,179,50,13,0,-1,200,79,0,114,-1,-1,-1,-1,9,67,0,89,0,-1,140,126,0,50,-1,211,179,-1,213,-1,-1,-1,-1,108,-1,93,220,140,0,216,62,-1,-1,85,11,105,224,225,0,120,210,-1,0,0,-1,64,0,-1,165,113,-1,-1,-1,208,-1,191,0,10,0,-1,194,189,-1,0,-1,124,216,0,147,67,-1,147,167,0,37,-1,109,-1,-1,0,-1,0,-1,-1,117,-1,-1,-1,74,71,-1,0,180,-1,132,208,111,-1,0,0,0,161,227,118,0,152,0,98,-1,0,-1,0,0,-1,-1,0,-1,-1,204,-1,6,3,-1,73,-1,-1,-1,0,-1,-1,27,232,-1,46,0,20,0,33,-1,205,80,-1,-1,-1,-1,23,132,211,3,-1,-1,0,45,-1,186,160,101,0,125,184,0,228,31,172,43,221,0,-1,-1,201,0,195,100,-1,0,-1,-1,128,0,142,-1,0,162,104,86,0,-1,142,125,0,91,5,72,-1,-1,99,-1,0,0,0,122,211,0,-1,-1,0,-1,174,-1,-1,-1,-1,-1,157,-1,-1,28,115,31,-1,0,-1,0,-1,4,139,0,0,203,-1,-1,0,0,0,15,0,212,169,93,190,150,-1,-1,-1,30,-1};
    /**
     * Weights for the first sum, indexed by character code minus 45. The 78 entries cover '-'
     * through 'z', and every one lies between 0 and 493, so a stays non-negative and a % 494 is
     * always a valid slot index.
     */
    private static final int[] hashWeightsA=new int[] {93,366,207,439,478,178,155,355,390,416,26,316,2,227,85,455,73,32,136,357,316,34,232,18,489,28,431,204,263,156,332,356,82,99,355,120,277,70,35,174,487,61,490,49,343,135,10,416,167,201,333,43,235,72,115,284,154,52,488,471,262,380,333,344,479,248,464,263,318,6,491,365,67,47,415,464,182,479};
    /**
     * Weights for the second sum, indexed the same way as hashWeightsA but with different values,
     * so two names with equal a sums can still differ in b. The entries range from 12 to 492,
     * which keeps b non-negative and b % 494 within the slot table.
     */
    private static final int[] hashWeightsB=new int[] {469,105,402,315,128,145,46,352,364,232,174,81,39,39,374,405,56,486,46,261,300,238,185,381,443,371,124,16,391,130,228,420,289,136,241,418,336,341,330,260,79,64,342,118,157,222,83,213,269,184,474,129,422,219,16,425,151,140,442,48,324,176,28,120,367,323,98,209,171,428,469,250,492,317,423,210,100,12};

}
