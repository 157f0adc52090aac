/*
 * Holds the per-document state for turning a parsed report tree into a PDF: the output PDF object,
 * caches of fonts, images, sounds, imported PDF files, colour spaces and nodes by id, and loose
 * settings stored by setAttribute2. Node code calls the resource getters while it builds the tree.
 * Each getter loads its resource on the first request, caches it under a URL-derived key and
 * reports load failures as warnings instead of throwing. Warnings and errors go to the SAX
 * ErrorHandler given to setErrorHandler, which also fixes the base URL, so it must be called
 * before any report. After drawing, postdraw sets the open action and then applies encryption from
 * the stored settings.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.OpenTypeFont;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFImageSet;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PDFSound;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.StandardFont;
import org.galteza.pdf2.Type1Font;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Internal class that keeps track of state during the processing of the main
 * document.
 */
final class Document extends Node {
	/**
	 * Output document, created once in the constructor and returned by getPDF; setXMP,
	 * addJavascript and applyEncryption all write into it.
	 */
	private final PDF pdf;
	/**
	 * Lower-cased family name to a four-slot font array indexed by style 0 to 3; filled lazily by
	 * getFont or all at once by addLinkedResource.
	 */
	private Map fontsByName;
	/**
	 * Id to node map filled by registerID; a later registration under the same id replaces the
	 * earlier node.
	 */
	private Map nodesById;
	/**
	 * Image sets keyed by the URL string without its fragment, so every page of one file shares
	 * one loaded set.
	 */
	private Map imageSets;
	/**
	 * Sounds keyed by the URL object itself, fragment included, unlike the image and PDF caches.
	 */
	private Map sounds;
	/**
	 * Stays null until the first getColorSpaceResource call, which fills in the built-in entries.
	 */
	private Map colorSpaces;
	/**
	 * Imported PDF files keyed by the URL string without its fragment.
	 */
	private Map pdfResources;
	/**
	 * Free-form string settings; applyEncryption reads its password and permission inputs from
	 * here.
	 */
	private Map attributes2;
	/**
	 * Static, so the placeholder image is loaded once and shared by every Document instance.
	 */
	private static PDFImage dummyImage;
	/**
	 * Last Body node accepted by addKid, or null if none has been added.
	 */
	private Body body;
	CSS css;
	String defaultFontName;
	String defaultCharset;
	/**
	 * Until setErrorHandler runs this is null, and every warning or error ends in the stderr
	 * fallback and an Error.
	 */
	private ErrorHandler errorHandler;
	private MetaHandler metaHandler;
	private Locator locator;
	private java.net.URL baseURL;
	int count=0;

	public Document(Map atts) throws SAXException {
		super(atts);
		pdf = new PDF();
		fontsByName = new HashMap();
		nodesById = new HashMap();
		imageSets = new HashMap();
		pdfResources = new HashMap();
		sounds = new HashMap();
		attributes2 = new HashMap();
		// Default font name and charset come from the static string table, which is filled before
		// any constructor can run.
		defaultFontName = strings[99];
		defaultCharset = strings[98];
	}

	/**
	 * A null value removes the key, so getAttribute2 returns null for a key never set and for a
	 * cleared key alike.
	 */
	void setAttribute2(String x, String y) {
		if (y!=null) {
			attributes2.put(x, y);
		} else {
			attributes2.remove(x);
		}
	}

	String getAttribute2(String x) {
		return (String)attributes2.get(x);
	}

	/**
	 * The locator's system id becomes the base URL; a null or empty id leaves it null, and a
	 * malformed one is turned into an Error because no handler can take a report yet.
	 */
	public void setErrorHandler(ErrorHandler handler, MetaHandler metaHandler, Locator locator) {
		this.errorHandler = handler;
		this.metaHandler = metaHandler;
		this.locator = locator;
		if (locator!=null) {
			try {
				setBaseURL(locator.getSystemId());
			} catch (java.net.MalformedURLException e) {
				throw new Error(strings[102]+locator.getSystemId()+strings[101]+e);
			}
		}
	}

