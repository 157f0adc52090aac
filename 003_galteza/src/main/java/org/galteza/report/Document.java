/*
 * Builds the root of the report tree and owns the output PDF together with the caches for fonts,
 * imported PDFs, images, sounds, colour spaces and element ids that every other node reaches
 * through it. Nodes report problems through the warning and error methods, which wrap the message
 * in a SAXParseException carrying the current locator, so setErrorHandler has to run before any of
 * them is used. Loaders keep their first successful result, warn on failure and return null, so a
 * bad resource degrades the output instead of aborting the parse. Drawing adds the onload open
 * action to the PDF before passing on to the children.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf.CMYKColorSpace;
import org.galteza.pdf.PDF;
import org.galteza.pdf.PDFFont;
import org.galteza.pdf.PDFImage;
import org.galteza.pdf.PDFImageSet;
import org.galteza.pdf.PDFPage;
import org.galteza.pdf.PDFReader;
import org.galteza.pdf.PDFSound;
import org.galteza.pdf.StandardCJKFont;
import org.galteza.pdf.StandardFont;
import org.galteza.pdf.TrueTypeFont;
import org.galteza.pdf.Type1Font;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The root node of the document tree, holding the PDF and the shared resources.
 */
class Document extends Node {

    private final PDF pdf;
    /**
     * fontCache maps a lower-cased family name to a four-slot array indexed by style; imageSets
     * and pdfCache are keyed by the URL with its fragment stripped, so every page of one file
     * shares a single parsed copy.
     */
    private Map fontCache, nodesById, imageSets, pdfCache, colorSpaces;
    /**
     * Keyed by the full URL object, fragment included, unlike the image and PDF caches.
     */
    private Map soundCache;
    private PDFImage dummyImage;
    private Body body;
    /**
     * Used only for linked stylesheets in addLinkedResource, so it must be assigned before a
     * stylesheet link is processed.
     */
    StyleSheet styleParser;
    boolean strictMode;
    String pageLayout;
    private ErrorHandler errorHandler;
    private MetaHandler metaHandler;
    private Locator locator;
    private URL baseURL;

    public Document(Map atts) throws SAXException {
        super(atts);
        nodesById = new HashMap();
        fontCache = new HashMap();
        pdf = new PDF();
        imageSets = new HashMap();
        soundCache = new HashMap();
        colorSpaces = new HashMap();
        // sRGB and DeviceRGB both map to the sRGB space that AWT colour constants carry.
        colorSpaces.put("sRGB", Color.red.getColorSpace());
        colorSpaces.put("DeviceRGB", Color.red.getColorSpace());
        colorSpaces.put("DeviceCMYK", CMYKColorSpace.getInstance());
        // Throwable is caught so that a platform unable to supply the gray space still gets an
        // entry, falling back to sRGB.
        try {
            colorSpaces.put("DeviceGray", ColorSpace.getInstance(ColorSpace.CS_GRAY));
        } catch(Throwable e) {
            colorSpaces.put("DeviceGray", Color.red.getColorSpace());
        }
        pdfCache = new HashMap();
        pageLayout = "SinglePage";
        strictMode = false;
    }

    /**
     * Warnings go to the handler's warning method and the error variants to fatalError; all depend
     * on errorHandler and locator from setErrorHandler.
     */
    public final void warning(Exception e) throws SAXException {
        errorHandler.warning(new SAXParseException(null, locator, e));
    }
    
    public final void warning(String s) throws SAXException {
        errorHandler.warning(new SAXParseException(s, locator));
    }

    public final void warning(String s, Exception e) throws SAXException {
        errorHandler.warning(new SAXParseException(s, locator, e));
    }
    
    public final void error(String s) throws SAXException {
        errorHandler.fatalError(new SAXParseException(s, locator));
    }
    
    public final void error(String s, Exception e) throws SAXException {
        errorHandler.fatalError(new SAXParseException(s, locator, e));
    }
    
    public final void error(Exception e) throws SAXException {
        errorHandler.fatalError(new SAXParseException(null, locator, e));
    }

