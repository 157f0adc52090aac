/*
 * Turns SAX1 element and text events into a tree of report nodes rooted at a Document. Each known
 * tag maps through the Tags resource bundle to a node class, built reflectively from a map of the
 * element's attributes plus internal keys. current points at the innermost open node. Anonymous
 * tbody and p wrappers are inserted where rows, inline children or loose text need them, and
 * elementStack records them so end tags can unwind them. setDocumentLocator must run before the
 * first element because it creates that stack.
 */
package org.galteza.report;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX1 handler that builds the Document tree of a report
 * from the parsing events.
 */
class ReportContentHandler extends HandlerBase {

    // Maps known tags with an appropriate Java Class
    private final static Map tagClasses = new HashMap();

    /**
     * These hold the bundle keys whose class is Document or Body, and documentTag is the only tag
     * accepted as the outermost element. If several keys name the same class, the last one
     * enumerated wins.
     */
    static String documentTag = null;
    static String bodyTag = null;

    static {
        // Runs once at class load and turns every key in the Tags bundle into a tag name mapped to
        // its loaded class. A missing bundle or class makes loading this handler fail with
        // InternalError.
        try {
            ResourceBundle rb = ResourceBundle.getBundle("org.galteza.report.resources.Tags");
            Enumeration ek = rb.getKeys();
            String key, classname;
            while (ek.hasMoreElements()) {
                key = (String)ek.nextElement();
                classname = rb.getString(key);
                if (classname.equals("org.galteza.report.Document"))
                    documentTag = key;
                else if (classname.equals("org.galteza.report.Body"))
                    bodyTag = key;
                tagClasses.put(key, Class.forName(classname));
            }
        } catch(Exception e) {
            throw new InternalError("Can't find required classes: "+e.toString());
        }
    }

    /**
     * Every node class is built through a public constructor taking a single Map. The argument
     * array is reused for each element, so one handler must not serve two parses at once.
     */
    private final Class[] constructorParamTypes;
    private final Object[] constructorArgs;
    private Locator locator;
    /**
     * Holds only the anonymous tbody and p nodes this handler created that are still open. An end
     * tag pops every entry equal to current before closing the real element.
     */
    private Stack elementStack;
    /**
     * Innermost open node; null before the root element, which is how startElement recognises the
     * root.
     */
    private Node current;
    private ErrorHandler errorHandler;
    private MetaHandler metaHandler;
    private Document document;
    private ReportParser parser;
    /**
     * Set while inside a pre element so text keeps its line breaks. inShapePath is set between the
     * shapepath start and end tags and marks every element opened inside with a __shapepath key.
     */
    private boolean inPreformatted;
    private boolean inShapePath;

    /**
     * Destroy all state associated with a previous document.
     */    
    public void reset() {
        // Only the tree references are dropped so the tree can be collected; the locator and the
        // pre and shapepath flags are left as they are.
        document = null;
        current = null;
        elementStack = null;
    }
    
    /**
     * Creates a content handler
     * @param parser The ReportParser whose flags control the parsing
     * @param errorHandler An ErrorHandler to receive SAX notifications
     * @param metaHandler A MetaHandler to receive MetaHandler notifications
     */
    public ReportContentHandler(ReportParser parser, ErrorHandler errorHandler, MetaHandler metaHandler) {
        this.errorHandler = errorHandler;
        this.metaHandler = metaHandler;
        this.parser = parser;
        this.document = null;
        this.inShapePath = false;
        this.inPreformatted = false;
        this.constructorParamTypes = new Class[1];
        this.constructorArgs = new Object[1];
        try {
            this.constructorParamTypes[0] = Class.forName("java.util.Map");
        } catch(Exception e) {
            throw new InternalError(e.toString());
        }
    }
    
