/*
 * Holds a PDF dictionary as a hash map from PDFName keys to PDFObject values, and serializes it as
 * a << >> block in the order given by sortedKeys. After parsing, resolveContents walks the object
 * graph depth first, guarded by the visited flag. It asks each container's resolve to swap plain
 * dictionaries for typed objects such as fonts, pages, annotations, actions and form fields,
 * chosen from their Type, Subtype, FT and S entries. markResolved later follows those replacements
 * and stores the final objects back into the map. setMetadata and getMetadataReader write and read
 * an XML metadata stream wrapped in xpacket instructions.
 */
package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.galteza.util.SparseArray;

/*
 * A PDF dictionary, mapping names to objects.
 */
class PdfDictionary extends PDFObject {
    /**
     * Keys are PDFName and values PDFObject; setEntry refuses null for either, so a null lookup
     * result means the key is absent.
     */
    private Map entries;

    /**
     * Gives the clone its own map, so adding or removing entries on either copy leaves the other
     * unchanged; the value objects themselves stay shared.
     */
    protected Object clone() {
        PdfDictionary p = (PdfDictionary)super.clone();
        p.entries = new HashMap(entries);
        return p;
    }
    
    PdfDictionary() {
	entries = new HashMap();
    }

    PdfDictionary(String type) {
	this();
	setEntry("Type", new PDFName(type));
    }

    /**
     * Copies the entries and the indirect flag of old, or starts with an empty map when old is
     * null.
     */
    PdfDictionary(PDF pdf, PdfDictionary old) {
	if (old!=null) {
	    entries = new HashMap(old.entries);
	    if (old.isIndirect())
		setIndirect();
	} else {
	    entries = new HashMap();
	}
    }

    /**
     * Null keys or values raise InternalError instead of being stored, which lets getEntry treat
     * null as a missing entry.
     */
    void setEntry(PDFName key, PDFObject obj) {
	if (key==null || obj==null)
	    throw new InternalError("NULL MAP ENTRY: key='"+key+"' obj='"+obj+"'");
	entries.put(key, obj);
    }
    void setEntry(String key, PDFObject obj) {
	setEntry(new PDFName(key), obj);
    }

    void removeEntry(String key) {
	entries.remove(new PDFName(key));
    }

    /**
     * Remove every entry.
     */
    void reset() {
	entries.clear();
    }

    PDFObject getEntry(String key) {
	return (PDFObject)entries.get(new PDFName(key, true));
    }

    PDFObject getEntry(PDFName key) {
	return (PDFObject)entries.get(key);
    }
    
    PdfDictionary getDictionary(String key) {
	return (PdfDictionary)getEntry(key);
    }
    
    /**
     * Returns a fresh TreeSet ordered by ColorNameComparator, so toBytes and toString emit keys in
     * the same order on every run regardless of hash order; changing the set does not touch the
     * map.
     */
    Set sortedKeys() {
	    Set s = new TreeSet(new ColorNameComparator());
	    s.addAll(entries.keySet());
        return s;
    }
        
    /**
     * Only a map with no entries gives <<>>; if every entry is filtered out below, the result is
     * still <<, a newline and >>.
     */
    byte[] toBytes(PDF pdf, int offsetSize, int generationSize) {
	byte[] start = { (byte)'<', (byte)'<', (byte)'\n' };
	byte[] end = { (byte)'>', (byte)'>' };

	if (entries.size()==0) {
        return PDFObject.stringToBytes("<<>>");
	}

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	out.write(start, 0, start.length);
	Iterator i = sortedKeys().iterator();
	while (i.hasNext()) {
	    PDFName key = (PDFName)i.next();
	    // Keys whose text begins with /__ stay in the map but are never written.
	    if (key.toString().startsWith("/__"))
		continue;

	    PDFObject obj = (PDFObject)entries.get(key);
	    // Nulls, skipped objects, PDFNull values and empty dictionaries are dropped, so their key
	    // disappears from the output instead of being written with an empty value.
	    if (obj==null || obj.isSkipped() || obj instanceof PDFNull || (obj instanceof PdfDictionary && ((PdfDictionary)obj).entries.size()==0))
		continue;

	    byte[] b = key.toBytes(pdf, offsetSize, generationSize);
	    out.write(b, 0, b.length);
	    out.write(' ');

	    // Indirect values are written through pdf.getObjectBytes, while direct values are
	    // serialized in place by their own toBytes.
	    if (obj.isIndirect()) {
		b = pdf.getObjectBytes(obj, offsetSize, generationSize);
	    } else {
		b = obj.toBytes(pdf, offsetSize, generationSize);
	    }
	    out.write(b, 0, b.length);
	    out.write('\n');
	}
	out.write(end, 0, end.length);
	return out.toByteArray();
	}