    /**
     * A null locator leaves baseURL as it was; a system id that is not a valid URL stops
     * processing with an InternalError rather than a SAX error.
     */
    public void setErrorHandler(ErrorHandler handler, MetaHandler metaHandler, Locator locator) {
        this.errorHandler = handler;
        this.metaHandler = metaHandler;
        this.locator = locator;
        if (locator != null) {
            try {
                baseURL = locator.getSystemId()==null ? null : new URL(locator.getSystemId());
            } catch(Exception e) {
                throw new InternalError("Unable to extract Base URL from \""+locator.getSystemId()+"\": "+e);
            }
        }
    }

    public MetaHandler getMetaHandler() {
        return metaHandler;
    }

    /**
     * Only head and body children are kept; anything else is dropped with a warning, and a Body
     * child is also remembered for getBody.
     */
    public void addKid(Node child) throws SAXException {
        if (!child.getTag().equals(ReportContentHandler.bodyTag) && !child.getTag().equals("head")) {
            document.warning("<"+ReportContentHandler.documentTag+"> kid <"+child.getTag()+"> not <head> or <"+ReportContentHandler.bodyTag+">: ignoring");
        } else {
            super.addKid(child);
            if (child instanceof Body) {
                body = (Body)child;
            }
        }
    }

    public final URL getBaseURL() {
        return baseURL;
    }

    public final PDF getPDF() {
        return pdf;
    }
    
    /**
     * Families that getFont can create without a linked resource; the generic CSS names are mapped
     * to the base fonts in createFont.
     */
    private static final String standardFontNames[] = {
        "helvetica", "times", "courier", "symbol", "zapfdingbats",
        "stsong", "msung", "mhei", "heiseimin", "heiseikakugo", "hygothic", "hysmyeongjo",
        "serif", "sans-serif", "monospace", "cursive", "fantasy"
    };
    /**
     * BOLD and ITALIC are bit flags, so the style index runs from 0 to 3 and bold-italic is 3.
     */
    private static final int BOLD = 1;
    private static final int ITALIC = 2;

    // Returns the font for a family name and style (0 normal, 1 bold, 2 italic, 3 bold-italic),
    // loading the standard fonts on first use.
    public PDFFont getFont(String name, int style) throws SAXException {
    
        // A standard family gets its empty style array the first time it is asked for; linked
        // fonts already have one from addLinkedResource, and names in neither place fall through
        // to the unknown-font warning.
        String rawname = name.toLowerCase();
        if (!fontCache.containsKey(rawname)) {
            for(int i=0;i<standardFontNames.length;i++) {
                if (standardFontNames[i].equals(rawname)) {
                    fontCache.put(rawname, new PDFFont[4]);
                }
            }
        }
        
        PDFFont[] families = (PDFFont[])fontCache.get(rawname);
        if (families==null) {
            warning("Unknown Font: \""+rawname+"\"");
            return null;
        }
        
        // Only standard families are created lazily here; an empty slot in a linked family stays
        // empty and leads to the subtype warning below.
        if (families[style] == null) {
            for(int i=0;i<standardFontNames.length;i++) {
                if (standardFontNames[i].equals(rawname)) {
                    if (debug) debugLog("LOADFONT");
                    families[style] = createFont(rawname, style);
                    if (debug) debugLog("DONEFONT");
                }
            }
        }

        if (families[style] == null) {
            warning("Unknown Font subtype: \""+rawname+"\""+(style==ITALIC?" Italic":style==BOLD?" Bold":style==(BOLD|ITALIC)?" Bold-Italic":"Normal"));
            return null;
        }
        
        return families[style];
    }