	/**
	 * Delegates to the two-argument form with a null message, so only the cause is reported.
	 */
	public final void warning(Exception e) throws SAXException {
		warning(null, e);
	}

	public final void warning(String msg) throws SAXException {
		try {
			errorHandler.warning(new SAXParseException(msg, locator));
		} catch (SAXException e2) {
			throw e2;
		} catch (Exception e) {
			try {
				errorHandler.warning(new SAXParseException(msg, "", baseURL.toString(), 0, 0));
			} catch (SAXException e2) {
				throw e2;
			} catch (Exception e3) {
				System.err.println(strings[100]+msg+strings[20]);
				e3.printStackTrace();
				throw new Error();
			}
		}
	}

	/**
	 * Same fallback chain as warning(String), but the cause is attached to each parse exception,
	 * and the last resort prints both the cause's and the failure's stack traces.
	 */
	public final void warning(String msg, Exception e) throws SAXException {
		try {
			errorHandler.warning(new SAXParseException(msg, locator, e));
		} catch (SAXException e2) {
			throw e2;
		} catch (Exception e2) {
			try {
				errorHandler.warning(new SAXParseException(msg, "", baseURL.toString(), 0, 0, e));
			} catch (SAXException e3) {
				throw e3;
			} catch (Exception e3) {
				System.err.println(strings[64] + ((msg!=null)?(""+ msg +strings[12]):"") + strings[11]);
				e.printStackTrace();
				System.err.println(strings[13]);
				e3.printStackTrace();
				throw new Error();
			}
		}
	}

	public final void error(Exception e) throws SAXException {
		error(null, e);
	}

	/**
	 * Mirrors warning(String) but reports through fatalError, so a handler that throws there
	 * aborts the parse.
	 */
	public final void error(String msg) throws SAXException {
		try {
			errorHandler.fatalError(new SAXParseException(msg, locator));
		} catch (SAXException e2) {
			throw e2;
		} catch (Exception e) {
			try {
				errorHandler.fatalError(new SAXParseException(msg, "", baseURL.toString(), 0, 0));
			} catch (org.xml.sax.SAXException e2) {
				throw e2;
			} catch (Exception e3) {
				System.err.println(strings[21]+msg+strings[20]);
				e3.printStackTrace();
				throw new Error();
			}
		}
	}

	/**
	 * Mirrors warning(String, Exception) with fatalError; msg may be null, in which case the
	 * stderr text omits it.
	 */
	public final void error(String msg, Exception e) throws SAXException {
		try {
			errorHandler.fatalError(new SAXParseException(msg, locator, e));
		} catch (SAXException e2) {
			throw e2;
		} catch (Exception e2) {
			try {
				errorHandler.fatalError(new SAXParseException(msg, "", baseURL.toString(), 0, 0, e));
			} catch (SAXException e3) {
				throw e3;
			} catch (Exception e3) {
				System.err.println(strings[14] + ((msg!=null)?(""+ msg +strings[12]):"") + strings[11]);
				e.printStackTrace();
				System.err.println(strings[13]);
				e3.printStackTrace();
				throw new Error();
			}
		}
	}

	public MetaHandler getMetaHandler() {
		return metaHandler;
	}

	/**
	 * Only two root child tags are kept; anything else is warned about and dropped without being
	 * added. Of the accepted kids, only a Body instance updates the body field, and a later one
	 * replaces an earlier one.
	 */
	public void addKid(Node node) throws SAXException {
		if (node.getTag().equals(ParserHandler.alternateTag) || node.getTag().equals(strings[96])) {
			super.addKid(node);
			if (node instanceof Body) body=(Body)node;
		} else {
			document.warning(""+ParserHandler.rootTag+strings[97]+node.getTag()+strings[94]+ParserHandler.alternateTag+strings[95]);
		}
	}

	public void setBaseURL(String baseURL) throws java.net.MalformedURLException {
		// Null or empty clears the base URL instead of throwing, so relative resource URLs have
		// nothing to resolve against afterwards.
		this.baseURL = (baseURL==null || baseURL.equals("")) ? null : new java.net.URL(baseURL);
	}

	public java.net.URL getBaseURL() {
		return baseURL;
	}