    Collection getItems() {
	return entries.values();
	}

	private String debugString() {
		String s = "";
        for (Iterator i=entries.keySet().iterator();i.hasNext();) {
            PDFName key = (PDFName)i.next();
            PDFObject value = (PDFObject)entries.get(key);
			String b = s+"--> "+key+" "+value+"\n";
			s = b;
		}
		return s;
	}
    
    /**
     * Each dictionary is entered only once because of visited, even when references form cycles,
     * and stack holds the dictionaries on the current path while their children are handled.
     */
    void resolveContents(SparseArray pdfobjects, PDF pdf, String key, Stack stack) {
	if (visited) return;
	visited = true;
	stack.push(this);

    for (Iterator i=entries.keySet().iterator();i.hasNext();) {
        Object var_key = i.next();
        PDFObject var_obj = (PDFObject)entries.get(var_key);
        // Interned so that the == tests below and in resolve can match the string literals.
        key = var_key.toString().intern();
		if (this instanceof PDFBookmark) {
		    // Inside a bookmark, sibling and child links are resolved as /Outlines so that resolve
		    // turns them into PDFBookmark objects; /A becomes /Action for both bookmarks and
		    // annotations.
		    if ((key=="/Prev") || (key=="/Next") || (key=="/Last") || (key=="/First")) {
			key = "/Outlines";
		    } else if (key=="/A") {
			key = "/Action";
		    }
		} else if (this instanceof PDFAnnotation) {
		    if (key=="/A") {
			key = "/Action";
		    }
		}
		if (var_obj.isContainer()) {
			PDFObject replacement = var_obj.resolve(pdfobjects, pdf, key, stack);
		    // A put on a key that already exists only replaces its value, so it does not disturb
		    // the keySet iteration in progress.
		    if (var_obj!=replacement) {
				entries.put(var_key, replacement);
				var_obj = replacement;
			}
		}
		// Recursion continues into the replacement, so a newly built typed object also has its own
		// entries resolved.
		if (!var_obj.visited)
			    var_obj.resolveContents(pdfobjects, pdf, key, stack);
	}
	stack.pop();
    }
    