    private PDFFont createFont(String rawname, int style) {
    
        // Generic names collapse onto a base family first, so "serif" and "times" in the same
        // style build equal fonts but are cached under separate keys.
        if (rawname.equals("sans-serif")) rawname = "helvetica";
        if (rawname.equals("serif")) rawname = "times";
        if (rawname.equals("monospace") || rawname.equals("cursive") || rawname.equals("fantasy")) rawname = "courier";

        // Each family and style pair maps to a fixed StandardFont index; symbol and zapfdingbats
        // ignore the style, so all four of their slots get the same kind of font.
        if (rawname.equals("helvetica") && style==0) return new StandardFont(7);
        if (rawname.equals("helvetica") && style==ITALIC) return new StandardFont(6);
        if (rawname.equals("helvetica") && style==BOLD) return new StandardFont(4);
        if (rawname.equals("helvetica") && style==(BOLD|ITALIC)) return new StandardFont(5);
        if (rawname.equals("times") && style==0) return new StandardFont(12);
        if (rawname.equals("times") && style==ITALIC) return new StandardFont(11);
        if (rawname.equals("times") && style==BOLD) return new StandardFont(9);
        if (rawname.equals("times") && style==(BOLD|ITALIC)) return new StandardFont(10);
        if (rawname.equals("courier") && style==0) return new StandardFont(3);
        if (rawname.equals("courier") && style==ITALIC) return new StandardFont(2);
        if (rawname.equals("courier") && style==BOLD) return new StandardFont(0);
        if (rawname.equals("courier") && style==(BOLD|ITALIC)) return new StandardFont(1);
        if (rawname.equals("zapfdingbats")) return new StandardFont(13);
        if (rawname.equals("symbol")) return new StandardFont(8);

        // CJK families pass the style through to the font object instead of choosing a distinct
        // font per style.
        if (rawname.equals("stsong")) return new StandardCJKFont(0, style);
        if (rawname.equals("msung")) return new StandardCJKFont(1, style);
        if (rawname.equals("mhei")) return new StandardCJKFont(2, style);
        if (rawname.equals("heiseimin")) return new StandardCJKFont(3, style);
        if (rawname.equals("heiseikakugo")) return new StandardCJKFont(4, style);
        if (rawname.equals("hygothic")) return new StandardCJKFont(5, style);
        if (rawname.equals("hysmyeongjo")) return new StandardCJKFont(6, style);
        
        return null;
    }
    