	public final PDF getPDF() {
		return pdf;
	}

	/**
	 * The name is lower-cased, and style must be 0 to 3 because it indexes a four-slot array; any
	 * other value throws ArrayIndexOutOfBoundsException. A family in neither fontNames nor the
	 * linked fonts returns null without a warning. A known family whose slot cannot be filled
	 * returns null with a warning naming the style. Because a failed slot stays null, the same
	 * warning repeats on every call.
	 */
	public PDFFont getFont(String name, int style) throws SAXException {
		name = name.toLowerCase();
		// Only built-in names get a slot array here; linked fonts already have one from
		// addLinkedResource.
		if (!fontsByName.containsKey(name)) {
			for (int i=0; i<fontNames.length; i++) {
				if (fontNames[i].equals(name)) {
					PDFFont fonts[] = new PDFFont[4];
					fontsByName.put(name, fonts);
					// Don't bother with real font for now
				}
			}
		}
		PDFFont fonts[] = (PDFFont[])fontsByName.get(name);
		if (fonts==null) {
			return null;
		} else if (fonts[style]==null) {
			// The lazy path runs only for built-in names, so a linked family missing a style file
			// ends in the warning below.
			for (int i=0; i<fontNames.length; i++) {
				if (fontNames[i].equals(name)) {
					if (debug) debugLog(strings[7]);
					fonts[style] = createFont(name, style);
					if (debug) debugLog(strings[6]);
				}
			}
		}
		if (fonts[style]==null) {
			warning(strings[9] + name + "" + (style==2 ? strings[3] : style==1 ? strings[4] : style==3 ? strings[5] : strings[8]));
			return null;
		} else {
			return fonts[style];
		}
	}

	/**
	 * The first three checks rewrite alias names to a canonical name. The name and style then
	 * select a font, so one alias and its target share the same fonts. For the two names checked
	 * next, style is ignored, the CJK names pass style through, and an unmatched name or style
	 * gives null.
	 */
	private PDFFont createFont(String name, int style) {
		if (name.equals(strings[24])) name=strings[34];
		if (name.equals(strings[25])) name=strings[38];
		if (name.equals(strings[26]) || name.equals(strings[30])|| name.equals(strings[28])) name=strings[35];
		if (name.equals(strings[34]) && style==0) return new StandardFont(4);
		if (name.equals(strings[34]) && style==2) return new StandardFont(6);
		if (name.equals(strings[34]) && style==1) return new StandardFont(5);
		if (name.equals(strings[34]) && style==3) return new StandardFont(7);
		if (name.equals(strings[38]) && style==0) return new StandardFont(0);
		if (name.equals(strings[38]) && style==2) return new StandardFont(2);
		if (name.equals(strings[38]) && style==1) return new StandardFont(1);
		if (name.equals(strings[38]) && style==3) return new StandardFont(3);
		if (name.equals(strings[35]) && style==0) return new StandardFont(8);
		if (name.equals(strings[35]) && style==2) return new StandardFont(10);
		if (name.equals(strings[35]) && style==1) return new StandardFont(9);
		if (name.equals(strings[35]) && style==3) return new StandardFont(11);
		if (name.equals(strings[29])) return new StandardFont(13);
		if (name.equals(strings[37])) return new StandardFont(12);
		if (name.equals(strings[36])) return new StandardCJKFont(0, style);
		if (name.equals(strings[22])) return new StandardCJKFont(1, style);
		if (name.equals(strings[32])) return new StandardCJKFont(2, style);
		if (name.equals(strings[27])) return new StandardCJKFont(3, style);
		if (name.equals(strings[33])) return new StandardCJKFont(4, style);
		if (name.equals(strings[31])) return new StandardCJKFont(5, style);
		if (name.equals(strings[23])) return new StandardCJKFont(6, style);
		return null;
	}