     /**
      * Returns the cached replacement if there is one, so an object reached along several paths
      * becomes a single typed object. Because the tests use ==, a key passed in must be interned
      * to match; the Type entry, when present, overrides it.
      */
     PDFObject resolve(SparseArray pdfobjects, PDF pdf, String key, Stack stack) {

	 if (replacement!=null)
	     return replacement;

	 if (this.getEntry("Type")!=null)
	     key = this.getEntry("Type").toString().intern();
	 // For a /Font with Subtype and BaseFont the subtype decides. A /Type1 font is split further
	 // by its descriptor: FontFile3 gives /Type1C, FontFile gives /Type1, and neither gives
	 // /StandardFont. A descriptor given as a reference is looked up in pdfobjects under (num <<
	 // 16) + gen, so object 12 generation 0 is found at 786432.
	 if (key=="/Font" && this.getEntry("Subtype")!=null && this.getEntry("BaseFont")!=null) {
	     key = this.getEntry("Subtype").toString().intern();
	     if (key=="/Type1") {
      		PDFObject descriptor = this.getEntry("FontDescriptor");
	    	if (descriptor!=null && descriptor instanceof PDFReference)
					descriptor = (PdfDictionary)pdfobjects.get((((PDFReference)descriptor).getNum()<<16)+((PDFReference)descriptor).getGen());
			if (descriptor!=null && ((PdfDictionary)descriptor).getEntry("FontFile3")!=null)
	   		     key = "/Type1C";
	       	else if (descriptor!=null && ((PdfDictionary)descriptor).getEntry("FontFile")!=null)
		     key = "/Type1";
		     else
		     key="/StandardFont";
	    }
	 }
	 // A dictionary counts as a form field when it has FT and either has no Parent or has its own
	 // T. Btn fields are split by Ff: with Ff = 0x18000, bit 0x10000 is set and FormButton wins;
	 // Ff = 0x8000 gives FormRadioButton; a missing or zero Ff gives FormCheckbox.
	 if (this.getEntry("FT")!=null && (this.getEntry("Parent")==null||this.getEntry("T")!=null)) {
	     String type = this.getEntry("FT").toString();
	     if (type.equals("/Sig") && this.getEntry("V")!=null)
		 key = "FormSignature";
	     else if (type.equals("/Btn")) {
			 int flags = this.getEntry("Ff")!=null?((PDFNumber)this.getEntry("Ff")).intValue():0;
                 if ((flags & 0x10000)!=0)
                     key = "FormButton";
                 else if ((flags & 0x8000)!=0)
                     key = "FormRadioButton";
                 else
                     key = "FormCheckbox";
             }
             else if (type.equals("/Tx"))
                 key = "FormText";
             else if (type.equals("/Ch"))
                 key = "FormChoice";
             else
                 key = "UnknownFormElement";
         }
         if (this.getEntry("S")!=null) {
             // substring(1) drops the leading slash of the name, so /URI becomes URI; any listed
             // action type makes the dictionary a PDFAction and overrides keys chosen above.
             String cmd = this.getEntry("S").toString().substring(1).intern();
                 if (cmd=="GoTo" || cmd=="GoToR" || cmd=="URI" || cmd=="JavaScript" || cmd=="Named" || cmd=="Hide" ||
                     cmd=="Movie" || cmd=="Sound" || cmd=="Thread" || cmd=="Launch" || cmd=="SubmitForm" ||
                     cmd=="ResetForm" || cmd=="ImportData")
                         key = "/Action";
	     }
        // Keys with no typed class here, and a /Page whose PDFPage construction throws
        // NullPointerException, leave this dictionary as its own replacement, which still
        // satisfies the cache check on later calls.
        if ("/Outlines" == key)
             replacement = new PDFBookmark(pdf, this);
        else if ("/TrueType" == key)
             replacement = new TrueTypeFont(pdf, this);
        else if ("/StandardFont" == key)
             replacement = new StandardFont(pdf, this);
        else if ("/Type1C" == key)
             replacement = new Type1CFont(pdf, this);
        else if ("/Type0" == key)
             replacement = new StandardCJKFont(pdf, this);
        else if ("/Annot" == key)
             replacement = new PDFAnnotation(pdf, this);
        else if ("/Action" == key)
             replacement = new PDFAction(pdf, this);
        else if ("/AcroForm" == key)
             replacement = new Form(pdf, this);
        else if ("FormSignature" == key)
             replacement = new FormSignature(pdf, this);
        else if ("FormButton" == key)
             replacement = new FormButton(pdf, this);
        else if ("FormChoice" == key)
             replacement = new FormChoice(pdf, this);
        else if ("FormCheckbox" == key)
             replacement = new FormCheckbox(pdf, this);
        else if ("FormRadioButton" == key)
             replacement = new FormRadioButton(pdf, this);
        else if ("FormText" == key)
                replacement = new FormText(pdf, this);
        else if ("UnknownFormElement" == key)
             replacement = new FormElement(pdf, this);
         else if ("/Page" == key) {
		try {
       	         replacement = new PDFPage(entries, pdfobjects, pdf);
		} catch (NullPointerException e) {
			replacement = this;
		}
	    } else {
	        replacement = this;
	     }
	 return replacement;
     }
     
    /**
     * resolved stops repeat visits. Each value's replacement chain is followed to its end, so A
     * pointing to B and B to itself stops at B, and that final object is written back into the
     * map.
     */
    void markResolved() {
	  if (resolved)
	      return;
      resolved = true;
      for (Iterator i=entries.keySet().iterator();i.hasNext();) {
	 PDFName key = (PDFName)i.next();
      	 PDFObject value = (PDFObject)entries.get(key); 
	 while(value.replacement!=value && value.replacement!=null) {
	      	value = value.replacement;
			entries.put(key, value);
	 }
	 // /Parent, and /P inside annotations, are not descended into, so the walk only moves down the
	 // tree and never back up to ancestors.
	 if (!key.toString().equals("/Parent") && !(this instanceof PDFAnnotation && key.toString().equals("/P")) && value.isContainer())
	     	value.markResolved();
       }
     }