    /**
     * Handles a linked resource; type and src are required, and their absence is raised as an
     * exception so it lands in the general catch and becomes a warning.
     */
    public void addLinkedResource(Map atts) throws SAXException {
        String type = (String)atts.get("type");
        String subtype = (String)atts.get("subtype");
        URL url = toURL((String)atts.get("src"));
        try {
            if (type == null) throw new NullPointerException("\"type\" attribute is null");
            if (url == null) throw new NullPointerException("\"src\" attribute is null");
            if ("font".equalsIgnoreCase(type) && "truetype".equalsIgnoreCase(subtype)) {
                String name = (String)atts.get("name");
                if (name==null) warning("No name for font");
                PDFFont[] fontset = new PDFFont[4];
                fontset[3] = fontset[2] = null;
                fontset[1] = fontset[0] = null;
                // The family is cached before any file is read, so if a later style fails to load
                // the styles already built stay usable and getFont warns only for the missing
                // ones.
                fontCache.put(name.toLowerCase(), fontset);
                // subset and embed default to true; an explicit value counts as true if it equals
                // "true" ignoring case or starts with 'y', so "yes" gives true and "no" gives
                // false.
                boolean subset = atts.containsKey("subset") ? ("true".equalsIgnoreCase((String)atts.get("subset")) || ((String)atts.get("subset")).toLowerCase().charAt(0)=='y') : true;
                boolean embed = atts.containsKey("embed") ? ("true".equalsIgnoreCase((String)atts.get("embed")) || ((String)atts.get("embed")).toLowerCase().charAt(0)=='y') : true;
                // The plain file fills slot 0, and each optional src-italic, src-bold or
                // src-bolditalic fills the slot of that style.
                fontset[0] = new TrueTypeFont(url.openStream(), embed, subset);
                if (atts.get("src-italic")!=null) { 
                    url = toURL((String)atts.get("src-italic"));
                    fontset[ITALIC] = new TrueTypeFont(url.openStream(), embed, subset);
                }
                if (atts.get("src-bold")!=null) { 
                    url = toURL((String)atts.get("src-bold"));
                    fontset[BOLD] = new TrueTypeFont(url.openStream(), embed, subset);
                }
                if (atts.get("src-bolditalic")!=null) { 
                    url = toURL((String)atts.get("src-bolditalic"));
                    fontset[BOLD|ITALIC] = new TrueTypeFont(url.openStream(), embed, subset);
                }
            } else if ("font".equalsIgnoreCase(type) && "type1".equalsIgnoreCase(subtype)) {
                String name = (String)atts.get("name");
                if (name==null) warning("No name for font");
                PDFFont[] fontset = new PDFFont[4];
                fontset[3] = fontset[2] = null;
                fontset[1] = fontset[0] = null;
                // Same layout as the TrueType branch, except each style can pair its src stream
                // with an optional pfbsrc stream of the matching suffix.
                fontCache.put(name.toLowerCase(), fontset);
                URL pfb = null;
                url = toURL((String)atts.get("src"));
                if (atts.containsKey("pfbsrc"))
                    pfb = toURL((String)atts.get("pfbsrc"));
                fontset[0] = new Type1Font(url.openStream(), pfb==null ? null:pfb.openStream());
                if (atts.get("src-italic")!=null) { 
                    url = toURL((String)atts.get("src-italic"));
                    pfb = null;
                    if (atts.containsKey("pfbsrc-italic"))
                        pfb = toURL((String)atts.get("pfbsrc-italic"));
                    fontset[ITALIC] = new Type1Font(url.openStream(), pfb==null ? null:pfb.openStream());
                }
                if (atts.get("src-bold")!=null) { 
                    url = toURL((String)atts.get("src-bold"));
                    pfb = null;
                    if (atts.containsKey("pfbsrc-bold"))
                        pfb = toURL((String)atts.get("pfbsrc-bold"));
                    fontset[BOLD] = new Type1Font(url.openStream(), pfb==null ? null:pfb.openStream());
                }
                if (atts.get("src-bolditalic")!=null) { 
                    url = toURL((String)atts.get("src-bolditalic"));
                    pfb = null;
                    if (atts.containsKey("pfbsrc-bolditalic"))
                        pfb = toURL((String)atts.get("pfbsrc-bolditalic"));
                    fontset[BOLD|ITALIC] = new Type1Font(url.openStream(), pfb==null ? null:pfb.openStream());
                }
            } else if ("font".equalsIgnoreCase(type)) {
                warning("Unknown linked font subtype \""+subtype+"\"");
            } else if ("stylesheet".equalsIgnoreCase(type)) {
                styleParser.parse(url);
            }
        } catch(SAXException e) {
            warning(e);
        } catch(Exception e) {
            warning("Can't load resource from \""+url+"\"",e);
        }
    }
    
    /**
     * A numeric fragment overrides pagenum, with 0 treated as 1; a non-numeric one is warned about
     * and the passed pagenum is kept.
     */
    public PDFPage getPDFResource(URL url, int pagenum) throws SAXException {
        String ref = url.getRef();
        String rawurl = url.toString();
        if (ref!=null) {
            rawurl = rawurl.substring(0, rawurl.lastIndexOf('#'));
            try { pagenum = Integer.parseInt(ref); if (pagenum==0) pagenum=1; } catch(NumberFormatException e) {
                warning("Can't load page '"+ref+"' from "+rawurl);
            }
        }
        // A failed load leaves no cache entry, so the same URL is tried again on the next request
        // and null is returned each time.
        if (!pdfCache.containsKey(rawurl)) {
            try {
                PDFReader reader = new PDFReader(url.openStream());
                PDF pdf = new PDF(reader);
                pdfCache.put(rawurl, pdf);
            } catch(Exception e) {
                warning("Can't load PDF from \""+url+"\"", e);
            }
        }
        PDF pdf = (PDF)pdfCache.get(rawurl);
        if (pdf==null) return null;
        // The page number wraps around the page count, so "#5" on a three-page PDF gives index
        // (5-1) % 3 = 1, the second page.
        return pdf.getPage((pagenum-1) % pdf.getNumberOfPages());
    }