	/**
	 * Needs a type and an href. Both the missing-value exceptions and any I/O or parse failure are
	 * caught below and reported as warnings with the URL, so a bad link never stops the parse.
	 * Types other than the font and stylesheet types are ignored without a report.
	 */
	public void addLinkedResource(Map atts) throws SAXException {
		String type = (String)atts.get(strings[49]);
		String subtype = (String)atts.get(strings[46]);
		java.net.URL url = toURL((String)atts.get(strings[44]));
		try {
			if (type==null) throw new NullPointerException(strings[54]);
			if (url==null) throw new NullPointerException(strings[53]);
			// Two subtypes share this branch and differ only in the mode passed to OpenTypeFont.
			if (strings[43].equalsIgnoreCase(type) && (strings[52].equalsIgnoreCase(subtype) || strings[62].equalsIgnoreCase(subtype))) {
				String fontfamily = (String)atts.get(strings[51]);
				if (fontfamily==null) warning(strings[45]);
				PDFFont fonts[] = new PDFFont[4];
				// Registering replaces any existing array for the family, including one getFont
				// already filled with built-in fonts.
				fontsByName.put(fontfamily.toLowerCase(), fonts);
				// Subset and embed default to true when the attribute is absent. Otherwise a value
				// is true if it equals the string at index 59 ignoring case or starts with y or Y.
				// An empty value makes charAt(0) throw, and the catch below turns that into a
				// warning.
				boolean subset  = atts.containsKey(strings[39])   ? strings[59].equalsIgnoreCase((String)atts.get(strings[39])) || ((String)atts.get(strings[39])).toLowerCase().charAt(0)=='y' : true;
				boolean embed   = atts.containsKey(strings[41])   ? strings[59].equalsIgnoreCase((String)atts.get(strings[41])) || ((String)atts.get(strings[41])).toLowerCase().charAt(0)=='y' : true;
				// Mode 2 is chosen only when that attribute is present with an empty value; absent
				// or any other value gives 1.
				int mode = "".equals(atts.get(strings[63]))?2:1;
				// Slot 0 comes from the main href. Slots 2, 1 and 3 are filled only when their own
				// URL attributes are present, and empty slots later fall to getFont's warning.
				fonts[0] = new OpenTypeFont(url.openStream(), mode);
				if (atts.get(strings[42])!=null) {
					url = toURL((String)atts.get(strings[42]));
					fonts[2] = new OpenTypeFont(url.openStream(), mode);
				}
				if (atts.get(strings[58])!=null) {
					url = toURL((String)atts.get(strings[58]));
					fonts[1] = new OpenTypeFont(url.openStream(), mode);
				}
				if (atts.get(strings[40])!=null) {
					url = toURL((String)atts.get(strings[40]));
					fonts[3] = new OpenTypeFont(url.openStream(), mode);
				}
				// Embed and subset are applied to every loaded slot, not just the main one.
				for (int i=0; i<fonts.length; i++) {
					if (fonts[i]!=null) {
						((OpenTypeFont)fonts[i]).setEmbed(embed);
						((OpenTypeFont)fonts[i]).setSubset(subset);
					}
				}
			} else if (strings[43].equalsIgnoreCase(type) && strings[47].equalsIgnoreCase(subtype)) {
				String fontfamily = (String)atts.get(strings[51]);
				if (fontfamily==null) warning(strings[45]);
				PDFFont fonts[] = new PDFFont[4];
				fontsByName.put(fontfamily.toLowerCase(), fonts);
				// Each style has its own optional metrics attribute; metricsurl is reset before
				// each one so a style never reuses another's metrics.
				java.net.URL metricsurl = null;
				url = toURL((String)atts.get(strings[44]));
				if (atts.containsKey(strings[61])) {
					metricsurl = toURL((String)atts.get(strings[61]));
				}
				fonts[0] = new Type1Font(url.openStream(), (metricsurl==null) ? null : metricsurl.openStream()); 
				if (atts.get(strings[42])!=null) {
					url = toURL((String)atts.get(strings[42]));
					metricsurl = null;
					if (atts.containsKey(strings[56])) {
						metricsurl = toURL((String)atts.get(strings[56]));
					}
					fonts[2] = new Type1Font(url.openStream(), (metricsurl==null) ? null : metricsurl.openStream()); 
				}
				if (atts.get(strings[58])!=null) {
					url = toURL((String)atts.get(strings[58]));
					metricsurl = null;
					if (atts.containsKey(strings[55])) {
						metricsurl = toURL((String)atts.get(strings[55]));
					}
					fonts[1] = new Type1Font(url.openStream(), (metricsurl==null) ? null : metricsurl.openStream()); 
				}
				if (atts.get(strings[40])!=null) {
					url = toURL((String)atts.get(strings[40]));
					metricsurl = null;
					if (atts.containsKey(strings[60])) {
						metricsurl = toURL((String)atts.get(strings[60]));
					}
					fonts[3] = new Type1Font(url.openStream(), (metricsurl==null) ? null : metricsurl.openStream()); 
				}
			} else if (strings[43].equalsIgnoreCase(type)) {
				// A font type with an unrecognised subtype is reported rather than silently
				// skipped.
				warning(strings[50]+subtype+"");
			} else if (strings[48].equalsIgnoreCase(type)) {
				// The css field must already be set by the caller, otherwise merge throws and the
				// catch reports it as a warning.
				CSS newcss = new CSS();
				newcss.parse(url);
				css.merge(newcss);
			}
		} catch (SAXException e) {
			warning(e);
		} catch (Exception e) {
			warning(strings[57] + url + "", e);
		}
	}

