package org.galteza.pdf;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.galteza.util.SparseArray;

/**
 * Represents and creates a PDF Document. In its simplest form, new PDF documents can be
 * generated in the following way:
 * 
 * <ol>
 *   <li> Create a new <code>PDF</code> object
 *   <li> Add one or more pages using <code>newPage()</code>
 *   <li> Render text and graphics in each page
 *   <li> Write the document using <code>render()</code>
 * </ol>
 *
 * <p>By default, a new <code>pdf</code> file contains no pages.
 * The contents of a PDF Document exist entirely in memory until
 * the document is output with <code>render()</code>.
 *
 * <p>Most aspects of a PDF document's appearance can be controlled
 * by variables set into the document, which are modified using 
 * the <code>set*()</code> and <code>get*()</code> methods.
 *
 * <p>This class can also be used to read an existing PDF file, change the properties
 * of the document (adding a password for instance) and output 
 * it again. To do this, use the <code>PDF(PDFReader)</code> constructor.
 * 
 * @see PDFPage
 * @see PDFReader
 */
public class PDF
{
  static final String NEWLINE = "\n";

  public static final String VERSION = "ACMPDF $Revision: 1.58 $";

  private PdfDictionary catalog, info;
  private PDFEncryption encryption;
  private Map fonts, attributes;
  private Set writtenObjects;
  private PDFPage lastPage;
  private List pages, objectsByNumber;
  private Map objectIds;
  private int objectCount, reserved, byteCount;
  private Locale locale;
  private byte[] fileId, initialFileId;

  static long licenseExpiry;

  /** 
   * Layout style where each page is shown individually 
   */
  public static final String SINGLEPAGE = "SinglePage";
  /** 
   * Layout style where all pages are shown in one long column 
   */
  public static final String ONECOLUMN = "OneColumn";
  /** 
   * Layout style where pages are shown "two-up", with odd pages on the left and even pages on the right 
   */
  public static final String TWOCOLUMNLEFT = "TwoColumnLeft";
  /** 
   * Layout style where pages are shown "two-up", with odd pages on the right and even pages on the left 
   */
  public static final String TWOCOLUMNRIGHT = "TwoColumnRight";

  /**
   * Constant for page size "a3" (842x1190)
   */
  public static final String PAGESIZE_A3 = "842x1190";
  /**
   * Constant for page size "a3" (1190x842) (landscape)
   */
  public static final String PAGESIZE_A3_LANDSCAPE = "1190x842";
  /**
   * Constant for page size "a4" (595x842)
   */
  public static final String PAGESIZE_A4 = "595x842";
  /**
   * Constant for page size "a4" (842x595) (landscape)
   */
  public static final String PAGESIZE_A4_LANDSCAPE = "842x595";
  /**
   * Constant for page size "a5" (421x595)
   */
  public static final String PAGESIZE_A5 = "421x595";
  /**
   * Constant for page size "a5" (595x421) (landscape)
   */
  public static final String PAGESIZE_A5_LANDSCAPE = "595x421";
  /**
   * Constant for page size "a6" (297x421)
   */
  public static final String PAGESIZE_A6 = "297x421";
  /**
   * Constant for page size "a6" (421x297) (landscape)
   */
  public static final String PAGESIZE_A6_LANDSCAPE = "421x297";
  /**
   * Constant for page size "letter" (612x792)
   */
  public static final String PAGESIZE_LETTER = "612x792";
  /**
   * Constant for page size "letter" (792x612) (landscape)
   */
  public static final String PAGESIZE_LETTER_LANDSCAPE = "792x612";
  /**
   * Constant for page size "legal" (612x1008)
   */
  public static final String PAGESIZE_LEGAL = "612x1008";
  /**
   * Constant for page size "legal" (1008x612) (landscape)
   */
  public static final String PAGESIZE_LEGAL_LANDSCAPE = "1008x612";


  /** Permitted to do everything */
  public static final int ACCESS_ALL = 0xffffffff;
  /** Permitted to print */
  public static final int ACCESS_PRINT = 0x00000004;
  /** Permitted to modify the document by other means than annotating, filling in 
      form fields and signing */
  public static final int ACCESS_EDIT = 0x00000008;
  /** Permitted to copy or extract text and graphics from the document */
  public static final int ACCESS_COPY = 0x00000010;
  /** Permitted to attach notes and fill in form fields */
  public static final int ACCESS_ANNOTATE = 0x00000020;
  /** Permitted to fill in form fields */
  public static final int ACCESS_FORMS = 0x00000100;
  /** Permitted to extract text for screen readers or equivilant */
  public static final int ACCESS_EXTRACT = 0x00000200;
  /** Permitted to assemble the document */
  public static final int ACCESS_ASSEMBLE = 0x00000400;
  /** Permitted to print at high resolution */
  public static final int ACCESS_HQPRINT = 0x00000800;

  /** No encryption */
  public static final int ENCRYPT_NONE = 0;
  /** 40 bit encryption */
  public static final int ENCRYPT_40BIT = 40;
  /** 128 bit encryption */
  public static final int ENCRYPT_128BIT = 128;


