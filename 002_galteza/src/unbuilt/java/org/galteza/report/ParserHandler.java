/*
 * Builds a report's Node tree from SAX 1 events, with a Document at the root. The static block
 * maps lowercase tag names to Node classes through a resource bundle. startElement makes each node
 * by reflection from an attribute map, or as a CData marker for the page tags, and inserts
 * implicit Tbody and Paragraph wrappers. endElement climbs back up, and characters turns text into
 * CData children under the active whitespace rules. setDocumentLocator must run before the first
 * element because it creates the openNodes stack, and getDocument returns the finished root.
 */
package org.galteza.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ParserHandler extends HandlerBase
{
    /**
     * Keys are interned lowercase tag names and values are loaded Class objects, filled once at
     * class load. startElement compares tags with ==, so every key must stay interned.
     */
    private static final Map elementClasses = new HashMap();
    /**
     * Each stylesheet name is parsed once and kept for the life of the class; loadStylesheet is
     * the only writer.
     */
    private static final Map stylesheetCache = new HashMap();
    /**
     * Set in the static block to the tag whose class name equals encodedStrings[63], the same name
     * later loaded as documentClass. startElement rejects any first element that is not this tag.
     */
    static String rootTag = null;
    /**
     * Assigned in the static block to the tag mapped to a second fixed class name.
     */
    static String alternateTag = null;

    /**
     * Starts as encodedStrings[8]. A stylesheet attribute on the root element or a matching system
     * ID in resolveEntity can replace it before the Document is built.
     */
    private String stylesheetName = encodedStrings[8];
    private Locator locator;
    /**
     * One-element arrays reused for every reflective constructor call. ctorArgs[0] is overwritten
     * per element, so one handler serves one parse at a time.
     */
    private final Class[] ctorParamTypes;
    private final Object[] ctorArgs;
    /**
     * Holds only the Tbody and Paragraph nodes this handler inserts itself. endElement pops them
     * while they are current, so they close before the element the markup really ends.
     */
    private Stack openNodes; 
    private Node currentNode;
    private ErrorHandler errorHandler;
    private MetaHandler metaHandler;
    private Document document;
    private ReportParser parser;
    /**
     * preserveWhitespace is set on entering a whitespace-preserving Paragraph, Span or Input and
     * cleared in endElementWithXMP. inVerbatim is true between the start and end of tag
     * encodedStrings[16].
     */
    private boolean preserveWhitespace, inVerbatim;

    /**
     * Filled at class load by decodeString, so each entry is interned and can be compared with ==
     * against interned tag names. It is declared before the static block, which therefore can
     * already read encodedStrings[63].
     */
    private static String[] encodedStrings = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        };
    
    static {
    	// This will fail fast if any of the classes aren't found
        try {
            // Each key in this bundle is a tag name and each value is the fully qualified class of
            // the Node built for it.
            ResourceBundle rb = ResourceBundle.getBundle(decodeString(toXorChars("")));
            for (Enumeration e = rb.getKeys() ; e.hasMoreElements() ;) {
                // Interning here is what lets startElement use == on tag names.
                String tag = ((String)e.nextElement()).intern();
                String clas = rb.getString(tag);
                if (clas.equals(encodedStrings[63]))
                    rootTag = tag;
                else if (clas.equals(decodeString(toXorChars(""))))
                    alternateTag = tag;
                // Class.forName throws on a missing class, so one bad bundle entry makes class
                // initialization fail instead of failing later at that tag.
                elementClasses.put(tag, Class.forName(clas));
            }
        } catch (Exception e) {
            // Any failure while loading the tag map becomes an InternalError, which leaves the
            // class unusable.
            throw new InternalError(decodeString(toXorChars(""))+e);
        }
    }

    /**
     * Drops the finished tree so it can be collected. openNodes stays null until the next
     * setDocumentLocator.
     */
    public void reset() { document = null; currentNode = null; openNodes = null; }

    /**
     * Element classes must declare a public constructor taking exactly the type named by
     * encodedStrings[9], since that Class is what getConstructor looks up in startElement. If that
     * type cannot be loaded, the handler cannot be built at all.
     */
    public ParserHandler(ReportParser parser, ErrorHandler errorHandler, MetaHandler metaHandler)
    {
        this.errorHandler = errorHandler;
        this.metaHandler = metaHandler;
        this.parser = parser;
        document = null;
        inVerbatim = false;
        preserveWhitespace = false;
        ctorParamTypes = new Class[1];
        ctorArgs = new Object[1];
        try {
            ctorParamTypes[0] = Class.forName(encodedStrings[9]);
        } catch (Exception e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Reads the resource named encodedStrings[13] + stylesheet + encodedStrings[14] in charset
     * encodedStrings[11] and parses it with a null base URL. A missing resource or an IOException
     * becomes an InternalError rather than a SAX error.
     */
    private static CSS loadStylesheet(String stylesheet)
    {
        // Only a name not yet cached triggers a read and a parse.
        if (stylesheetCache.get(stylesheet)==null) {
            CSS css = null;
            Object o = null;
            try {
                InputStream in = getResourceFromJar(encodedStrings[13]+stylesheet+encodedStrings[14]);
                if (in==null)
                    throw new InternalError(encodedStrings[10]+stylesheet+encodedStrings[12]);
                css = new CSS();
                css.parse(new InputStreamReader(in, encodedStrings[11]), null);
            } catch (IOException e) {
                throw new InternalError(e.toString());
            }
            // The parsed CSS goes into the shared cache. startElement wraps it in new CSS(...)
            // before giving it to a Document.
            stylesheetCache.put(stylesheet, css);
        }
        return (CSS)stylesheetCache.get(stylesheet);
    }

    /**
     * Null until the root element has started, and again after reset.
     */
    public Document getDocument() { return document; }

    /**
     * Tries the thread's context class loader first. On a miss it uses the class loader of the
     * class named encodedStrings[31], loaded once and kept in resourceClass. Returns null if
     * neither loader finds the name.
     */
    public static final InputStream getResourceFromJar(String name) {
        Object o = null;
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in==null)
            in = (resourceClass==null ? (resourceClass=loadClass(encodedStrings[31])) : resourceClass).getClassLoader().getResourceAsStream(name);
        return in;
    }

    /**
     * Only the two public IDs encodedStrings[24] and [27] are served locally. For them a null
     * system ID defaults to encodedStrings[25], and the text after its lastIndexOf marker is
     * prefixed with encodedStrings[23] to form a resource path. Any other public ID returns null,
     * so the parser resolves the entity itself.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        InputSource source = null;
        if (encodedStrings[24].equalsIgnoreCase(publicId) || encodedStrings[27].equalsIgnoreCase(publicId)) {
            if (systemId==null)
                systemId = encodedStrings[25];
            systemId = encodedStrings[23]+systemId.substring(systemId.lastIndexOf("")+1);
            InputStream in = getResourceFromJar(systemId);
            if (in==null)
                throw new InternalError(encodedStrings[28]+systemId+encodedStrings[30]);
            source = new InputSource(in); 
        }
        // A system ID containing encodedStrings[29] switches the stylesheet to encodedStrings[26].
        // This must happen before the root element starts, because the Document reads
        // stylesheetName when it is built.
        if (systemId.indexOf(encodedStrings[29])>=0)
            stylesheetName = encodedStrings[26];

        return source;
    }

    /**
     * The parser calls this before any content event, so it is the per-parse reset point. It also
     * creates openNodes, which startElement and endElement need.
     */
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
        document = null;
        currentNode = null;
        openNodes = new Stack();
    }

    /**
     * Turns one element into a Node, or into a side effect such as a linked resource or verbatim
     * mode, and moves currentNode down into it.
     */
    public void startElement(String tagName, AttributeList atts) throws SAXException
    {
        // Lowercased and interned so the == tests against rootTag and encodedStrings entries below
        // match.
        tagName = tagName.toLowerCase().intern();
        // Only the first element can see currentNode as null, so this enforces rootTag as the
        // document element.
        if (currentNode==null && tagName != rootTag) {
            throw new SAXException(encodedStrings[57]+tagName+encodedStrings[40]+rootTag+"");
        }
        // Every node's attribute map carries its tag under encodedStrings[5] and, below the root,
        // the owning Document under encodedStrings[4]. Attribute names are lowercased, and those
        // starting with encodedStrings[74] are dropped.
        Map attributes = new HashMap();
        attributes.put(encodedStrings[5], tagName);
        if (currentNode != null)
            attributes.put(encodedStrings[4], currentNode.document);
        for (int i=0;i<atts.getLength();i++) {
            String name = atts.getName(i);
            if (name != null && !name.startsWith(encodedStrings[74]))
                attributes.put(name.toLowerCase(), atts.getValue(i)); 
        }

        // Only the root element may choose the stylesheet. The attribute is removed so it does not
        // reach the Document as an ordinary attribute.
        if (currentNode==null && attributes.containsKey(encodedStrings[39])) {
            stylesheetName = (String)attributes.get(encodedStrings[39]);
            attributes.remove(encodedStrings[39]);
        }

        // A root attribute sets parser flag 2 when its value equals encodedStrings[1]. While that
        // flag is on, each later map gets encodedStrings[3] = encodedStrings[1] and start tags are
        // logged.
        if (currentNode==null && attributes.containsKey(encodedStrings[51])) {
            parser.setFlag(2, encodedStrings[1].equals(attributes.get(encodedStrings[51]))); 
            attributes.remove(encodedStrings[51]);
        }

        if (parser.getFlag(2))
            attributes.put(encodedStrings[3], encodedStrings[1]);

	if (parser.getFlag(2)) Node.debugLogStatic(encodedStrings[50]+tagName+"");

        // Elements nested inside the verbatim tag are marked with attribute encodedStrings[76].
        if (inVerbatim)
            attributes.put(encodedStrings[76], "");

        Node newNode = null;
        if (tagName == encodedStrings[41])
            newNode = new Break(currentNode);
        else if (tagName == encodedStrings[59] || tagName == encodedStrings[69]) {
            String fileName = (String)attributes.get(encodedStrings[71]);
            String alt = (String)attributes.get(encodedStrings[56]);
            String decStr = (String)attributes.get(encodedStrings[70]);
	    if (alt == null)
		alt = encodedStrings[67];
	    // A non-numeric digit count throws NumberFormatException out of startElement.
	    int digits = (decStr == null) ? 3 : Integer.parseInt(decStr);

            int type = 0;
            // An alt value matching none of the names below leaves type 0.
            if (alt == null || encodedStrings[67].equalsIgnoreCase(alt))
                type = 0;
   
            if (encodedStrings[37].equalsIgnoreCase(alt))
                type = 1;
            else if (encodedStrings[44].equalsIgnoreCase(alt))
                type = 2;
            else if (encodedStrings[43].equalsIgnoreCase(alt))
                type = 4;
            else if (encodedStrings[46].equalsIgnoreCase(alt))
                type = 3;
            else if (encodedStrings[52].equalsIgnoreCase(alt))
                type = 5;
            else if (encodedStrings[47].equalsIgnoreCase(alt))
                type = 11;
	    else if (encodedStrings[75].equalsIgnoreCase(alt))
		type = 6;
	    else if (encodedStrings[49].equalsIgnoreCase(alt))
		type = 7;
	    else if (encodedStrings[65].equalsIgnoreCase(alt))
		type = 8;
	    else if (encodedStrings[34].equalsIgnoreCase(alt))
		type = 10;
            else if (encodedStrings[60].equalsIgnoreCase(alt))
                type = 9;
            // A missing file name adds no chars, so the marker is just the prefix plus two chars.
            int len = fileName == null ? 0 : fileName.length();
	    char[] pageRef = new char[CData.pageRefPrefix.length + 2 + len];
	    System.arraycopy(CData.pageRefPrefix, 0, pageRef, 0, CData.pageRefPrefix.length);
	    pageRef[CData.pageRefPrefix.length] = (char)(type + 48); // the letter type
	    pageRef[CData.pageRefPrefix.length+1] = (char)(digits + 48); // the number of padding digits required
            if (fileName!=null)
                System.arraycopy(fileName.toCharArray(), 0, pageRef, CData.pageRefPrefix.length + 2 , fileName.length());
	    newNode = new CData(pageRef, 0, pageRef.length, currentNode);
        } else if (tagName == encodedStrings[68]) {
            String alt = (String)attributes.get(encodedStrings[56]);
            String decStr = (String)attributes.get(encodedStrings[70]);
	    if (alt == null)
		alt = encodedStrings[67];
	    int digits = (decStr == null) ? 3 : Integer.parseInt(decStr);

            int type = 0;
            if (alt == null || encodedStrings[67].equalsIgnoreCase(alt))
                type = 0;
   
            if (encodedStrings[37].equalsIgnoreCase(alt))
                type = 1;
            else if (encodedStrings[44].equalsIgnoreCase(alt))
                type = 2;
            else if (encodedStrings[43].equalsIgnoreCase(alt))
                type = 4;
            else if (encodedStrings[46].equalsIgnoreCase(alt))
                type = 3;
            else if (encodedStrings[52].equalsIgnoreCase(alt))
                type = 5;
            else if (encodedStrings[47].equalsIgnoreCase(alt))
                type = 11;
	    else if (encodedStrings[75].equalsIgnoreCase(alt))
		type = 6;
	    else if (encodedStrings[49].equalsIgnoreCase(alt))
		type = 7;
	    else if (encodedStrings[65].equalsIgnoreCase(alt))
		type = 8;
	    else if (encodedStrings[34].equalsIgnoreCase(alt))
		type = 10;
            else if (encodedStrings[60].equalsIgnoreCase(alt))
                type = 9;


	    char[] cData = new char[CData.pageCountPrefix.length + 2];
	    System.arraycopy(CData.pageCountPrefix, 0, cData, 0, CData.pageCountPrefix.length);
	    cData[CData.pageCountPrefix.length] = (char)(type + 48); // the letter type
	    cData[CData.pageCountPrefix.length+1] = (char)(digits + 48); // the number of padding digits required
	    newNode = new CData(cData, 0, cData.length, currentNode);
        } else if (tagName == encodedStrings[42] && currentNode.getTag().equals(encodedStrings[73])) {
            currentNode.document.addLinkedResource(attributes);
        } else if (tagName == encodedStrings[16] && currentNode.getTag().equals(encodedStrings[61])) {
            inVerbatim = true;
        } else if (elementClasses.get(tagName)!=null) {
            // Add tbody to any table without one
            if (tagName == encodedStrings[72] && currentNode instanceof Table) {
                Map attr = new HashMap();
                attr.put(encodedStrings[5], encodedStrings[62]);
                if (parser.getFlag(2))
                    attr.put(encodedStrings[3], encodedStrings[1]);
                attr.put(encodedStrings[4], currentNode.document);
                attr.put(encodedStrings[2], encodedStrings[1]); 
                Node tbody = new Tbody(attr);
                tbody.setAttributes(attr);
                openNodes.push(tbody);
                currentNode.addKid(tbody);
                currentNode = tbody;
                if (currentNode.debug) currentNode.debugLog(encodedStrings[32]);
            }

            try {
                Class c = (Class)elementClasses.get(tagName);
                // The Document takes its locale from attribute encodedStrings[77] (falling back to
                // the JVM default), stored under encodedStrings[35], and its own CSS copy built
                // from the cached stylesheet. It also receives the error and meta handlers and the
                // locator.
                if (c == (documentClass==null ? (documentClass = loadClass(encodedStrings[63])) : documentClass)) {
                    Locale defaultLocale = Node.parseLocale((String)attributes.get(encodedStrings[77]), Locale.getDefault());
                    attributes.put(encodedStrings[35], defaultLocale);
                    attributes.remove(encodedStrings[77]);
                    attributes.put(encodedStrings[54], new CSS(loadStylesheet(stylesheetName)));
                    newNode = new Document(attributes);
                    ((Document)newNode).setErrorHandler(errorHandler, metaHandler, locator);
                } else {
                    // Other elements get a parsed locale only when they declare one, so they can
                    // inherit it otherwise.
                    String localeText = (String)attributes.get(encodedStrings[77]);
                    if (localeText != null) {
                        Locale defaultLocale = Node.parseLocale(localeText, Locale.getDefault());
                        attributes.put(encodedStrings[35], defaultLocale);
                        attributes.remove(encodedStrings[77]);                
                    }
                    ctorArgs[0] = attributes;
                    // Calls the single constructor whose parameter type was fixed in the
                    // constructor of this handler, passing the attribute map.
                    newNode = (Node)c.getConstructor(ctorParamTypes).newInstance(ctorArgs);
                }
            } catch (InvocationTargetException e)  {
                // A SAXException thrown inside a Node constructor is rethrown unchanged so the
                // parser reports it. Any other failure becomes an InternalError.
                if (e.getTargetException() instanceof SAXException)
                    throw (SAXException)e.getTargetException();
                e.getTargetException().printStackTrace();
                throw new InternalError(e.getTargetException().toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new InternalError(e.toString());
            }
            // Attributes are applied again after construction through setAttributes.
            newNode.setAttributes(attributes);
        } else if (parser.getFlag(0)) {
            if (document!=null)
                document.warning(encodedStrings[55]+tagName+encodedStrings[36]);
            else 
                errorHandler.warning(new SAXParseException(encodedStrings[38]+tagName+encodedStrings[64]+rootTag+encodedStrings[36], locator));
        }

        if (newNode != null) {
            // Elements cannot nest inside text. The new node is discarded with a warning and
            // currentNode stays the CData.
            if (currentNode instanceof CData) {
                document.warning(encodedStrings[33]+currentNode.getTag()); 
            } else {
                // The first node built is always the Document, since the root check forces rootTag
                // and rootTag maps to documentClass.
                if (currentNode == null)
                    document = (Document)newNode;
                else {
                    // Close an open paragraph if a block element is placed inside it
                    if (openNodes.size()>0 && openNodes.peek() instanceof Paragraph && !(newNode instanceof CData) && newNode.getAttribute(Atts.DISPLAY) != encodedStrings[53]) {
                        if (currentNode.debug) currentNode.debugLog(encodedStrings[48]+tagName+"");
                        openNodes.pop();
                        currentNode = currentNode.getParent();
                    }

                    // Or wrap inline content in a paragraph when the current node is a block
                    else if (!(currentNode instanceof Paragraph) && currentNode.getAttribute(Atts.DISPLAY) != encodedStrings[53] && (newNode instanceof CData || newNode.getAttribute(Atts.DISPLAY) == encodedStrings[53])) {
                        Map attr = new HashMap();
                        attr.put(encodedStrings[5], "");
                        if (parser.getFlag(2))
                            attr.put(encodedStrings[3], encodedStrings[1]);
                        attr.put(encodedStrings[4], currentNode.document);
                        attr.put(encodedStrings[2], encodedStrings[1]); 
                        Node parag = new Paragraph(attr);
                        parag.setAttributes(attr);
                        openNodes.push(parag);
                        currentNode.addKid(parag);
                        currentNode = parag;
                        if (currentNode.debug) currentNode.debugLog(encodedStrings[45]+tagName);
                    }
                    currentNode.addKid(newNode);
                }
                // The new node becomes current, so its children and text attach to it until its
                // end tag.
                currentNode = newNode;
                if (currentNode.debug) currentNode.debugLog(encodedStrings[58]+tagName);
                // Whitespace preservation starts at a Paragraph or Span whose whitespace attribute
                // is encodedStrings[20], or at an Input of type encodedStrings[66].
                if (((currentNode instanceof Paragraph || currentNode instanceof Span) && currentNode.getAttribute(Atts.WHITESPACE) == encodedStrings[20]) ||
                        (currentNode instanceof Input && currentNode.getAttribute(Atts.TYPE) == encodedStrings[66]))
                    preserveWhitespace = true;
            }
        }
    }

    /**
     * A plain end tag carries no XMP metadata, so the empty string skips setXMP.
     */
    public void endElement(String tagName) throws SAXException {
        endElementWithXMP(tagName, "");
    }
    
    /**
     * tagName is lowercased but not interned here, so named tags are matched with equals instead
     * of ==.
     */
    public void endElementWithXMP(String tagName, String xmpString) throws SAXException
    {
        tagName = tagName.toLowerCase();
	if (parser.getFlag(2)) Node.debugLogStatic(encodedStrings[19]+tagName+"");
        // Ending the verbatim tag only clears the flag; no node was pushed for it.
        if (tagName.equals(encodedStrings[16]))
            inVerbatim = false;
        else if (currentNode instanceof StyleInline) {
            if (currentNode.getTag().equals(encodedStrings[17])) {
                document.addJavascript(((StyleInline)currentNode).getContents()); 
            } else {
                try {
                    CSS style = new CSS();
                    style.parse(((StyleInline)currentNode).getReader(), document.getBaseURL());
                    document.css.merge(style);
                } catch (IOException e) {
                    errorHandler.warning(new SAXParseException(null, locator, e));
                }
            }
            if (currentNode.debug) currentNode.debugLog(encodedStrings[15]+tagName);
            currentNode = currentNode.getParent();
        } else if (elementClasses.get(tagName)!=null || currentNode instanceof CData) {
            while (openNodes.size()>0 && openNodes.peek() == currentNode) {
                if (currentNode.debug) currentNode.debugLog(encodedStrings[15]+currentNode.getTag()+encodedStrings[18]);
                currentNode = currentNode.getParent();
                openNodes.pop();
            }
            if (currentNode.debug) currentNode.debugLog(encodedStrings[15]+tagName+encodedStrings[21]+currentNode+encodedStrings[22]+currentNode.getParent());
            // Preservation ends when leaving an Input or the node that set the whitespace itself,
            // not one that only inherited it.
            if (preserveWhitespace && 
                (currentNode instanceof Input ||
                 (currentNode.getStringAttribute(Atts.WHITESPACE)==encodedStrings[20] && !currentNode.isAttributeInherited(Atts.WHITESPACE)))) {
                preserveWhitespace = false;
            }
            // Metadata is attached to the element being closed, before moving up to its parent.
            if (xmpString.length()>0)
                currentNode.setXMP(xmpString);
            currentNode = currentNode.getParent();
        }
    }
    
    /**
     * Text before the root element is ignored. Tabs are rewritten to spaces in the parser's own
     * buffer before any branch reads it.
     */
    public void characters(char ch[], int start, int length) throws SAXException
    {
        if (currentNode == null) 
            return;
        
        for (int i = start; i < start+length; i++)
            if (ch[i] == '\t')
                ch[i] = ' ';

        // With flag 1 on, text inside a CData marker element is only warned about and not stored.
        if (currentNode instanceof CData && parser.getFlag(1)) {
            document.warning(encodedStrings[7]);
        } else {
            CData cdata = null;
            if (currentNode instanceof StyleInline) {
                ((StyleInline)currentNode).addChars(ch, start, length);
            } else if (preserveWhitespace) {
                // In preserve mode a node with no children drops leading spaces and CRs up to and
                // including the first newline. The rest is split at each newline: "ab\ncd" gives
                // CData "ab", a Break, then CData "cd". Empty lines yield only a Break.
                if (currentNode.isLeaf()) {
                    // Skip initial white space
                    while (length > 0) {
                        char c = ch[start];
                        if (c == '\n' || c == ' ' || c == '\r') {
                            start++;
                            length--;
                            if (c == '\n')
                                break;
                        } else
                            break;
                    }
                }
                int cNewline = 0;
                for (int c=0;c<length;c++) {
                    if (ch[start+c] == '\n') {         // New line
                        if (cNewline!=c)                // Only if there's actually something in the newline
                            currentNode.addKid(new CData(ch, cNewline+start, c-cNewline, currentNode));
                        currentNode.addKid(new Break(currentNode));
                        cNewline = c+1;
                    }
                }
                if (cNewline!=length)
                    currentNode.addKid(new CData(ch, cNewline+start, length-cNewline, currentNode));
            } else if (currentNode instanceof Paragraph || currentNode instanceof Span) {
                // Leading whitespace is dropped at the start of the node, after a Break, or when
                // no earlier child is text or a Span, so spacing between words survives.
                boolean strip = currentNode.isLeaf() || currentNode.getLastChild() instanceof Break;
                if (!strip) {    // Strip unless an earlier child is text or a span
                    strip = true;
                    for (int i=currentNode.kids.size()-1;strip&&i>=0;i--)
                        if ((currentNode.kids.get(i) instanceof CData) || (currentNode.kids.get(i) instanceof Span))
                            strip = false;
                }

                // Skip leading whitespace
                if (strip) {
                    int newlength = skipLeadingWhitespace(ch, start, length);
                    start += (length-newlength);
                    length = newlength;
                }                   

                int newlength = collapseWhitespace(ch, start, length);
                if (newlength > 0)
                    cdata = new CData(ch, start, newlength, currentNode);
            } else if (currentNode instanceof Td || currentNode instanceof ListElement || currentNode instanceof Body) {
                int newlength = skipLeadingWhitespace(ch, start, length);
                int newstart = start+(length-newlength);
                newlength = collapseWhitespace(ch, newstart, newlength);
                if (newlength > 0) {
                    Map map = new HashMap();
                    map.put(encodedStrings[5], "");
                    if (parser.getFlag(2))
                        map.put(encodedStrings[3], encodedStrings[1]);
                    map.put(encodedStrings[4], currentNode.document);
                    map.put(encodedStrings[2], encodedStrings[1]); 
                    Node newNode = new Paragraph(map);
                    newNode.setAttributes(map);
                    openNodes.push(newNode);
                    currentNode.addKid(newNode);
                    currentNode = newNode;
                    if (currentNode.debug) currentNode.debugLog(encodedStrings[6]+new String(ch, newstart, newlength)+"");
                    cdata = new CData(ch, newstart, newlength, currentNode);
                }
            } else if (currentNode instanceof Option) {
                int newlength = skipLeadingWhitespace(ch, start, length);
                int newstart = start+(length-newlength);
                newlength = skipTrailingWhitespace(ch, newstart, newlength);
                newlength = collapseWhitespace(ch, newstart, newlength);
                ((Option)currentNode).addContent(new String(ch, newstart, newlength));
            } else {
                // Text in any other element is dropped. With flag 1 on, a warning is raised only
                // if something other than whitespace was present.
                if (parser.getFlag(1)) {
                    // Look to see if CData will appear - if it does then warn unless spaces
                    int newlength = skipLeadingWhitespace(ch, start, length);
                    int newstart = start+(length-newlength);
                    newlength = collapseWhitespace(ch, newstart, newlength);
                    if (newlength > 0)
                        document.warning(""+currentNode.getTag()+encodedStrings[0]);
                }
            }

            if (cdata != null)
                currentNode.addKid(cdata);
        }
    }

    /**
     * Returns the remaining length only. Callers rebuild the start as start + (old length - new
     * length).
     */
    private static final int skipLeadingWhitespace(char[] ch, int start, int length) {
        while (length > 0) {
            char c = ch[start];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                start++;
                length--;
            } else
                break;
        }
        return length;
    }

    /**
     * Returns the length after dropping trailing spaces, tabs, newlines and CRs; start does not
     * move.
     */
    private static final int skipTrailingWhitespace(char[] ch, int start, int length) {
        int i=0;
        while (length > 0) {
            char c = ch[start+length-1];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                length--;
            } else
                break;
        }
        return length;
    }

    /**
     * Works in place: newlines, tabs and CRs become spaces, then inner runs of spaces are closed
     * up by shifting the tail left. "a   bc" becomes "a bc", length 4. A trailing run ends up as
     * one space: "ab   " returns length 3, "ab ".
     */
    private static final int collapseWhitespace(char[] c, int start, int length) {
	int cSpace = -1;
	for (int i = start+length-1 ; i >= start; i--) {
            char ch = c[i];
            if (ch == '\n' || ch == '\t' || ch == '\r')
                c[i] = ' '; 
        }

	for (int i = 0 ; i < length-1 ; i++) {
            char ch = c[start+i];
            if (cSpace < 0 && ch == ' ') {
                cSpace = i;
            } else if (ch != ' ') {
                if (cSpace >= 0 && cSpace < i - 1) {
                    int d = i - cSpace - 1;
                    System.arraycopy(c, start+i, c, start+cSpace + 1, length-i);
                    i -= d;
                    length -= d;
                }
                cSpace = -1;
            }
        }
        if (cSpace!=-1 && c[start+length-1]==' ')
            length = cSpace + 1;        // Strip trailing spaces
        return length;
    } 

    /**
     * Filled lazily by loadClass the first time getResourceFromJar or startElement needs them.
     */
    static Class resourceClass, documentClass;
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so static
     * callers need no throws clause.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // *****************************************************
    //
    // String decoding methods
    //
    private static char[] toXorChars(String str) {
        // Only a one-char input is changed, XORed with 94. Longer input is returned as its char
        // array.
        char[] ch = str.toCharArray();
        if (ch.length == 1) ch[0]^=94;
        return ch;
    }


    /**
     * XORs each char in place with a key that repeats every five positions. The interned result is
     * what lets encodedStrings entries be compared with ==.
     */
    private static String decodeString(char[] ac) {
        for (int i = 0,j = ac.length; i < j; i++)
            ac[i] = (char)(ac[i] ^ ((char) (new int[] {
                4, 48, 82, 22, 94
            }[(i % 5)])));

        return new String(ac).intern();
    }

    // *****************************************************
    
}