	/**
	 * A numeric fragment overrides the page argument; for example file:a.pdf#3 gives key
	 * file:a.pdf and page 3. A non-numeric fragment is warned about and the argument is kept. A
	 * failed load is warned about and not cached, so the next call retries it.
	 */
	public PDFCanvas getPDFResource(java.net.URL url, int page) throws SAXException {
		String ref = url.getRef();
		String u = url.toString();
		if (ref!=null) {
			// Cutting one character before the fragment also drops the # separator.
			u = u.substring(0,u.lastIndexOf(ref)-1);
			try {
				page = Integer.parseInt(ref);
			} catch (NumberFormatException e) {
				warning(strings[67]+ref+strings[65]+u);
			}
		}
		if (!pdfResources.containsKey(u)) {
			try {
				PDFReader src = new PDFReader(url.openStream());
				PDF pdf = new PDF(src);
				pdfResources.put(u, pdf);
			} catch (Exception e) {
				warning(strings[66] + url + "", e);
			}
		}
		PDF pdf = (PDF)pdfResources.get(u);
		if (pdf==null) {
			return null;
		} else {
			// Pages are one-based here, with 0 treated like 1, and wrap around the page count: in
			// a 5-page file, page 7 gives index 6 % 5 = 1, the second page.
			return new PDFCanvas(pdf.getPage((page==0 ? 0 : page-1) % pdf.getNumberOfPages()));
		}
	}

	/**
	 * The key is either a built-in name or a URL to an ICC profile. A profile that fails to load
	 * is warned about and null is returned, and because the failure is not cached, the next call
	 * tries again.
	 */
	public ColorSpace getColorSpaceResource(String url) throws SAXException {
		if (colorSpaces==null) {
			colorSpaces = new HashMap();
			// Two built-in names map to the colour space of a standard Color constant, so both
			// resolve to the same sRGB space.
			colorSpaces.put(strings[17], Color.red.getColorSpace());
			colorSpaces.put(strings[18], Color.red.getColorSpace());
            colorSpaces.put(strings[16], CMYKColorSpace.getInstance());
            // The grey entry is optional: if the JVM cannot supply it, the key is simply absent
            // and is treated as a URL later.
            try { colorSpaces.put(strings[19], ColorSpace.getInstance(ColorSpace.CS_GRAY));
            } catch (Throwable t) {}
		}
		if (!colorSpaces.containsKey(url)) {
			try {
				java.io.InputStream in = toURL(url).openStream();
				try {
					ICC_ColorSpace colorspace = new ICC_ColorSpace(ICC_Profile.getInstance(in));
					colorSpaces.put(url, colorspace);
				} finally {
					// Closed in finally so the stream is released even when the profile fails to
					// parse.
					in.close();
				}
			} catch (Exception e) {
				warning(e);
			}
		}
		return (ColorSpace)colorSpaces.get(url);
	}