  public PDF() {
    setLocale(Locale.getDefault());
    fonts = new HashMap();
    try { 
      pages = new PDFPageList(this,this);
    } catch(ClassNotFoundException e) {}
    attributes = new HashMap();
    writtenObjects = new HashSet();
    objectIds = new HashMap();
    objectsByNumber = new ArrayList();
    objectCount = 0;
    catalog = new PdfDictionary("Catalog");
    catalog.setIndirect();
    info = new PdfDictionary();
    info.setIndirect();
    info.setEntry("CreationDate", new PDFString2(Calendar.getInstance()));
    info.setEntry("Producer", new PDFString2("http://www.pdfmaker.example/products/pdf"));
    PDFObject o = new PDFBookmark(this);
    o.setIndirect();
    catalog.setEntry("Outlines", o);
    setLayout(org.galteza.pdf.PDF.SINGLEPAGE,false);
    xrefEntries = new ArrayList();
    fileId = new byte[16];
    // 16 random bytes, each in -128..127. The copy below is kept so render can tell whether the ID
    // was later replaced by one read from a file.
    for(int i=0;i<fileId.length;i++)
      fileId[i] = (byte)(256*Math.random()-128);
    initialFileId = new byte[fileId.length];
    System.arraycopy(fileId,0,initialFileId,0,fileId.length);
  }

  public PDF(PDFReader doc) {
    this();
    PDFObject root = doc.getRoot();
    PDFObject info = doc.getInfo();
    PDFObject enc = doc.getEncrypt();
    PDFObject fileId = doc.getTrailerId();
    SparseArray cache = doc.getObjects();
    // Fully resolve objects, so that nothing still refers back
    // to the other file.
    if(root!=null) {
      // Each object is resolved with its own fresh Stack. The encryption dictionary alone is
      // resolved with the name "Encrypt".
      root = root.resolve(cache, this, null, new Stack());
      root.resolveContents(cache, this, null, new Stack());
    }
    if(info!=null) {
      info = info.resolve(cache, this, null, new Stack());
      info.resolveContents(cache, this, null, new Stack());
    }
    if(enc!=null) {
      enc = enc.resolve(cache, this, "Encrypt", new Stack());
      enc.resolveContents(cache, this, "Encrypt", new Stack());
    }
    if(fileId!=null) {
      fileId = fileId.resolve(cache, this, null, new Stack());
      fileId.resolveContents(cache, this, null, new Stack());
    }
    catalog = (PdfDictionary)root;
    this.info = (PdfDictionary)info;
    if(this.info==null) {
      this.info = new PdfDictionary();
      this.info.setIndirect();
    }
    if(catalog.getEntry("AcroForm")!=null)
      catalog.getDictionary("AcroForm").markResolved();
    catalog.markResolved();
    if(enc!=null) {
      encryption = new PDFEncryption((PDFEncryption)enc);
    }
    if(fileId!=null) {
      // Only the first element of the source trailer's ID array is kept as this document's file
      // ID.
      this.fileId = ((PDFString2)((PDFArray)fileId).get(0)).getBytes();
    }
    PdfDictionary pages = catalog.getDictionary("Pages");
    this.pages.addAll(collectPages( pages ));
    if(catalog.getEntry("Outlines")!=null)
      ((PDFBookmark)catalog.getEntry("Outlines")).loadChildren();
    // Signatures need the original file's contents
    for(Iterator it = getForm().getElements().values().iterator();it.hasNext();) {
      FormElement el = (FormElement)it.next();
      if(el instanceof FormSignature) {
        try {
	  ((FormSignature)el).setBuffer(doc.getBuffer());
        } catch(Exception e) {
	  throw new Error("Can't Read PDF?");
        }
      }
    }
  }

  // Turn a PDFObject tree (of /Pages /Page dictionaries) into
  // a List containing each PdfDictionary representing a node
  // of type /Page.
  private List collectPages(PdfDictionary po) {
    List list;
    // Any node whose Type is not /Page is treated as a /Pages node with Kids. Depth-first
    // recursion keeps the pages in document order.
    if(!po.getEntry("Type").equals(new PDFName("Page"))) {	// Its a /Pages node.
      PDFArray a = (PDFArray)po.getEntry("Kids");
      list = new ArrayList(10);
      for(int i=0;i<a.size();i++)
        list.addAll(collectPages((PdfDictionary)a.get(i)));
    }
    else {
      list = new ArrayList(1);
      list.add(po);
    }
    return list;
  }
   

  /**
   * Add a new page to the document. The page will become the last page
   * in the document, and can be retrieved later using <code>getLastPage()</code>.
   * 
   * @param bbox the size of the page <code>org.galteza.pdf.PDF.PAGESIZE_A4</code>, <code>org.galteza.pdf.PDF.PAGESIZE_LEGAL_LANDSCAPE</code>,
   * or whatever, or a string representing a width and height in PDF units in the form 
   * <code>WxH</code> (eg <code>112.2x173.3</code>) would suffice
   */
  public PDFPage newPage(String bbox) {
    // The string is split at its first 'x', e.g. "595x842" gives width 595 and height 842. A
    // string with no 'x' makes substring throw.
    return newPage( Float.parseFloat( bbox.substring(0,bbox.indexOf("x")) ),
                    Float.parseFloat( bbox.substring(bbox.indexOf("x")+1) ) );
  }

  /**
   * Add a new page to the document. The page will become the last page
   * in the document, and can be retrieved later using <code>getLastPage()</code>.
   * 
   * @param width the width of the new page
   * @param height the height of the new page
   */
  public PDFPage newPage(float width, float height) {
    lastPage = new PDFPage(width, height, this);
    pages.add(lastPage);
    return lastPage;
  }

  /**
   * Return the last-created page.
   */
  public PDFPage getLastPage() {
    return lastPage;
  }

