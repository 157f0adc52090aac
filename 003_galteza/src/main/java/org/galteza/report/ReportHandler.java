/*
 * Translates SAX events into calls on a ReportContentHandler. Each element with no namespace or
 * with the report namespace starts a fresh StringBuffer, which is pushed on a stack. Markup and
 * text from other namespaces are serialized into the top buffer, and depth counts how many of
 * those foreign elements are open. When a report element ends, its buffer's text goes to
 * endElementWithXMP, and the enclosing element's buffer becomes current again.
 */
package org.galteza.report;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that passes elements in the report namespace to the builder,
 * and collects elements from any other namespace as raw XML text which is
 * handed to the builder when the enclosing report element ends.
 */
class ReportHandler extends DefaultHandler {
    
    private final static String NAMESPACE="http://big.galteza.org/products/report";

    private final ReportContentHandler builder;
    private final SaxReportParser context;	
    /**
     * Buffer of the innermost open report element. It is null before the first report element and
     * after the outermost one ends, and at those times a foreign element is rejected.
     */
    private StringBuffer currentBuffer;
    private Stack bufferStack;
    /**
     * Number of foreign elements currently open. While it is zero, character data belongs to the
     * report element itself and goes straight to the builder.
     */
    private int depth;
    
    public void reset() {
        builder.reset();
    }
    
    public ReportHandler(SaxReportParser context, ReportContentHandler builder) {
        this.context = context;
        this.builder = builder;
        bufferStack = new Stack();
    }
    
    public Document getDocument() {
        return builder.getDocument();
    }

    public void setDocumentLocator(Locator locator) {
        builder.setDocumentLocator(locator);
    }
    
    public void startElement(String namespace, String localname, String qname, Attributes attributes) throws SAXException {
        if (namespace.length()==0 || namespace.equals(NAMESPACE)) {
            // Without namespace processing, SAX leaves the local name empty, so the qualified name
            // is used instead.
            if (localname.length() == 0) {
                localname = qname;
            }
            builder.startElement(localname, new AttributeListAdapter(this, attributes));
            currentBuffer = new StringBuffer();
            bufferStack.push(currentBuffer);
        }
        else {
            if (currentBuffer != null) {
                currentBuffer.append("<"+qname);
                for (int i=0;i<attributes.getLength();i++) {
                    // Attribute values are escaped so the buffered text stays well-formed; for
                    // example, a"b becomes a&quot;b.
                    currentBuffer.append(" "+attributes.getQName(i)+"=\""+escape(attributes.getValue(i)) + "\"");
                }
                currentBuffer.append(">");
                depth++;
            }
            else {
                throw new SAXException("Outer tag <"+qname+"> must be in "+NAMESPACE+" namespace");
            }
        }
    }
	
    public void endElement(String namespace, String elname, String qname) throws SAXException {
        if (namespace.length()==0 || namespace.equals(NAMESPACE)) {
            if (elname.length() == 0) {
                elname = qname;
            }
            // The buffer holds the foreign markup and text collected while this element was
            // innermost. Popping it afterwards lets the parent's buffer resume collecting.
            builder.endElementWithXMP(elname, currentBuffer.toString());
            bufferStack.pop();
            currentBuffer = (bufferStack.isEmpty() ? null : (StringBuffer)bufferStack.peek());
        }
        else {
            if (currentBuffer != null) {
                currentBuffer.append("</"+qname+">");
                depth--;
            }
        }
    }
	
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentBuffer == null || depth==0) {
            builder.characters(ch, start, length);
        }
        else {
            currentBuffer.append(escape(new String(ch,start,length)));
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (currentBuffer != null && depth != 0) {
            // Whitespace needs no escaping and is kept only inside foreign markup; anywhere else
            // it is dropped.
            currentBuffer.append(new String(ch,start,length));
        }
    }

    public InputSource resolveEntity(String publicID, String systemID) throws SAXException {
        return builder.resolveEntity(publicID,systemID);
    }

    /**
     * Replaces &, <, > and the double quote with entity references, so x<y&z becomes x&lt;y&amp;z;
     * every other character passes through unchanged.
     */
    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if (c=='&') sb.append("&amp;");
            else if (c=='<') sb.append("&lt;");
            else if (c=='>') sb.append("&gt;");
            else if (c=='"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }
}