    /**
     * Return the document we constructed
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Per-document state is cleared here and the anonymous-element stack is created; startElement
     * pushes onto that stack without a null check.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        this.document = null;
        this.current = null;
        this.elementStack = new Stack();
    }

    public void startElement(String tagname, AttributeList atts) throws SAXException {
        // Tags are matched after lowercasing, so a bundle key containing uppercase letters would
        // never match any element.
        tagname = (tagname.toLowerCase());
        if (current==null && !tagname.equals(documentTag))
            throw new SAXException("Outer tag is <"+tagname+">, should be <"+documentTag+">");
        Node node = null;
        // Besides the lowercased attributes, the map always carries __tag. Below the root it also
        // has __parent and __document, and __shapepath and __debug are added when those modes are
        // on.
        Map attmap = new HashMap();
        attmap.put("__tag", tagname);
        if (inShapePath)
            attmap.put("__shapepath","");
        if (current!=null) {
            attmap.put("__parent", current);
            attmap.put("__document", current.document);
        }
        String name;
        for (int i=0;i<atts.getLength();i++) {
            name = atts.getName(i);
            // A null name, which AttributeListAdapter returns for attributes outside the report
            // namespace, is left out, and so are namespace declarations starting with xmlns.
            if (name!=null && !name.startsWith("xmlns"))
                attmap.put(name.toLowerCase(), atts.getValue(i));
        }
        // Only the root element's debug attribute changes flag 2: "true" sets it and any other
        // value clears it. Once set, every later node gets __debug.
        if (current==null && attmap.containsKey("debug")) {
            parser.setFlag(2, "true".equals(attmap.get("debug")));
        }
        if (parser.getFlag(2)) {
            attmap.put("__debug","true");
        }
        // br and the page-number tags become nodes built directly rather than through the bundle.
        // link inside head and shapepath inside shape produce no node at all, so they never become
        // current.
        if (tagname.equals("br")) {
            node = new Break(current);
        } else if (tagname.equals("currentpage") || tagname.equals("pagenumber")) {
            String idref = (String)attmap.get("idref");
            if (idref==null) idref = "";
            // The CData text is a fixed marker followed by the idref attribute, or by nothing when
            // idref is absent.
            node = new CData("#^#*)PAGENUMBERHERE(*)("+idref, current);
        } else if (tagname.equals("totalpages")) {
            node = new CData("#^#*)TOTALPAGESHERE(*)(", current);
        } else if (tagname.equals("link") && current.getTag().equals("head")) {
            current.document.addLinkedResource(attmap);
        } else if (tagname.equals("shapepath") && current.getTag().equals("shape")) {
            inShapePath = true;
        } else if (tagClasses.get(tagname)!=null) {
            // A tr directly under a table gets an anonymous tbody, which is pushed and made
            // current. Later rows then see the tbody as current and need no new one, and the
            // table's end tag pops the tbody before closing the table.
            if (tagname.equals("tr") && current instanceof Table) {    // Insert an anonymous TBODY
                Map nmap = new HashMap();
                nmap.put("__tag","tbody");
                if (parser.getFlag(2)) {
                    nmap.put("__debug","true");
                }
                nmap.put("__parent", current);
                nmap.put("__document", current.document);
                nmap.put("__anonymous","true");
                Tbody tbody = new Tbody(nmap);
                elementStack.push(tbody);
                current.addKid(tbody);
                current = tbody;
                if (current.debug) {
                    current.debugLog("CREATED tbody (ANONYMOUS)");
                }
            }
            try {
                Class nodeclass = (Class)tagClasses.get(tagname);
                constructorArgs[0] = attmap;
                node = (Node)nodeclass.getConstructor(constructorParamTypes).newInstance(constructorArgs);
            } catch(InvocationTargetException e) {
                if (e.getTargetException() instanceof SAXException) {
                    throw (SAXException)e.getTargetException();
                } else {
                    e.getTargetException().printStackTrace();
                    throw new InternalError(e.getTargetException().toString());
                }
            } catch(Exception e) {
                throw new InternalError(e.toString());
            }
        }
        if (node!=null) {
            // A child of a CData node is warned about and discarded, and current stays on that
            // node.
            if (current instanceof CData) {
                document.warning("<br>, <currentpage> and <totalpages> tags can't have children: ignoring "+current.getTag());
            } else {
                if (current==null) {
                    // The first node built is the root; it becomes the document and receives the
                    // handlers and locator used for later warnings.
                    document = (Document)node;
                    document.setErrorHandler(errorHandler, metaHandler, locator);
                } else {
                    // Close an anonymous paragraph before a non-inline child,
                    // or open one around an inline child
                    if (!(node instanceof Measurable) && elementStack.size()>0 && elementStack.peek() instanceof Paragraph && elementStack.peek()==current) {
                        if (current.debug) {
                            current.debugLog("ENDED p (ANONYMOUS) DUE TO NON-SPAN CHILD '"+tagname+"'");
                        }
                        elementStack.pop();
                        current = (Node)current.getParent();
                    } else if (node instanceof Measurable && !(current instanceof Paragraph) && !(current instanceof Measurable)) {
                        Map nmap = new HashMap();
                        nmap.put("__tag","p");
                        if (parser.getFlag(2)) {
                            nmap.put("__debug","true");
                        }
                        nmap.put("__parent", current);
                        nmap.put("__document", current.document);
                        nmap.put("__anonymous","true");
                        Paragraph para = new Paragraph(nmap);
                        elementStack.push(para);
                        current.addKid(para);
                        current = para;
                        if (current.debug) {
                            current.debugLog("CREATED p (ANONYMOUS) DUE TO SPAN CHILD "+tagname);
                        }
                    }
                    current.addKid(node);
                }
                // The new node becomes current, so its text and children attach to it until its
                // end tag.
                current = node;
                if (current.debug) {
                    current.debugLog("CREATED "+tagname);
                }
                if ("pre".equals(current.getTag())) {
                    inPreformatted = true;
                }
            }
        } else if (parser.getFlag(0)) {
            if (document!=null) {
                if (!(tagname.equals("shapepath") && "shape".equals(current.getTag())) &&
                        (!(tagname.equals("link") && "head".equals(current.getTag())))) {
                    document.warning("Unknown tag <"+tagname+">: ignoring");
                }
            } else {
                errorHandler.warning(new SAXParseException("Top-level tag <"+tagname+"> not <"+documentTag+">: ignoring",locator));
            }
        }
    }

    public void endElement(String tagname) throws SAXException {
        endElementWithXMP(tagname, "");
    }
    
    /**
     * A plain end tag arrives here with an empty xmp; a non-empty xmp is stored on the node being
     * closed.
     */
    public void endElementWithXMP(String tagname,String xmp) throws SAXException {
        tagname = tagname.toLowerCase();
        // shapepath opened no node, so closing it only clears the flag without moving current.
        if (tagname.equals("shapepath")) {
            inShapePath = false;
        } else if (current instanceof StyleInline) {
            try {
                document.styleParser.parse(((StyleInline)current).getReader(),document.getBaseURL());
            } catch(IOException e) {
                throw new InternalError("Can't load CSS grammar definition: "+e.toString());
            } catch(SAXException e) {
                errorHandler.warning(new SAXParseException(null, locator, e));
            }
            if (current.debug) {
                current.debugLog("ENDED "+tagname);
            }
            current = (Node)current.getParent();
        } else if (tagClasses.get(tagname)!=null || current instanceof CData) {
            // Anonymous wrappers that are current are unwound first. For a td end tag while an
            // anonymous p is open, the p is popped and current moves to the td, which is then
            // closed.
            while (elementStack.size()>0 && elementStack.peek()==current) {
                if (current.debug) {
                    current.debugLog("ENDED "+current.getTag()+" (ANONYMOUS)");
                }
                current = (Node)current.getParent();
                elementStack.pop();
            }
            if (current.debug) {
                current.debugLog("ENDED "+tagname+" me="+current+" parent="+current.getParent());
            }
            if ("pre".equals(current.getTag())) {
                inPreformatted = false;
            }
            if (xmp.length()>0)
                current.setXMP(xmp);
            current = (Node)current.getParent();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text before the root element is ignored.
        if (current==null)
            return;
        if (current instanceof CData && parser.getFlag(1)) {
            document.warning("<br>, <currentpage> and <totalpages> tags can't have children: ignoring text");
        } else {
            String text;
            CData data = null;
            // Text is handled by the kind of node it lands in: kept raw for CSS, split by line
            // inside pre, collapsed in paragraphs and spans, wrapped in an anonymous p in cells,
            // list items and the body, and otherwise dropped.
            if (current instanceof StyleInline) {
                ((StyleInline)current).addChars(ch, start, length);
            } else if (inPreformatted) {
                // A newline directly after the pre start tag is dropped. After that each newline
                // becomes a Break and each run between newlines a CData, so "\nab\ncd" gives ab,
                // Break, cd.
                if (current.isLeaf() && ch[start]=='\n') {
                    start++;
                    length--;
                }
                StringTokenizer st = new StringTokenizer(new String(ch, start, length), "\n", true);
                String str;
                while (st.hasMoreTokens()) {
                    str = st.nextToken();
                    if (str.equals("\n"))
                        current.addKid(new Break(current));
                    else
                        current.addKid(new CData(str, current));
                }
            } else if (current instanceof Paragraph || current instanceof Span) {
                // Leading whitespace is trimmed only at the element's start or after a Break, so a
                // space between inline runs survives; for example "  a \n b " at the start becomes
                // "a b ".
                text = collapseWhitespace(ch, start, length, current.isLeaf() || (current.getLastChild() instanceof Break), false);
                if (text.length()>0)
                    data = new CData(text, current);
            } else if (current instanceof Td || current instanceof ListElement || current instanceof Body) {
                // Whitespace-only text between block children is dropped. Anything else opens an
                // anonymous p that stays current until a non-Measurable sibling or the parent's
                // end tag closes it.
                text = collapseWhitespace(ch, start, length, true, false);
                if (text.length()>0) {
                    Map nmap = new HashMap();
                    nmap.put("__tag","p");
                    if (parser.getFlag(2)) {
                        nmap.put("__debug","true");
                    }
                    nmap.put("__parent", current);
                    nmap.put("__document", current.document);
                    nmap.put("__anonymous","true");
                    Paragraph para = new Paragraph(nmap);
                    elementStack.push(para);
                    current.addKid(para);
                    current = para;
                    if (current.debug) {
                        current.debugLog("CREATED p (ANONYMOUS) DUE TO text '"+text+"'");
                    }
                    data = new CData(text, current);
                }
            } else if (parser.getFlag(1)) {
                text = collapseWhitespace(ch, start, length,true,false);
                if (text.length()>0) {
                    document.warning("<"+current.getTag()+"> kid is text: ignoring");
                }
            }
            if (data!=null)
                current.addKid(data);
        }
    }

    /**
     * Each run of space, tab, CR or LF becomes one space, after trimstart and trimend have
     * stripped such characters from their ends. Zero length, or all-whitespace input with
     * trimstart, yields an empty string.
     */
    private String collapseWhitespace(char[] ch, int start, int length, boolean trimstart, boolean trimend) {
        if (length==0)
            return "";
        StringBuffer sb = new StringBuffer();
        boolean space = false;

        if (trimstart) {
            while (length>0 && (ch[start]==' '||ch[start]=='\n'||ch[start]=='\t'||ch[start]=='\r')) {
                start++;
                length--;
            }
        }
        if (trimend) {
            while (length>0 && (ch[start+length-1]==' '||ch[start+length-1]=='\n'||ch[start+length-1]=='\t'||ch[start+length-1]=='\r')) {
                length--;
            }
        }
        for (int i=start;i<start+length;i++) {
            if (ch[i]==' '||ch[i]=='\n'||ch[i]=='\t'||ch[i]=='\r') {
                if (space)
                    continue;
                sb.append(" ");
                space = true;
            } else {
                space = false;
                sb.append(ch[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The report DTD's public id, in either spelling and any case, is mapped to a context class
     * loader resource using only the last path segment of the system id. For example
     * "dtd/report-1.0.dtd" becomes org/galteza/report/resources/report-1.0.dtd. A missing resource
     * raises InternalError, and other ids return null so the parser resolves them itself.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        InputSource is = null;
        if ("-//big.galteza.org//report".equalsIgnoreCase(publicId) ||
        "-//big.galteza.org/report".equalsIgnoreCase(publicId)) {
            if (systemId == null)
                systemId = "report-1.0.dtd";
            // Use only the file name part of the system id
            String resource = systemId.substring(systemId.lastIndexOf("/")+1);
            resource =  "org/galteza/report/resources/"+resource;
            if (Thread.currentThread().getContextClassLoader().getResource(resource)==null) {
                throw new InternalError("Unable to load DTD from JAR (resource name is \""+resource+"\")");
            }
            is = new InputSource(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource));
        }
        return is;
    }
}