  /**
   * Return a page from this document. The first page in the document
   * is retrieved with <code>getPage(0)</code>
   *
   * @throw <code>ArrayIndexOutOfBoundsException</code> 
   * 	if the page doesnt exist.
   * @see #getNumberOfPages
   */
  public PDFPage getPage(int page) throws ArrayIndexOutOfBoundsException {
    if(page<0||page >= pages.size())
      throw new ArrayIndexOutOfBoundsException("Page "+page+" outside the"+
                " range 0 to "+pages.size());
    return (PDFPage)pages.get(page);
  }

  // Find a page number given a PDFPage. For our own internal use only.
  int findPageNumber(PDFPage page) {
    // Pages are compared by identity. The result is 1-based, and 0 means the page is not in this
    // document.
    for(int i=0;i<pages.size();i++) {
      if(pages.get(i)==page)
        return i+1;
    }
    return 0;
  }

  /**
   * Return the number of pages in this document
   *
   * @see #getPage
   */
  public int getNumberOfPages() {
    return pages.size();
  }

  /**
   * Return a list of all pages in this document
   */
  public List getPages() {
    return pages;
  }

  /** 
   * Set the default locale for this PDF Document.
   *
   * @param locale The Locale
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Get the Locale for this PDF Document.
   */
  public Locale getLocale() {
    return locale;
  }

  /** 
   * Set the layout for this PDF document. The layout refers to how
   * the document is viewed on the screen, and can be 
   * <code>SINGLEPAGE</code>,
   * <code>ONECOLUMN</code>,
   * <code>TWOCOLUMNLEFT</code> or
   * <code>TWOCOLUMNRIGHT</code>.
   *
   * @param layout how pages should be laid out on the screen
   * @param showMarks true to show bookmarks when the document is opened, false otherwise
   */
  public void setLayout(String layout, boolean showMarks) {
    catalog.setEntry("PageLayout", new PDFName(layout));
    catalog.setEntry("PageMode", new PDFName(showMarks?"UseOutlines":"UseNone"));
  }

  /** 
   * Set an entry in the information dictionary of this PDF document, such as
   * Title, Subject, Author, Creator or Keywords.
   *
   * The creation and modification dates of the PDF document are set automatically
   * and can't be changed here, and the Producer can only be set to a limited range of values.
   */
  public void setInfo(String key, String value) {
    // CreationDate and ModDate are always ignored. Producer is accepted only with the library URL
    // prefix and is otherwise silently dropped.
    if(key.equals("Producer") || key.equals("CreationDate") || key.equals("ModDate")) {
      if(key.equals("Producer")) {
        if(value.startsWith("http://www.pdfmaker.example/products/"))
	  info.setEntry(key, new PDFString2(value,true));
      }
    }
    else
      info.setEntry(key, new PDFString2(value,true)); 
  }

  /**
   * Return the value of an attribute from this document.
   * @param key the attribute
   */
  public String getInfo(String key) {
    PDFString2 value = (PDFString2)info.getEntry(key);
    return value==null ? null : value.getContent(true);
  }

  /**
   * Return the PDF document's metadata as a Map.
   */
  public Map getInfo() {
    Map map = new HashMap();
    for(Iterator it = info.sortedKeys().iterator();it.hasNext();) {
      PDFName key = (PDFName)it.next();
      PDFString2 value = (PDFString2)info.getEntry(key);
      String v = value.getContent(true);
      // Values beginning with "D:" and a digit are treated as PDF dates and returned as Date
      // objects; all others are returned as strings.
      if(v.startsWith("D:") && v.charAt(2)>='0' && v.charAt(2)<='9') {
        map.put(key.getContent(), value.getAsDate().getTime());
      }
      else {
        map.put(key.getContent(), v);
      }
    }
    return map;
  }

  /** 
   * Set whether or not the document is to be displayed in full screen mode when
   * it is first opened.
   * @param full true for full screen, false otherwise
   */
  public void setOpenFullScreen(boolean full) {
    if(full) {
      // The previous PageMode is saved in ViewerPreferences and restored when full screen is
      // turned off. Turning it on twice keeps the first saved mode.
      if(!catalog.getEntry("PageMode").equals(new PDFName("FullScreen"))) {
        if(catalog.getEntry("ViewerPreferences")==null)
	  catalog.setEntry("ViewerPreferences", new PdfDictionary());
        catalog.getDictionary("ViewerPreferences").setEntry("NonFullScreenPageMode", catalog.getEntry("PageMode"));
        catalog.setEntry("PageMode", new PDFName("FullScreen"));
      }
    }
    else {
      if(catalog.getEntry("PageMode").equals(new PDFName("FullScreen"))) {
        if(catalog.getEntry("ViewerPreferences")==null)
	  catalog.setEntry("ViewerPreferences", new PdfDictionary());
	catalog.setEntry("PageMode", catalog.getDictionary("ViewerPreferences").getEntry("NonFullScreenPageMode"));
        catalog.getDictionary("ViewerPreferences").removeEntry("NonFullScreenPageMode");
      }
    }
  }

  /** 
   * Set metadata to be stored with this PDF document. The metadata <em>must</em> be
   * valid XMP XML. 
   *
   * @param xml an XML stream which is valid XMP meta XML. It will not be validated.
   */
  public void setMetaData(String xml) {
    catalog.setMetadata(xml);
  }

  /**
   * Return the XMP metadata information for this document
   */
  public Reader getMetaData() throws IOException {
    return catalog.getMetadataReader();
  }