	/**
	 * Pages are one-based and default to 1, and a fragment of 0 is also read as page 1. When the
	 * set failed to load, the map lookup yields null, so the image fetch throws and a second
	 * warning follows; the result is then null.
	 */
	public PDFImage getImageResource(java.net.URL url) throws SAXException {
		String ref = url.getRef();
		String u = url.toString();
		int page = 1;
		if (ref!=null) {
			u = u.substring(0,u.lastIndexOf(ref)-1);
			try {
				page = Integer.parseInt(ref);
				if (page == 0) page = 1;
			} catch (NumberFormatException e) {
				warning(strings[67]+ref+strings[65]+u);
			}
		}
		if (!imageSets.containsKey(u)) {
			try {
				PDFImageSet imageset = new PDFImageSet(url.openStream());
				imageSets.put(u, imageset);
			} catch (Exception e) {
				warning(strings[106]+url+"", e);
			}
		}
		PDFImage im = null;
		try {
			im = ((PDFImageSet)imageSets.get(u)).getImage(page-1);
		} catch (Exception e) {
			warning(strings[104]+page+strings[105]+url+"", e);
		}
		return im;
	}

	/**
	 * Loaded from a resource in the jar on first use; failure is treated as a broken installation
	 * and throws InternalError instead of warning.
	 */
	public PDFImage getDummyImage() {
		if (dummyImage == null) {
			try {
				dummyImage = new PDFImage(ParserHandler.getResourceFromJar(strings[1]));
			} catch (Exception e) {
				throw new InternalError(strings[2]+e);
			}
		}
		return dummyImage;
	}

	/**
	 * Keyed by the full URL object, so two URLs that differ only in their fragment load separate
	 * sounds.
	 */
	public PDFSound getSoundResource(java.net.URL url) throws SAXException {
		if (!sounds.containsKey(url)) {
			try {
				PDFSound soundset = new PDFSound(url.openStream());
				sounds.put(url, soundset);
			} catch (Exception e) {
				warning(strings[10]+url+"", e);
			}
		}
		return (PDFSound)sounds.get(url);
	}

	public void registerID(String id, Node node) {
		// Null ids and the one excluded id are ignored, so getNodeByID returns null for them.
		if (id!=null && !id.equals(strings[15])) {
			nodesById.put(id, node);
		}
	}
	
	public Node getNodeByID(String id) {
		return (Node)nodesById.get(id);
	}

	public void draw() throws SAXException {
		if (debug) debugLog(strings[0]);
		super.draw();
	}