    /**
     * Names not seeded in the constructor are treated as URLs of ICC profiles; a profile is read
     * once and then reused, while a failure warns, caches nothing and returns null.
     */
    public ColorSpace getColorSpaceResource(String name) throws SAXException {
        if (!colorSpaces.containsKey(name)) {
            try {
                InputStream in = toURL(name).openStream();
                try {
                    ColorSpace cs = new ICC_ColorSpace(ICC_Profile.getInstance(in));
                    colorSpaces.put(name, cs);
                } finally {
                    in.close();
                }
            } catch(Exception e) {
                warning(e);
            }
        }
        return (ColorSpace)colorSpaces.get(name);
    }

    /**
     * The fragment picks the image within a multi-image file, starting from 1 and defaulting to 1,
     * so "#3" asks the set for index 2.
     */
    public PDFImage getImageResource(URL url) throws SAXException {
        PDFImage ret = null;
        String ref = url.getRef();
        String rawurl = url.toString();
        int pagenum = 1;
        if (ref != null) {
            rawurl = rawurl.substring(0, rawurl.lastIndexOf('#'));
            try { pagenum = Integer.parseInt(ref); if (pagenum==0) pagenum=1; } catch(NumberFormatException e) {
                warning("Can't load page '"+ref+"' from "+rawurl);
            }
        }
        if (!imageSets.containsKey(rawurl)) {
            try {
                PDFImageSet set = new PDFImageSet(url.openStream());
                imageSets.put(rawurl, set);
            } catch(Exception e) {
                warning("Can't load image from \""+url+"\"", e);
            }
        }
        // If the set could not be loaded, this lookup fails as well and is reported as a second
        // warning, leaving the result null.
        try {
            ret = ((PDFImageSet)imageSets.get(rawurl)).getImage(pagenum-1);
        } catch(Exception e) {
            warning("Can't load image #"+pagenum+" from \""+url+"\"", e);
        }
        return ret;
    }
    
    /**
     * Loaded once from the classpath through the context class loader; failure to build it is an
     * InternalError.
     */
    public PDFImage getDummyImage() {
        if (dummyImage==null) {
            try {
                dummyImage = new PDFImage(Thread.currentThread().getContextClassLoader().getResourceAsStream("org/galteza/report/resources/noimage.png"));
            } catch(Exception e) {
                throw new InternalError("noimage.png: "+e);
            }
        }
        return dummyImage;
    }
    
    public PDFSound getSoundResource(URL url) throws SAXException {
        if (!soundCache.containsKey(url)) {
            try {
                InputStream in = url.openStream();
                try {
                    PDFSound sound = new PDFSound(in);
                    soundCache.put(url, sound);
                } finally {
                    in.close();
                }
            } catch(Exception e) {
                warning("Can't load sound from \""+url+"\"", e);
            }
        }
        return (PDFSound)soundCache.get(url);
    }
    
    /**
     * A later node registered under the same id replaces the earlier one.
     */
    public void registerID(String id, Node node) {
        nodesById.put(id, node);
    }
    
    public Node getNodeByID(String id) {
        return (Node)nodesById.get(id);
    }

    public void draw() throws SAXException {
        if (debug) debugLog("------------ DOCUMENT.DRAW -------------");
        super.draw();
    }

    public void postdraw() throws SAXException {
        if (debug) debugLog("------------ DOCUMENT.POSTDRAW -------------");
        // The onload attribute becomes the PDF's open action before the children's postdraw runs.
        getPDF().setOpenAction(ActionParser.parse(getStringAttribute(Atts.ONLOAD), this));
        super.postdraw();
    }
    
    public Body getBody() {
        return body;
    }
    
    public void setXMP(String s) {
        pdf.setMetaData(s);
    }
}