  /**
   * Set a viewer preference. Certain aspects of the PDF Viewer's behaviour are controlled
   * by the "viewer preferences" stored with the document. The following preferences can
   * be set:
   *
   * <ul>
   *   <li> HideToolbar - hide the browser's toolbar</li>
   *   <li> HideMenubar - hide the browser's menubar</li>
   *   <li> HideWindowUI - hide the scrollbars</li>
   *   <li> FitWindow - resize viewer to fit first page</li>
   *   <li> CenterWindow - center viewer on the screen</li>
   * </ul>
   *
   * @param key the preference to set
   * @param on if true behave as described above, else behave normally
   */
  public void setViewerPreference(String key, boolean on) {
    // Keys other than these five are silently ignored.
    if(key.equals("HideToolbar") || key.equals("HideMenubar") 
         || key.equals("HideWindowUI") || key.equals("FitWindow")
         || key.equals("CenterWindow")) {
      if(catalog.getEntry("ViewerPreferences")==null)
        catalog.setEntry("ViewerPreferences", new PdfDictionary());
      catalog.getDictionary("ViewerPreferences").setEntry(key, new PDFBoolean(on));
    }
  }

  /**
   * Get the state of a viewer preference. See <code>setViewerPreference()</code> for
   * details.
   */
  public boolean getViewerPreference(String key) {
    PdfDictionary prefs = catalog.getDictionary("ViewerPreferences");
    if(prefs==null)
      return false;
    else
      return prefs.getEntry(key)==null ? false : ((PDFBoolean)prefs.getEntry(key)).booleanValue();
  }

  /**
   * Set the action to perform when the document is opened in a viewer
   * @param action the action, or null to remove it
   */
  public void setOpenAction(PDFAction action) {
    if(action==null)
      catalog.removeEntry("OpenAction");
    else
      catalog.setEntry("OpenAction", action);
  }

  public PDFAction getOpenAction() {
    PDFObject o = catalog.getEntry("OpenAction");
    // A destination stored as a plain array is wrapped once and written back, so later calls
    // return the same PDFAction.
    if(o!=null && o instanceof PDFArray)
      catalog.setEntry("OpenAction", o=new PDFAction((PDFArray)o));
    return (PDFAction)o;
  }

  /**
   * Add a named destination for this document. Only "GoTo" type actions
   * can be used. Passing <code>null</code> as the action removes the named
   * destination.
   */
  public void setNamedAction(String name, PDFAction action) {
    getNamedActions();
    if(catalog.getEntry("Names")==null)
      catalog.setEntry("Names", new PdfDictionary());
    if(catalog.getDictionary("Names").getEntry("Dests")==null)
      catalog.getDictionary("Names").setEntry("Dests",new PdfNameTree());
    if(namedActions==null)
      namedActions = new TreeMap();
    if(action==null) {
      ((PdfNameTree)catalog.getDictionary("Names").getEntry("Dests")).removeEntry(name);
      namedActions.remove(name);
    }
    else if(action.getEntry("D")==null)
      throw new IllegalArgumentException("Named actions can only be \"GoTo\" type actions");
    else {
      ((PdfNameTree)catalog.getDictionary("Names").getEntry("Dests")).setEntry(name,action);
      namedActions.put(name,action);
    }
  }

  /**
   * Return a map whose keys are strings representing the name of a named destination, and whose
   * value is a <code>PDFAction</code> for that named destination.
   * If there were no named destinations in the parsed PDF file or registered using
   * <code>setNamedAction()</code>, an empty Map will be returned.
   *
   * @returns a map of from <code>String</code> to <code>PDFAction</code>
   */
  public Map getNamedActions() {
    if(namedActions==null) {
      namedActions = new TreeMap();
      PdfDictionary names = catalog.getDictionary("Names");
      PdfDictionary dests = null;

      // This is either a PdfNameTree, or (if there's no .Names) an old-style PdfDictionary.
      if(names!=null) {
        dests = names.getDictionary("Dests");
        // A Dests dictionary that is not yet a PdfNameTree is converted and stored back, so the
        // catalog and this cache share one tree.
        if(dests!=null && !(dests instanceof PdfNameTree)) {
          catalog.getDictionary("Names").setEntry("Dests", dests=new PdfNameTree(dests, "Action") );
        }
      }
      else {
	// Older files keep destinations directly in the catalog's Dests entry. These are copied into a
	// Names/Dests name tree.
	dests = catalog.getDictionary("Dests");
        if(dests!=null) {		// convert to new-style dict (PdfNameTree)
          if(catalog.getDictionary("Names")==null)
	    catalog.setEntry("Names",new PdfDictionary());
          catalog.getDictionary("Names").setEntry("Dests", dests=new PdfNameTree(dests, "Dests"));
        }
      }
      if(dests!=null) {
        for(Iterator it = ((PdfNameTree)dests).nameKeys().iterator();it.hasNext();) {
          PDFString2 name = (PDFString2)it.next();
          PDFObject action = ((PdfNameTree)dests).getName(name);
          // Array destinations are wrapped as PDFAction and written back into the tree, so edits
          // through the returned map reach the document.
          if(action instanceof PDFArray) 
  	    ((PdfNameTree)dests).putName(name,action=new PDFAction((PDFArray)action));
          namedActions.put(name.getContent(), action);
        }
      }
    }
    return namedActions;
  }

  /**
   * Return the top-level bookmarks for this PDF Document as a List
   * of <code>PDFBookmark</code> objects, or <code>null</code> if the
   * document has no outlines.
   */
  public List getBookmarks() {
    if(catalog.getEntry("Outlines")==null)
      return null;
    else
      return ((PDFBookmark)catalog.getEntry("Outlines")).getBookmarks();
  }