	/**
	 * Does nothing unless a user password, an owner password or a permission list is set; a mode
	 * alone never turns encryption on. A missing permission list or mode is treated as empty.
	 */
	private void applyEncryption() {
		String user  = document.getAttribute2(strings[88]);
		String mode  = document.getAttribute2(strings[76]);
		String owner = document.getAttribute2(strings[85]);
		String perms = document.getAttribute2(strings[69]);
		if (user!=null || owner!=null || perms!=null) {
			StandardEncryptionHandler encrypter = new StandardEncryptionHandler();
			if (user!=null) 
				encrypter.setUserPassword(user);
			if (owner!=null)
				encrypter.setOwnerPassword(owner);
			perms = perms==null ? "" : perms;
			mode = mode==null ? "" : mode;
			// A mode containing this token selects numeric print and copy levels plus modification
			// bits; any other mode uses four boolean permissions.
			if (mode.indexOf(strings[73])>=0) {
				// permissions are collected as a print level, a copy level and modification flag bits
				int prt=0, copy=0, mod=0;
				boolean meta=true;
				// Keys are lower-cased and interned so that == matches them, because decodeString
				// interns every entry in the string table.
				StringTokenizer tok = new StringTokenizer(perms, strings[77], false);
				while (tok.hasMoreTokens()) {
					String key = tok.nextToken().toLowerCase().intern();
					// Tokens are read left to right and the last absolute setting wins, but this
					// key only raises print from 0; for example, a token setting 2052 followed by
					// this one leaves 2052.
					if (key==strings[71] && prt==0) prt=4;
					if (key==strings[70]) prt=2052;
					if (key==strings[79] && copy==0) copy=512;
					if (key==strings[89]) copy=528;
					// These four keys OR bits into mod, so a token giving 0x400 followed by the
					// key at index 75 leaves 0x420; the keys further down instead assign mod
					// outright and discard earlier bits.
					if (key==strings[90]) mod|=0x400;
					if (key==strings[93]) mod|=0x100;
					if (key==strings[75]) mod|=0x20;
					if (key==strings[86]) mod|=8;
					if (key==strings[68])   prt=0;
					if (key==strings[74])   prt=4;
					if (key==strings[92])   prt=2052;
					if (key==strings[81])   copy=0;
					if (key==strings[82])   copy=512;
					if (key==strings[80])   copy=528;
					if (key==strings[83])   mod=0;
					if (key==strings[91])   mod=1024;
					if (key==strings[78])   mod=256;
					if (key==strings[87])   mod=288;
					if (key==strings[72])   mod=296;
					// Meta defaults to true and only this key clears it.
					if (key==strings[84])   meta=false;
				}
				encrypter.setAcrobat6Level(prt, copy, mod, meta);
			} else {
				// All four flags start false and are only granted by listed keys.
				boolean prt=false, mod=false, copy=false, anot=false;
				StringTokenizer tok = new StringTokenizer(perms, strings[77], false);
				while (tok.hasMoreTokens()) {
					String key = tok.nextToken().toLowerCase().intern();
					if (key==strings[71]) prt=true;
					if (key==strings[75]) mod=true;
					if (key==strings[86]) anot=true;
					if (key==strings[89]) copy=true;
					if (key==strings[74] || key==strings[92]) prt=true;
					if (key==strings[80]) copy=true;
					if (key==strings[72]) { anot=true; mod=true; }
					// This key grants modification but revokes annotation even if an earlier token
					// granted it.
					if (key==strings[87]) { anot=false; mod=true; }
				}
				encrypter.setAcrobat3Level(prt, mod, copy, anot);
			}
			getPDF().setEncryptionHandler(encrypter);
		}
	}
		
	/**
	 * The open action is set and the superclass's postdraw runs first; encryption is attached
	 * last.
	 */
	public void postdraw() throws SAXException {
		if (debug) debugLog(strings[103]);
		PDF pdf = getPDF();
		pdf.setAction(Event.OPEN, Action.parse( getStringAttribute(Atts.ONLOAD), this));
		super.postdraw();
		applyEncryption();
	}

	public Body getBody() {
		return body;
	}

	public void setXMP(String xmp) {
		pdf.setMetaData(xmp);
	}

	public void addJavascript(String script) {
		String orig = pdf.getJavaScript();
		// The first script is stored as is; each later one is appended after a newline, so scripts
		// accumulate in call order.
		orig = (orig==null) ? script : (orig+"\n" + script);
		pdf.setJavaScript(orig);
	}

	/**
	 * Built when the class loads and must be declared before fontNames, whose initializer reads
	 * from it; swapping the two would leave fontNames filled with nulls.
	 */
	private static String[] strings = new String[] {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars(""))};
	/**
	 * Every name getFont accepts for built-in fonts: canonical names first, followed by the
	 * aliases that createFont rewrites.
	 */
	private static final String[] fontNames = new String[]{strings[34],strings[38],strings[35],strings[37],strings[29],strings[36],strings[22],strings[32],strings[27],strings[33],strings[31],strings[23],strings[25],strings[24],strings[26],strings[30],strings[28]};

	/**
	 * Only a one-character input is XORed with 41 here; decodeString then applies its own index-0
	 * key on top.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 41;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		// Each character is XORed with a key that cycles every five positions (120, 74, 14, 120,
		// 41), so the same table input always yields the same output.
		for (int i=0, length=chars.length; i<length; i++) chars[i] ^= (i%5==0) ? 120 : (i%5==1) ? 74 : (i%5==2) ? 14 : (i%5==3) ? 120 : 41;
		String str = new String(chars);
		// Interning is what lets applyEncryption compare tokens with ==.
		return str.intern();
	}
}
