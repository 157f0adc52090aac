/*
 * Provides the single-byte text operations shared by simple fonts: checking that a string fits the
 * encoding, rendering it as a kerned TJ operand, and measuring its extents. These are driven by
 * the encoding field and the per-character metric methods that subclasses implement. Metrics are
 * integers in thousandths and are divided by 1000 for string results. The same encoding also
 * produces the FirstChar, LastChar and Widths entries and a ToUnicode CMap.
 */
package org.galteza.pdf;

/** 
 * Represents a simple (one-byte) font.
 */
public abstract class PDFSimpleFont extends PDFFont implements Cloneable {

	/**
	 * Strings shorter than the encoding's minimum check length are accepted without checking.
	 * Otherwise a string fails only when a normalized character is not ignorable, is defined in
	 * the font and maps to byte 0; characters the font lacks never cause false.
	 */
	boolean canEncode(String s) {
		if (encoding.getMinCheckLength() > s.length()) {
			return true;
		}
		char c;
		for (int i=s.length()-1; i >= 0; i--) {
			c = PDFFont.normalizeChar(s.charAt(i));
			if (!PDFFont.isIgnorable(c) && isDefined(c) && encoding.nameToByte(encoding.unicodeToName(c)) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits s into runs wherever adjustWidth returns a non-zero kern, then appends " TJ"; a kern
	 * of 50 puts the number -50 between two runs. s must not be empty, since charAt(0) is read
	 * first.
	 */
	public byte[] render(String s, float fontSize) {
		PDFArray ar = new PDFArray();
		char last = PDFFont.normalizeChar(s.charAt(0)), c;
		StringBuffer sb = new StringBuffer(s.length());
		if (!PDFFont.isIgnorable(last))
			sb.append(last);

		for (int i=1; i<s.length(); i++) {
			c = PDFFont.normalizeChar(s.charAt(i));
			if (!PDFFont.isIgnorable(c)) {
				if (isDefined(c)) {
					float kern = adjustWidth(last, c, fontSize);
					if (kern != 0) {
						ar.add(new PDFString2(encoding.toPrintable(sb.toString())));
						ar.add(new PDFNumber((int)-kern));
						sb = new StringBuffer(s.length());
					}
					sb.append(c);
					last = c;
                } else {
                    System.err.println("WARNING: Skipping unknown character '" + c + "' (0x" + Integer.toHexString(c)+ ")");
                }
			} else if (c == 0x200c) {
				last = c;
			}
		}
		ar.add(new PDFString2(encoding.toPrintable(sb.toString())));
		// Example: if the array serializes to [(AB)], the result is [(AB)] TJ, three bytes longer.
		byte[] res = ar.toBytes(null, 0, 0);

		// Now append " TJ"
		byte[] res2 = new byte[res.length+3];
		System.arraycopy(res,0,res2,0,res.length);
		res2[res2.length-3]=' ';
		res2[res2.length-2]='T';
		res2[res2.length-1]='J';
		return res2;
	}

	public float getLeft(String s) {
		return 0;
	}

    /**
     * Sums each glyph's right edge plus the kerning between neighbours, skipping ignorable
     * characters; the first glyph gets no kerning because last starts at 0. Example: widths 500
     * and 600 with kerning -20 give 1080, returned as 1.08.
     */
    public float getRight(String s) {
		int right = 0;
		int len = s.length();
		char last = '\0';
		for (int i=0; i<len; i++){
			char c = s.charAt(i);
			if (!PDFFont.isIgnorable(c)) {
			    c = PDFFont.normalizeChar(c); 
				right += getRight(c);
				if (last != 0) {
					right += getKerning(last,c);
				}
				last = c;
			} else if (c == 0x200c) {
				last = c;
			}
		}
		return right / 1000f;
    }

	/**
	 * Highest glyph top, never below 0 because top starts there.
	 */
	public float getTop(String s) {
		int top = 0;
		for (int i=s.length()-1; i >= 0; i--) {
			char c = s.charAt(i);
			if (!PDFFont.isIgnorable(c)) {
				int ctop = getTop(PDFFont.normalizeChar(c));
				if (ctop > top) {
					top = ctop;
				}
			}
		}
		return top / 1000f;
	}

	public float getBottom(String s) {
		// An empty string gives 0, while a string of only ignorable characters keeps the start
		// value and returns 10.
		int bottom = s.length() == 0 ? 0 : 10000;
		for (int i=s.length()-1; i >= 0; i--) {
			char c = s.charAt(i);
			if (!PDFFont.isIgnorable(c)) {
				int cbottom = getBottom(PDFFont.normalizeChar(c));
				if (cbottom < bottom) {
					bottom = cbottom;
				}
			}
		}
		return bottom / 1000f;
	}
                                        
	protected abstract int getLeft(char c);
	protected abstract int getRight(char c);
	protected abstract int getTop(char c);
	protected abstract int getBottom(char c);
	public final boolean isHorizontal() { return true; }

    /**
     * Maps between Unicode, glyph names and byte codes for every method in this class.
     */
    protected PDFEncoding encoding;

    /**
     * Only this constructor calls init; the one taking a dictionary does not.
     */
    PDFSimpleFont() {
        init();
    }

    /**
     * Starts a new font with the Adobe standard encoding; subclasses may replace it.
     */
    void init() {
        encoding = new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.STANDARD);
    }
    
    /**
     * When the Encoding entry is a PDFEncoding, it is copied and the encoding field is pointed at
     * the copy, so the clone can change it without affecting the original. Otherwise encoding
     * keeps whatever super.clone gave it.
     */
    public Object clone() {
        PDFSimpleFont clon = (PDFSimpleFont)super.clone();
        PDFObject enc = clon.getEntry("Encoding");
        if (enc instanceof PDFEncoding) {
            clon.setEntry("Encoding", (PDFEncoding)((PDFEncoding)enc).clone());
            clon.encoding = (PDFEncoding)clon.getEntry("Encoding");
        }
        return clon;
    }

    /**
     * Has no effect unless the Encoding entry is a PDFEncoding.
     */
    void applyEncodingFlag(boolean unicode) {
        PDFObject enc = getEntry("Encoding");
        if (enc instanceof PDFEncoding) {
            ((PDFEncoding)enc).applyFlag(unicode);
        }
    }
    
	PDFSimpleFont(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
    }

    /**
     * Scans codes 0 to 255 for the first and last whose mapped character is defined, then writes a
     * width for every code between them, undefined ones included. Example: codes 32 to 126 give
     * FirstChar 32, LastChar 126 and 95 widths; with none defined, both end at 255.
     */
    protected void createWidths() {
        int first=0, last=0;
        for (first=0; first<255; first++) {
            if (isDefined(encoding.nameToUnicode(encoding.byteToName((byte)first)))) {
                break;
            }
        }
        for (last=255; last>first; last--) {
            if (isDefined(encoding.nameToUnicode(encoding.byteToName((byte)last)))) {
                break;
            }
        }
        setEntry("FirstChar", new PDFNumber(first));
        setEntry("LastChar", new PDFNumber(last));
        PDFArray ar = new PDFArray();
        for (int i=first; i<=last; i++) {
            char c = encoding.nameToUnicode(encoding.byteToName((byte)i));
            ar.add(new PDFNumber(getRight(c)));
        }
        setEntry("Widths", ar);
    }

    /**
     * Writes one single-code range for each byte whose mapped character is non-zero; for example,
     * code 65 mapped to A gives "<41> <41> <0041>". The registry and CMap name are the BaseFont
     * name plus "+0".
     */
    private PDFStream buildToUnicode() {
        PDFStream cm = new PDFStream();
        String reg = ((PDFName)getEntry("BaseFont")).getContent()+"+0";
        cm.writeBytes(PDFObject.stringToBytes("/CIDInit /ProcSet findresource begin\n"
                                   +"12 dict begin\nbegincmap\n"
                                   +"/CIDSystemInfo\n"
                                   +"<<\n"
                                   +"/Registry (" + reg + ")\n"
                                   +"/Ordering (T1UV)\n"
                                   +"/Supplement 0\n"
                                   +">> def\n"
                                   +"/CMapName /"+reg + " def\n"
                                   +"1 begincodespacerange\n"));
        cm.writeBytes(PDFObject.stringToBytes("<01> <FF>\n"));
        cm.writeBytes(PDFObject.stringToBytes("endcodespacerange\n"
                                   +"2 beginbfrange\n"));
        for (int i=0; i<256; i++) {
            char c = encoding.nameToUnicode(encoding.byteToName((byte)i));
            if (c != 0) {
                cm.writeBytes(PDFObject.stringToBytes("<"+padHex(i,2)+"> <"+padHex(i,2)+"> <"+padHex(c,4)+">\n"));
            }
        }
        cm.writeBytes(PDFObject.stringToBytes("endbfrange\n"
                                   +"endcmap\n"
                                   +"CMapName currentdict /CMap defineresource pop\n"
                                   +"end\n"
                                   +"end\n"));
        return cm;
    }

	/**
	 * Left-pads with zeros and keeps the last padlen digits in upper case: padHex(10,2) is 0A and
	 * padHex(0x1AB,2) is AB.
	 */
	private String padHex(int i, int padlen) {
		String s="00000000000000000000000000000000"+Integer.toHexString(i);
		return s.substring(s.length()-padlen).toUpperCase();
	}

	PDFEncoding getEncoding() {
		return encoding;
	}

	/**
	 * Returns the string content unchanged, without mapping it through the encoding.
	 */
	String decodeString(PDFString2 in) {
		return in.getContent();
	}
}