  /**
   * Set the Security password for this document. This is instead of the User password,
   * which is set using <code>setPassword()</code>. See <code>setEncryptionAlgorithm()</code>
   * to choose the encryption strength.
   */
  public void setSecurityPassword(String password) {
    if(encryption==null)
      encryption = new PDFEncryption();
    encryption.setOwnerPassword(password);
  }

  /**
   * Set the document password for this document. See <code>setEncryptionAlgorithm()</code>
   * to choose the encryption strength.
   */
  public void setPassword(String password) {
    if(encryption==null)
      encryption = new PDFEncryption();
    encryption.setUserPassword(password);
  }

  /**
   * Set the algorithm to use for encrypting this document. The available 
   * algorithms are <code>ENCRYPT_NONE</code>, <code>ENCRYPT_40BIT</code>
   * and <code>ENCRYPT_128BIT</code>.
   * 
   */
  public void setEncryptionAlgorithm(int algorithm) {
    // ENCRYPT_NONE discards the whole encryption object, including any passwords and access level
    // already set.
    if(algorithm == org.galteza.pdf.PDF.ENCRYPT_NONE)
      encryption = null;
    else {
      if(encryption==null)
        encryption = new PDFEncryption();
      encryption.setBits(algorithm);
    }
  }

  /**
   * After setting a userpassword for this Document, use this method to control what 
   * users are able to do with it, such as extract text, print at a high resolution etc. 
   * The levels are:
   *
   * <ul>
   *   <li> <code>ACCESS_ALL</code>
   *   <li> <code>ACCESS_PRINT</code>
   *   <li> <code>ACCESS_HQPRINT</code>
   *   <li> <code>ACCESS_COPY</code>
   *   <li> <code>ACCESS_EXTRACT</code>
   *   <li> <code>ACCESS_EDIT</code>
   *   <li> <code>ACCESS_ANNOTATE</code>
   *   <li> <code>ACCESS_FORMS</code>
   *   <li> <code>ACCESS_ASSEMBLE</code>
   * </ul>
   */
  public void setAccessLevel(int level) {
    if(encryption==null)
      encryption = new PDFEncryption();
    encryption.setUserLevel(level);
  }

  /**
   * Get the form associated with this document. The default form
   * on any PDF Document is initially empty. 
   */
  public Form getForm() {
    // Forms need the extended license, unless running unlicensed
    if(PDFReader.extendedLicense == 0 && licenseExpiry != 0) 
      throw new Error("The \"Extended Edition\" license must be purchased to access the Form");

    if(catalog.getEntry("AcroForm")==null)
      catalog.setEntry("AcroForm", new Form(this));
    return (Form)catalog.getEntry("AcroForm");
  }

  /**
   * Set the document-wide Javascript to <code>js</code>.
   */
  public void setJavaScript(String js) {
    PdfDictionary names = catalog.getDictionary("Names");
    if(names==null) {
      names = new PdfDictionary();
      catalog.setEntry("Names", names);
      names.setIndirect();
    }
    // Any existing document JavaScript is replaced by a tree holding a single "All" entry.
    PdfNameTree tree = new PdfNameTree();
    names.setEntry("JavaScript",tree);
    tree.setEntry("All",PDFAction.formJavaScript(js));
  }

  /**
   * Retrieve the document-wide javascript of this PDF Document
   */
  public String getJavaScript() {
    PdfDictionary names = catalog.getDictionary("Names");
    if(names==null)
      return null;
    PdfNameTree tree = (PdfNameTree)names.getEntry("JavaScript");
    if(tree==null)
      return null;
    // Scripts are joined in sorted key order. A tree with no entries gives "".
    String s = "";
    for(Iterator it = tree.nameKeys().iterator();it.hasNext();) {
      PDFAction js = (PDFAction)tree.getName((PDFString2)it.next());
      s += js.getJavaScript();
    }
    return s;
  }


  /*
   * Objects that have already been numbered are referred to
   * by indirect reference.
   */
  byte[] getObjectBytes(PDFObject o, int objectNumber, int generation) {
    // An object that has been numbered is written as an indirect reference "n 0 R"; any other
    // object is written inline.
    String refid = (String)objectIds.get(o);
    if(refid==null)
      return o.toBytes(this, objectNumber, generation);
    else
      return PDFObject.stringToBytes( refid + " R" );
  }

  /*
   * Recursively number every indirect object in the document
   */
  private void numberObjects(PDFObject o) {
    // Skipped objects and everything below them are never numbered. writtenObjects stops cycles
    // and repeat visits to shared objects.
    if(o.isSkipped() || writtenObjects.contains(o))
      return;
    writtenObjects.add(o);
    if(o.isIndirect()) {
      // Generation is always 0. The id is kept as the string "n 0", which writeObject parses back
      // into numbers.
      objectIds.put(o, ++objectCount+" 0");
      // Pad with nulls so that set(objectCount) is a valid index.
      while(objectsByNumber.size()<=objectCount)
        objectsByNumber.add(null);
      objectsByNumber.set(objectCount, o);
    }
    Collection c = o.getItems();
    if(c!=null) {
      for(Iterator it = c.iterator();it.hasNext();) {
        numberObjects((PDFObject)it.next());
      }
    }
  }

  private int writeLine(OutputStream out, String line) throws IOException {
    return writeText(out, line + NEWLINE);
  }

  private int writeText(OutputStream out, String text) throws IOException {
    return writeBytes(out, PDFObject.stringToBytes(text));
  }