	/**
	 * A null meta removes the Metadata entry. Otherwise any leading <?xml ...?> declaration and
	 * the whitespace after it are cut off, and the text is wrapped in begin and end xpacket
	 * instructions carrying a byte order mark. It is then encoded as UTF-8 and stored as a
	 * Metadata/XML stream.
	 */
	void setMetadata(String meta) {
	    if (meta==null) {
			removeEntry("Metadata");
		} else {
		    if (meta.startsWith("<?xml ")) {
		      loop:
			 for (int ip=6;ip<meta.length();ip++) {
			    if (meta.charAt(ip)=='?' && meta.charAt(ip+1)=='>') {
			       for (ip=ip+2;Character.isWhitespace(meta.charAt(ip));ip++);
			       meta = meta.substring(ip);
			       break loop;
    		        }
      	    	}
    		}
			// getMetadataReader searches for this same id to find where the packet body starts.
			String xpacketID = "W5M0MpCehiHzreSzNTczkc9d";
			String xpacketBOM = "\uFEFF"; // Byte Order Marker
			String nl = "\n"; // Newline
			String xpacketBegin = "<?xpacket begin='"+xpacketBOM+"' id='"+xpacketID+"'?>"+nl;
			String xpacketEnd = "<?xpacket end='r'?>";
			meta = xpacketBegin + meta + nl + xpacketEnd;
			byte[] b;
			try {
			    b = meta.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			    throw new Error("No UTF-8 Encoding");
			}
			PDFStream fs = new PDFStream();
			fs.setEntry("Type", new PDFName("Metadata"));
			fs.setEntry("Subtype", new PDFName("XML"));
			fs.writeBytes(b);
			setEntry("Metadata", fs);
		}
	}

	/**
	 * Returns null unless the Metadata entry is a stream typed /Metadata with Subtype /XML. The
	 * encoding comes from a UTF-16 or UTF-8 byte order mark, or from begin= followed by two equal
	 * bytes such as empty quotes, which means ISO-8859-1; finding none of these raises
	 * IOException.
	 */
	Reader getMetadataReader() throws IOException {
	    PDFStream fs = (PDFStream)getEntry("Metadata");
		if (fs == null || !"/Metadata".equals(fs.getEntry("Type").toString()) || !"/XML".equals(fs.getEntry("Subtype").toString()))
		    return null;
		byte[] d = fs.getContent2();
		String encoding = null;
	    loop:
		for (int i=0;i<Math.min(100,d.length-10);i++) {
 		    if (d[i]==(byte)0xFE && d[i+1]==(byte)0xFF) {
		        encoding="UTF-16BE"; break loop;
                    }
		    if (d[i]==(byte)0xFF && d[i+1]==(byte)0xFE) {
		        encoding="UTF-16LE"; break loop;
                    }
		    if (d[i]==(byte)0xEF && d[i+1]==(byte)0xBB && d[i+2]==(byte)0xBF) {
		        encoding="UTF-8"; break loop;
                    }
		    if (d[i]=='b' && d[i+1]=='e' && d[i+2]=='g' && d[i+3]=='i' && d[i+4]=='n' && d[i+5]=='=' && d[i+6]==d[i+7]) {
		        encoding="ISO-8859-1"; break loop;
                    }
		}
		if (encoding==null)
		    throw new IOException("Unknown metadata encoding - couldn't find 'begin' attribute");
		String metadata = new String(d, encoding);
		String xpacketID = "W5M0MpCehiHzreSzNTczkc9d";
		int ip = metadata.indexOf(xpacketID);
		if (ip<0)
		    throw new IOException("Can't find metadata ID attribute");
		// Drops everything up to the end of the line holding the packet id, which is the begin
		// instruction, then cuts at the end instruction and prefixes a plain XML declaration.
		metadata = metadata.substring(metadata.indexOf("\n", ip)+1);
		int ie = metadata.indexOf("<?xpacket end=");
		if (ie<0)
		    throw new IOException("Can't find ending <?xpacket?> processing instruction");
		metadata = metadata.substring(0, ie);
		metadata = "<?xml version=\"1.0\"?>\n\n" + metadata;
		return new StringReader(metadata);
	}

	/**
	 * Produces <key=value key=value> in sortedKeys order, or <> when nothing is printed; the
	 * trailing space is replaced by >.
	 */
	public String toString() {
		String out = "<";
        Iterator i = sortedKeys().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			if (key.equals("/Parent"))
				continue;
			out += key + "=" + entries.get(key) + " " ;
		}
		return out.equals("<") ? "<>" : out.substring(0, out.length()-1)+">";
	}
}
