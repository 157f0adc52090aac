/*
 * Builds a SAX reader once in the constructor, then turns report XML into a PDF. The constructor
 * picks the reader in one of two ways: it loads a caller-named class, or it runs a chain of
 * fallbacks, and then it sets three features. Each parse call makes a fresh HandlerAdapter around
 * a new ParserHandler and installs them on the reader. It then parses and passes the handler's
 * document to postparse. The adapter sends elements of the report's own namespace to the
 * ParserHandler. It writes elements of other namespaces as text into the buffer of the nearest
 * enclosing own element.
 */
package org.galteza.report;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.PDF;
import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

class ReportParser2 extends ReportParser {

	/**
	 * Holds the property names, class names, feature names and messages used below; each entry is
	 * built at class load by xorChars and then xorString.
	 */
	private static String[] lookupStrings = {
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars(""))
	};

	private XMLReader reader;

	/**
	 * With a class name, only that reader class is tried and its failure propagates. With null,
	 * each fallback's failure is swallowed, so only the final null check reports that nothing
	 * loaded.
	 */
	public ReportParser2(String classname) throws SAXException
	{
		if (classname==null) {
			// The default factory lookup is tried first only when the system property named by the
			// table entry is set.
			if (System.getProperty(lookupStrings[3])!=null) {
				try {
					reader = XMLReaderFactory.createXMLReader();
				} catch (Exception e) {  }
			}
			// At least try to load a JAXP parser, if there is one
			if (reader==null) {
				int phase = 0; // 1 = class lookup succeeded, 11 = parser has the required method
				// phase stays 0 if the class lookup fails, becomes 1 once the class is found, and
				// becomes 11 only when the parser class has the named method. getMethod throws
				// rather than returning null when the method is missing, so a parser without it
				// leaves phase at 1.
				try {
					Class.forName(lookupStrings[12]);
					phase = 1;
					SAXParser p = SAXParserFactory.newInstance().newSAXParser();
					try {
						if (p.getClass().getMethod(lookupStrings[8]) != null) {
							phase = 11;
						}
					} catch (Exception e) { /* ignore */ }
				} catch (Throwable t) {}
				if (phase==11) {
					try {
						reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					} catch (Throwable t) {
						// Dropping back to 1 makes the message below print as it does for a parser
						// without the method.
						System.err.println(
							lookupStrings[10]+
							t.toString()+
							lookupStrings[11]
						);
						phase = 1;
					}
				}
				if (phase==1) {        
					System.err.println(lookupStrings[4]);
				}
			}
			// Last resort: two named reader classes in turn; the inner null checks let the second
			// run only if the first did not load.
			if (reader==null) {
				try {
					if (reader==null) {
						reader = XMLReaderFactory.createXMLReader(
							lookupStrings[13]
						);
					}
				} catch (Exception e) {         }
				try {
					if (reader==null) {
						reader = XMLReaderFactory.createXMLReader(
							lookupStrings[16]
						);
					}
				} catch (Exception e) {         }
				if (reader!=null)
					System.err.println(lookupStrings[9]+reader.getClass()+lookupStrings[15]);
			}
		} else {
			reader = XMLReaderFactory.createXMLReader(classname);
		}
		if (reader==null)
			throw new SAXException(lookupStrings[7]);
		// These features are set on every reader, including one named by the caller; a reader that
		// rejects one throws a SAXException subclass out of the constructor.
		reader.setFeature(lookupStrings[5], false);
		reader.setFeature(lookupStrings[6], true);
		reader.setFeature(lookupStrings[14], true);
	}

	/**
	 * Uses the reader built in the constructor; synchronized because the handlers are installed on
	 * that shared reader for each call.
	 */
	public synchronized PDF parse(InputSource source) throws IOException, SAXException
	{
		if (source==null)
			throw new NullPointerException(lookupStrings[0]);

		HandlerAdapter adapter = new HandlerAdapter(this, new ParserHandler(this,errorhandler,metahandler));
		reader.setContentHandler(adapter);
	    reader.setEntityResolver(adapter);
	    reader.setErrorHandler(errorhandler);
	    reader.parse(source);
	    // postparse gets the document built during this parse, and the handler is reset only
	    // afterwards.
	    PDF pdf = postparse(adapter.getDocument());
	    adapter.reset();
	    return pdf;
	}

	/**
	 * The caller's reader is wrapped in an XMLFilterImpl so the handlers go on the filter, which
	 * hooks itself into the parent when parsing. Unlike the other parse, the source needs a system
	 * id, or a SAXException is thrown before parsing starts.
	 */
	public synchronized PDF parse(XMLReader reader, InputSource source) throws SAXException,IOException
	{
		if (reader==null)
			throw new NullPointerException(lookupStrings[2]);
		if (source==null)
			throw new NullPointerException(lookupStrings[0]);
		if (source.getSystemId()==null)
			throw new SAXException(lookupStrings[1]);
		HandlerAdapter adapter = new HandlerAdapter(this, new ParserHandler(this,errorhandler,metahandler));
	    XMLFilter filterReader = new XMLFilterImpl(reader);
		filterReader.setContentHandler(adapter);
	    filterReader.setEntityResolver(adapter);
	    filterReader.setErrorHandler(errorhandler);
	    filterReader.parse(source);
	    PDF pdf = postparse(adapter.getDocument());
	    adapter.reset();
	    return pdf;
	}

    /**
     * Helpers that decode the string table: the characters are
     * XOR-ed with a five-value key.
     */
	private static char[] xorChars(String s) {
		char[] arr=s.toCharArray();
		if (arr.length == 1) arr[0]^=0x65;
		return arr;
	}
    
	/**
	 * XORs each char in place with one of five key values chosen by its index modulo 5, then
	 * interns the result; one-character strings get an extra XOR in xorChars first.
	 */
	private static String xorString(char[] xorchars) {
		for (int i=0,j=xorchars.length;i<j;i++) {
			xorchars[i]=(char)(xorchars[i]^
				(char)(((i%5)==0)?0x45:
					 (((i%5)==1)?0x26:
					 (((i%5)==2)?0x0B:
					 (((i%5)==3)?0x08:
					 0x65)))));
		}
		return new String(xorchars).intern();
	}
	
	/**
	 * Passes elements of the report's own namespace on to the ParserHandler
	 * and collects elements of other namespaces as text.
	 */
	static class HandlerAdapter extends DefaultHandler {

		private final ParserHandler handler;
		/**
		 * One StringBuffer per open own-namespace element; buffer is always its top, or null
		 * outside any such element.
		 */
		private Stack stack;
		/**
		 * While this is 0, text goes straight to the ParserHandler instead of a buffer.
		 */
		private int depth; // number of unfinished elements.
		private StringBuffer buffer; // Top of stack
		private final ReportParser2 reportParser;

    	private static String[] adapterStrings = {
    		adapterString(adapterChars("")),
    		adapterString(adapterChars("")),
    		adapterString(adapterChars("")),
    		adapterString(adapterChars("")),
    		adapterString(adapterChars(""))
    	};
        
		public void reset() {
	    	handler.reset();
	    }
    	
	    public HandlerAdapter(ReportParser2 slave, ParserHandler handler) {
	    	this.reportParser = slave;
	        this.handler=handler;
			stack = new Stack();
	    }

	    public Document getDocument() {
	        return handler.getDocument();
	    }

	    public void setDocumentLocator(Locator locator) {
	        handler.setDocumentLocator(locator);
	    }

	    /**
	     * An element is the report's own when its URI is empty or equals the table entry. Such an
	     * element goes to the handler with SAX1-style attributes and gets a fresh buffer. A
	     * foreign element is written into the enclosing buffer with its attributes as name and
	     * value pairs, and one with no enclosing own element is an error.
	     */
	    public void startElement(String namespaceURI, String localname, String qname, org.xml.sax.Attributes attributes) throws SAXException {
	    	if (namespaceURI.length()==0 || namespaceURI.equals(adapterStrings[3])) {
	    		// Falls back to the qname when the parser leaves the local name empty.
	    		if (localname.length()==0)
	    			localname = qname;
		        handler.startElement(localname, new AttributeWrapper(attributes));
		        buffer=new StringBuffer();
				stack.push(buffer);                    
	    	} else {
	    		if (buffer==null)
	    			throw new SAXException(adapterStrings[2] + qname + adapterStrings[1]);
		        buffer.append(
		        	""+qname);
		        for (int i=0;i<attributes.getLength();i++) {
		        	buffer.append(
		        		" "+attributes.getQName(i)+adapterStrings[0]+attributes.getValue(i)+"");
		        }
		        buffer.append("");
		        depth++;
	    	}
	    }
	
	    public void endElement(String namespaceURI, String localname, String qname) throws SAXException {
	    	if (namespaceURI.length()==0 || namespaceURI.equals(adapterStrings[3])) {
	    		if (localname.length()==0)
	    			localname = qname;
		        // Hands over the text collected inside this element, then returns to the enclosing
		        // element's buffer. For own a containing own b, b's end passes b's text and buffer
		        // becomes a's again.
		        handler.endElementWithXMP(localname, buffer.toString());
				stack.pop();
				buffer = stack.isEmpty()?null:(StringBuffer)stack.peek();
	    	} else {
	    		// A foreign end tag with no open own element is ignored; its start would already
	    		// have thrown.
	    		if (buffer!=null) {
			        buffer.append(
			        	adapterStrings[4]+qname+"");
			        depth--;
	    		}
	    	}
	    }

	    public void characters(char[] ch, int start, int length) throws SAXException {
	    	// Text of own elements passes through unescaped; only text inside foreign elements is
	    	// escaped into the buffer.
	    	if ((buffer==null)||(depth==0)) {
	    		handler.characters(ch,start,length);
	    	} else {
		        buffer.append(escapeText(ch,start,length));
	    	}
	    }

	    /**
	     * Ignorable whitespace is dropped except inside foreign elements, where it is kept
	     * verbatim.
	     */
	    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	    	if (buffer!=null && depth!=0) {
		        buffer.append(new String(ch,start,length));
	    	}
	    }

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
	        return handler.resolveEntity(publicId,systemId);
	    }

		/**
		 * Only & and < are escaped: "a<b&c" becomes "a&lt;b&amp;c", while > and quotes pass
		 * unchanged.
		 */
		private static String escapeText(char[] ch, int start, int length) {
			StringBuffer sb = new StringBuffer(length);
			for (int i=start;i<start+length;i++) {
				char c = ch[i];
				if (c=='&') sb.append("&amp;");
				else if (c=='<') sb.append("&lt;");
				else sb.append(c);
			}
			return sb.toString();
		}

		private static char[] adapterChars(String s) {
			char[] arr=s.toCharArray();
			if (arr.length == 1) arr[0]^=0x23;
			return arr;
		}

		/**
		 * Same scheme as xorString, with this class's own five key values.
		 */
		private static String adapterString(char[] xorchars) {
			for (int i=0,j=xorchars.length;i<j;i++) {
				xorchars[i]=(char)(xorchars[i]^
					(char)(((i%5)==0)?0x03:
						 (((i%5)==1)?0x7A:
						 (((i%5)==2)?0x72:
						 (((i%5)==3)?0x27:
						 0x23)))));
			}
			return new String(xorchars).intern();
		}

	    /**
	     * Presents SAX2 Attributes as a SAX1 AttributeList for ParserHandler.startElement; each
	     * call reads the wrapped attributes.
	     */
	    private class AttributeWrapper implements AttributeList {
	        private final org.xml.sax.Attributes attributes;
	        private static String[] attributeStrings = {
	        	attributeString(attributeChars("")),
	        	attributeString(attributeChars("")),
	        	attributeString(attributeChars(""))
	        };
	        public AttributeWrapper(org.xml.sax.Attributes attributes) {
	            this.attributes=attributes;
	        }
	        public int getLength() { return attributes.getLength(); }
			/**
			 * An attribute with no URI, or with the URI from entry 0, is named by its local name,
			 * falling back to the qname. The one attribute whose URI and local name match entries
			 * 1 and 2 gets that local name. Any other namespaced attribute yields null.
			 */
			public String getName(int i) {
				String s1 = attributes.getURI(i);
				if (s1==null || s1.length()==0 || s1.equals(attributeStrings[0])) {
					String s = attributes.getLocalName(i);
					if (s==null || s.length()==0)
						s = attributes.getQName(i);
					return s;
				}
				if (attributeStrings[1].equals(s1) && attributeStrings[2].equals(attributes.getLocalName(i)))
					return attributeStrings[2];
				return null;
			}
	        public String getType(int i) { return attributes.getType(i); }
	        public String getType(String name) { return attributes.getType(name); }
	        public String getValue(int i) { return attributes.getValue(i); }
	        public String getValue(String name) { return attributes.getValue(name); }

			private static char[] attributeChars(String s) {
				char[] arr=s.toCharArray();
				if (arr.length == 1) arr[0]^=0x0B;
				return arr;
			}
			
			/**
			 * Same scheme as xorString, with this class's own five key values.
			 */
			private static String attributeString(char[] xorchars) {
				for (int i=0,j=xorchars.length;i<j;i++) {
					xorchars[i]=(char)(xorchars[i]^
						(char)(((i%5)==0)?0x63:
							 (((i%5)==1)?0x42:
							 (((i%5)==2)?0x1A:
							 (((i%5)==3)?0x2A:
							 0x0B)))));
				}
				return new String(xorchars).intern();
			}
	    }
	}    
}