  private int writeBytes(OutputStream out, byte[] bytes) throws IOException {
    out.write(bytes);
    byteCount += bytes.length;
    return bytes.length;
  }

  private int writeObject(OutputStream out, PDFObject o) throws IOException {
    String idstr = (String)objectIds.get(o);
    int objnum = Integer.parseInt(idstr.substring(0,idstr.indexOf(' ')));
    int gennum = Integer.parseInt(idstr.substring(idstr.indexOf(' ')+1));
    int count = 0;
    byte[] b = o.toBytes(this, objnum, gennum);
    if(b!=null) {
      // Each cross-reference line records where this object's "n 0 obj" line starts, so byteCount
      // must be read before anything is written. Offsets are padded to 10 digits and generations
      // to 5, e.g. offset 1234, generation 0 gives "0000001234 00000 n".
      xrefEntries.add( offsetFormat.format(byteCount)+" "+
                       generationFormat.format(gennum)+" n");
      count += writeLine(out, idstr + " obj");

      // Remember where the zero-filled placeholder of a signature's contents is
      if((o instanceof PdfDictionary) && new PDFName("Sig").equals(((PdfDictionary)o).getEntry("Type")) &&
           ((PdfDictionary)o).getEntry("SubFilter")!=null && ((PdfDictionary)o).getEntry("SubFilter").toString().startsWith("/adbe.")) {
        int siglen = ((FormSignature)((PdfDictionary)o).getEntry("__")).getSignatureLength();
        // A signature's contents are first written as '<', siglen*2 zero hex digits and '>', e.g.
        // siglen 3 gives "<000000>". The loop bound keeps b[i+siglen*2+1] inside the array.
        for(int i=0; i<b.length-siglen*2-15; i++) {
          if(b[i]=='<' && b[i+siglen*2+1]=='>') {
            boolean ok = true;
            for(int j=i+1; ok && j<i+siglen*2+1;j++)
              if(b[j]!='0')
                ok = false;
            if(ok) {
              // Entries are added in pairs (signature, then Integer offset). render walks the list
              // two at a time and relies on that order.
              signatureOffsets.add(((PdfDictionary)o).getEntry("__"));
              // byteCount already includes the "obj" header written above, so byteCount+i is the
              // offset of '<' in the whole output. This scan must stay between that header and the
              // write of b.
              signatureOffsets.add(new Integer(byteCount+i));
              // Only the first matching placeholder in the object is recorded; this ends the scan.
              i = b.length+1;
            }
          }
        }
      }

      count += writeBytes(out, b) + writeLine(out, "") + writeLine(out, "endobj") + writeLine(out, "");
    }
    return count;
  }

  private void writeXref(OutputStream out, int start, int count) throws IOException {
    writeLine(out, "xref");
    writeLine(out, start+" "+count);
    for(int i=start;i<start+count;i++) {
      // Every cross-reference line must be exactly 20 bytes: 10 + 1 + 5 + 1 + 1 characters plus
      // "\r\n". A bare "\n" here would put readers' offset arithmetic out of step.
      writeText(out, (String)xrefEntries.get(i) + "\r\n");
    }
  }

  /**
   * Render the PDF document to a stream.
   *
   * @param out OutputStream to write to.
   */
  public void render(OutputStream out) throws IOException {
    boolean signFlag = false;
    OutputStream renameout = null;
    // Signatures are only processed under the extended license
    if(PDFReader.extendedLicense==licenseExpiry) {
      getForm().attachElements();
      for(Iterator it = getForm().getElements().values().iterator();it.hasNext();) {
        FormElement el = (FormElement)it.next();
        if(el instanceof FormSignature) {
          if(((FormSignature)el).getState()==0) {
	    getForm().removeElement(getForm().getName(el));
          }
          else
	    signFlag = true;
        }
      }
    }
    // With signatures present, the whole file is built in memory first. Byte ranges and signature
    // values can only be patched once the final length and offsets are known. The finished buffer
    // goes to the caller's stream at the end.
    if(signFlag) {
      renameout = out;
      out = new ByteArrayOutputStream();
    }
    // update ModDate and Producer only for documents read from an existing file
    if(!Arrays.equals(fileId,initialFileId)) {
      info.setEntry("ModDate", new PDFString2(Calendar.getInstance()));
      PDFString2 producer = new PDFString2("http://www.pdfmaker.example/products/pdf "+info.getEntry("Producer"));
      // Prefixing an existing Producer that already equals the library URL would give "URL (URL)".
      // That exact value is collapsed back to the URL alone.
      if(producer.equals(new PDFString2("http://www.pdfmaker.example/products/pdf (http://www.pdfmaker.example/products/pdf)")))
        producer = new PDFString2("http://www.pdfmaker.example/products/pdf");
      info.setEntry("Producer", producer);
    }

    // A new flat /Pages node is built on every render, whatever tree the source file had. Every
    // page's Parent is pointed at it and Count equals the page list size.
    PdfDictionary pages = new PdfDictionary("Pages");
    pages.setIndirect();
    pages.setEntry("Count", new PDFNumber(this.pages.size()));
    for(int i=0;i<this.pages.size();i++) {
      ((PdfDictionary)this.pages.get(i)).setEntry("Parent",pages);
    }
    pages.setEntry("Kids",new PDFArray(this.pages));
    catalog.setEntry("Pages",pages);

    finalizeDocument();
    // Index 0 stands for object 0, so list indices equal object numbers. That is why writing
    // starts at 1 and /Size equals the list size.
    objectsByNumber.add(null);		// for object 0
    // Object 0 is always free, with generation 65535, as the PDF cross-reference format requires.
    xrefEntries.add("0000000000 65535 f");
    // Offsets are counted from the first byte of this output, so the counter is reset before the
    // header is written.
    byteCount = 0;

    // remove outlines if none of them are visible
    if(catalog.getEntry("Outlines")!=null) {
      ((PDFBookmark)catalog.getEntry("Outlines")).countVisible();
      if(catalog.getDictionary("Outlines").getEntry("First")==null)
        catalog.removeEntry("Outlines");
    }

    // Numbering order fixes object numbers: the catalog is object 1, then everything reachable
    // from it, then info, then the encryption dictionary. Shared objects get one number because
    // writtenObjects is checked first.
    numberObjects(catalog);
    numberObjects(info);
    if(encryption!=null) {
      // The encryption dictionary is given the file ID before it is numbered and written, since
      // the ID is part of its output.
      encryption.setFileId(fileId);
      numberObjects(encryption);
    }
    writeLine(out, "%PDF-1.3");
    // A comment line of high-bit characters right after the header marks the file as containing
    // binary data.
    writeLine(out, "%\u00ff\u00ff\u00ff\u00ff");
    writeText(out, "\n");
    for(int i=1;i<=objectCount;i++) {
      writeObject(out, (PDFObject)objectsByNumber.get(i));
    }
    // startxref is the byte offset of the "xref" keyword, taken after all objects are written.
    int startxref = byteCount;
    writeXref(out, 0, objectsByNumber.size());
    PdfDictionary tdict = new PdfDictionary();
    if(encryption!=null)
      tdict.setEntry("Encrypt",encryption);
    encryption = null;
    tdict.setEntry("Size", new PDFNumber(objectsByNumber.size()));
    tdict.setEntry("Root", catalog);
    tdict.setEntry("Info", info);
    // The first ID is the current file ID (the source file's for read documents). The second is
    // the one generated when this object was created.
    tdict.setEntry("ID", new PDFArray());
    PDFString2 id = new PDFString2(fileId);
    PDFString2 id2 = new PDFString2(initialFileId);
    id.forceASCII(true);
    id2.forceASCII(true);
    ((PDFArray)tdict.getEntry("ID")).add(id);
    ((PDFArray)tdict.getEntry("ID")).add(id2);
    writeLine(out, "trailer");
    writeBytes(out, tdict.toBytes(this, 0, 0));
    writeLine(out, "");
    writeLine(out, "startxref");
    writeLine(out, ""+startxref);
    writeLine(out, "%%EOF");
    if(signFlag) {
      byte[] buf = ((ByteArrayOutputStream)out).toByteArray();
      List offsets = new ArrayList();
      // The index advances by two per pass because signatureOffsets holds (signature, offset)
      // pairs. All byte ranges are written before any signature is filled in the second loop.
      for(int i=0;i<signatureOffsets.size();i++) {
        FormSignature sig = (FormSignature)signatureOffsets.get(i++);
        ((Integer)signatureOffsets.get(i)).intValue();
        sig.writeByteRange(signatureOffsets,buf);
      }
      for(int i=0;i<signatureOffsets.size();i++) {
        FormSignature sig = (FormSignature)signatureOffsets.get(i++);
        ((Integer)signatureOffsets.get(i)).intValue();
        sig.fillSignature(signatureOffsets,buf);
      }
      renameout.write(buf);
    }
  }

  /**
   * Set the license key for this installation.
   */
  public static void setLicenseKey(String s) {
    // If the key is valid for the first name, its expiry is also stored as the extended license.
    // Otherwise the second name is tried.
    checkLicense(s,"org.galteza.pdf.PDF(V1_1R)");
    if(licenseExpiry==0)
      checkLicense(s,"org.galteza.pdf.PDF(V1_1)");
    else
      PDFReader.extendedLicense = licenseExpiry;
  }

  /*
   * Parses the key as a base-18 number and exclusive-ORs it with the CRC32 of
   * the product name. If the upper and lower 32 bits then match, the expiry date
   * is taken from the lower half. An invalid or expired key leaves licenseExpiry at 0.
   */
  private static void checkLicense(String s, String name) {
    Date date = new Date(0);
    try {
      long expiry = 0;
      long key = Long.parseLong(s,18);
      CRC32 crc32 = new CRC32();
      crc32.update(name.getBytes());
      key = key ^ crc32.getValue();
      long low = key & 0xffffffffL;
      if(low==(key>>32)) {
        expiry = (low & 0x0000ffffL);
        date = new Date(((low>>16)+10000) * 1000 * 60 * 60 * 24);
      }
    }
    catch(Exception e) {}
    licenseExpiry = date.getTime();
    // A key that fails to parse or check leaves the date at 0, which is already in the past, so
    // licenseExpiry ends up 0.
    if(licenseExpiry < System.currentTimeMillis())	// expired is expired
      licenseExpiry = 0;
  }

  /*
   * Returns the font registered under the same base name, registering this one
   * if there is none. If the registered font can't encode the characters in s,
   * it is cloned and the clone is registered instead.
   */
  final PDFFont registerFont(PDFFont font, String s) {
    // First time
    String name = font.getBaseName();
    // Fonts are shared by base name. A clone replaces the registered font when new text can't be
    // encoded, and later calls get the clone.
    if(!fonts.containsKey(name)) {
      fonts.put(name, font);
      return font;
    }
    // Can use the font we have
    PDFFont rfont = (PDFFont)fonts.get(name);
    if(rfont.canEncode(s))
      return rfont;
    // Clone the existing font, and use that from now on.
    rfont = (PDFFont)rfont.clone();
    fonts.put(name, rfont);
    return rfont;
  }

  PDFEncryption getEncryption() {
    return encryption;
  }

  /*
   * Arbitrary objects stored on the document.
   */
  Object getAttribute(Object key) {
    return attributes.get(key); 
  }
  void setAttribute(Object key, Object value) {
    attributes.put(key,value);
  }

  /*
   * Maps a page to the page and coordinates that destinations pointing
   * at it should be moved to when the document is finalized.
   */
  private Map pageDestinations = new HashMap();

  /**
   * A later registration for the same source page replaces the earlier one.
   */
  void registerPageDestination(PDFPage source, PDFPage dest, float[] xy) {
    List list = new ArrayList(2);
    list.add(dest);
    list.add(xy);
    pageDestinations.put(source,list);
  }

  /*
   * Finalizes the document. This means adding watermarks when unlicensed, and checking page destinations.
   */
  private void finalizeDocument() {
    PDFStyle style = new PDFStyle();
    style.setLineColor(new Color(250, 0, 0));
    style.setFont(new StandardFont(7), 96f);
    StringBuffer buf = new StringBuffer();
    style.setFontStyle(1);
    style.setTextAlign(4);
    buf.append("em");



    // remove any named destinations without pages
    Set removenames = new HashSet();
    // This set holds the page objects themselves and is used to test membership in the document.
    Set pageNumbers = new HashSet(pages);
    Map namedActions = getNamedActions();
    for(Iterator it = namedActions.keySet().iterator();it.hasNext();) {
      String name = (String)it.next();
      PDFAction action = (PDFAction)namedActions.get(name);
      if(action!=null) {
        PDFPage page = action.getPage();
        if(page!=null) {
          // A destination is moved if its page was registered. Otherwise it is removed when the
          // page is not in this document.
          List vpage = (List)pageDestinations.get(page);
	  if(vpage!=null)
	    action.adjustDestination((PDFPage)vpage.get(0), (float[])vpage.get(1));
	  else if(!pageNumbers.contains(page)) {
	    System.err.println("WARNING: Named action \""+name+"\" points to page outside of document. Removing");
	    removenames.add(name);
	  }
        }
      }
    }
    // Removal happens after the loop because namedActions is the live map being iterated.
    for(Iterator it = removenames.iterator();it.hasNext();) {
      setNamedAction((String)it.next(),null);
    }



    // watermark unlicensed pages, and re-map annotation destinations
    for(int i=0;i<pages.size();i++) {
      PDFPage page = (PDFPage)pages.get(i);
      // Without a license, text built from VERSION is drawn at the centre of each page, after the
      // existing content.
      if(licenseExpiry==0) {
        page.seekEnd();
        page.setStyle(style);
        page.setCanvas(0,0, page.getWidth(), page.getHeight(), 24, 0);
        page.drawText((VERSION.charAt(4)+buf.toString()+"o").toUpperCase(),page.getWidth()/2,page.getHeight()/2);
      }
      PDFAnnotation[] a = page.getAnnotations();
      for(int j=0;j<a.length;j++) {
	PDFAction action = a[j].getAction();
	if(action!=null) {
	  PDFPage vpage = action.getPage();
	  if(vpage!=null) {
	    List vpageAndXY = (List)pageDestinations.get(vpage);
	    if(vpageAndXY!=null)
	      action.adjustDestination((PDFPage)vpageAndXY.get(0), (float[])vpageAndXY.get(1));
	    else if(!pageNumbers.contains(vpage)) {
	      System.err.println("WARNING: Annotation "+j+" on page "+page.getPageNumber()+" points to page outside of document.");
	      // The action is replaced by NULL_ACTION rather than removed, so the annotation itself
	      // stays.
	      a[j].setAction(PDFAction.NULL_ACTION);
	    }
	  }
	}
      }
    }

    List lb = getBookmarks();
    if(lb!=null) {
      for(Iterator it = lb.iterator();it.hasNext();) {
        fixBookmarkActions((PDFBookmark)it.next(),pageNumbers);
      }
    }
  }

  /**
   * Children are visited even when this bookmark's action was cleared.
   */
  void fixBookmarkActions(PDFBookmark page, Set pageNumbers) {
      if(page != null) {
	PDFAction action = page.getAction();
	if(action!=null) {
	  PDFPage vpage = action.getPage();
	  if(vpage!=null) {
	    List vpageAndXY = (List)pageDestinations.get(vpage);
	    if(vpageAndXY!=null)
	      action.adjustDestination((PDFPage)vpageAndXY.get(0), (float[])vpageAndXY.get(1));
	    else if(!pageNumbers.contains(vpage)) {
	      System.err.println("WARNING: Bookmark \""+page.getName()+"\" points to page outside of document.");
              page.setAction(null);
	    }
	  }
	}
        for(Iterator it = page.getBookmarks().iterator();it.hasNext();)
	  fixBookmarkActions((PDFBookmark)it.next(),pageNumbers);
      }
  }

  // Lines of the cross-reference table, in object number order
  private ArrayList xrefEntries;
  /**
   * Fixed-width fields keep every cross-reference line the same length.
   */
  private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");
  private static final DecimalFormat generationFormat = new DecimalFormat("00000");

  private Map namedActions; // maps String->PDFAction
  private List signatureOffsets = new ArrayList();	// pairs of signature and document offset of its contents


}
