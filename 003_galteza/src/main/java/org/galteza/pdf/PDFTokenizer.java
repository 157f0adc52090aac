/*
 * Splits PDF bytes into string tokens: arrays and dictionary brackets, hex strings, literal
 * strings with escapes decoded, names with #xx escapes decoded, comments, and bare words. When the
 * whole input sits in the byte array in, names, comments and bare words are cut straight from that
 * buffer; otherwise characters are gathered one by one. getToken drops comments, and peekToken
 * saves and restores the position through tell and seek. Every malformed construct goes through
 * parseError, which throws an IOException naming the byte offset.
 */
package org.galteza.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.galteza.util.SeekableInputStream;

/**
 * A stream that reads the tokens (delimited by whitespace) that
 * make up a PDF document.
 */
final class PDFTokenizer extends SeekableInputStream {
    
    /**
     * Create a PDFTokenizer operating on the given InputStream
     */
    public PDFTokenizer(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Create a PDFTokenizer operating on the given byte array
     */
    public PDFTokenizer(byte[] in) {
        super(in);
    }

    /**
     * Create a PDFTokenizer operating on the given File
     */
    public PDFTokenizer(File in) throws IOException {
        super(in);
    }
    
    /**
     * Return the next token in the stream, including comments
     */
    public String getTokenOrComment() throws IOException {
        // Holds -1 at end of input; every branch below tests the first non-whitespace character.
        int c;
        while ((c=read())!=-1 && isWhitespace(c)) {
            // Ignore whitespace
        }
        // Only whitespace remained, so there are no more tokens.
        if (c<0)
            return null;
        if (c=='[')
            return "[";
        if (c==']')
            return "]";
        // A comment runs to the next CR or LF; that terminator is consumed but left out of the
        // result.
        if (c=='%') {
            StringWriter sb = null;
            // read has already moved past the '%', so pos-1 is where the comment starts in the
            // buffer.
            int ipos = this.pos - 1;
            while (true) {
                 if (c=='\r' || c=='\n' || c==-1)
                     break;
                 // Without a buffer the text has to be collected as it is read.
                 if (in==null) {
                     if (sb==null)
                        sb = new StringWriter();
                     sb.write(c);
                 }
                 c = read();
             }
            if (sb==null)
                return new String(in, ipos, this.pos-ipos-1, "ISO-8859-1");
            return sb.toString();
        }
        // Either a dictionary opener "<<" or a hex string, returned with its angle brackets.
        if (c=='<') {
            c = read();
            if (c=='<') 
                return "<<";
            // Whitespace between digits is dropped, so "<4A 6F>" comes back as "<4A6F>"; the first
            // character after '<' is written unchecked, so "<>" comes back as "<>".
            StringWriter sb = new StringWriter();
            sb.write('<');
            while (c!='>') {
                sb.write(c);
                
                do {
                    c = read();
                } while (isWhitespace(c));
                
                // A non-hex character, including -1 at end of input, ends the loop; unless it is
                // '>' this leads to the parse error below.
                if (!( (c>='0' && c<='9') || (c>='a' && c<='f') || (c>='A' && c<='F') ))
                    break;
            }
            if (c!='>') {
                parseError("Missing '>' after hex string");
            } else
                sb.write(c);
            return sb.toString();
        }
        // A lone '>' is only legal as the first half of ">>".
        if (c=='>') {
            if ((c = read()) == '>')
                return ">>";
            parseError("Unexpected '>'");
            return null;
        }
        // A literal string, returned with its outer parentheses and with escapes already replaced
        // by the characters they stand for.
        if (c=='(') {
            StringWriter sb = new StringWriter();
            sb.write(c);
            // The opening '(' is written before the loop and not counted, so the depth reaches -1
            // only at the matching close; "(a(b)c)" ends at its last ')'.
            int bracketDepth = 0;
            // Cleared when a step has already read the next character, so that character is
            // handled again instead of reading a new one.
            boolean get=true;
            for (;;) {
                if (get)
                    c = read();
                get=true;
                // parseError always throws, so the loop cannot run past the end of input.
                if (c==-1)
                    parseError("Unterminated string");
                if (c=='\\') {
                    c = read();
                    switch (c) {
                        case 'n':
                            sb.write('\n');
                            break;
                        case 'r':
                            sb.write('\r');
                            break;
                        case 't':
                            sb.write('\t');
                            break;
                        case 'b':
                            sb.write('\b');
                            break;
                        case 'f':
                            sb.write('\f');
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            // Up to three octal digits are combined: "\101" gives 1, then (1<<3)+0
                            // = 8, then (8<<3)+1 = 65. A character read past a shorter sequence is
                            // kept for the next turn through get=false.
                            int octal = c - 48;
                            if ((c=read())>='0' && c<='7') {
                                octal = (octal<<3) + c-48;
                                if ((c=read())>='0' && c<='7') {
                                    octal = (octal<<3) + c-48;
                                    c = read();
                                }                             
                            } get=false;
                            sb.write(octal);
                            break;
                        // A backslash before a line end joins the lines; a CR or LF right after it
                        // is swallowed with it, and any other character is handled again.
                        case '\n':
                        case '\r':
                            if ((c=read())!='\n' && c!='\r')
                                get=false;
                            break;
                        // Any other escaped character, such as '(' ')' or '\', stands for itself
                        // and does not change the depth.
                        case '8':
                        case '9':
                        default:
                            sb.write(c);
                            break;
                    }
                } else {
                    // An unescaped line end is written as one '\n'; a CR or LF right after it is
                    // read as part of the same line end.
                    if (c=='\r' || c=='\n') {
                        if ((c=read())!='\n' && c!='\r')
                            get=false;
                        sb.write('\n');
                    } else {
                        if (c=='(')
                            bracketDepth++;
                        else if (c==')')
                            bracketDepth--;
                        sb.write(c);
                    }
                }
                // Escaped parentheses never reach this test with a negative depth, so only the
                // balancing ')' ends the string.
                if (c==')' && bracketDepth<0)
                    break;
            }
            return sb.toString();
        }
        if (c=='/') {
            if (c!=')' && c!='>') {
                // Position of the '/', so names are returned with their leading slash, e.g.
                // "/Type".
                int first = pos-1;
                
                // Fast path: find the end of the name directly in the buffer
                if (in!=null) {
                    int b = 0;
                    // The scan gives up at the first '#' or at the end of the buffer and drops to
                    // the slower loop below; pos is still untouched, so that loop starts over from
                    // the '/'.
                    for (int i=pos;b!='#' && i<in.length;i++) {
                        b = in[i];
                        if (isWhitespace(b) || isDelimiter(b)) {
                           // The whitespace or delimiter is left unread for the next token.
                           pos = i;
                           return new String(in, first, i-first, "ISO-8859-1");
                        }
                    }
                } 
                StringWriter sb = new StringWriter();
                do {
                    sb.write(c);
                    // Each '#' is followed by two hex digits that form one byte: "#41" gives
                    // (4<<4)+1 = 65.
                    while ((c=read())=='#')
                        sb.write((hexDigitValue(read())<<4) + hexDigitValue(read()));
                } while (c!=-1 && !isWhitespace(c) && !isDelimiter(c));
                // Puts back the character that ended the name so the next call starts from it.
                unread();
                return sb.toString();
            }
            parseError("Unexpected character '"+((char)c)+"'");
            return null;
        }
        if (c==')' || c=='>') {
            parseError("Unexpected character '"+((char)c)+"'");
            return null;
        }

        // Anything else is a bare word such as a number, keyword or "R", ended by whitespace or a
        // delimiter.
        int first = pos - 1;
        
        // Non-optimized code
        if (in==null) {
            StringWriter sb = new StringWriter();
            do {
                sb.write(c);
                c = read();
            } while (c!=-1 && !isWhitespace(c) && !isDelimiter(c));
            unread();
            return sb.toString();
        }
        
        // Read the token directly from the buffer
        do {
            c = read();
        } while (c!=-1 && !isWhitespace(c) && !isDelimiter(c));
        unread();
        // After the unread, pos is at the ending character, so pos-first is the word's length.
        return new String(in, first, this.pos - first, "ISO-8859-1");
    }

    /**
     * Maps a hex digit to 0-15 by ASCII offset: 'B' (66) - 55 = 11, 'b' (98) - 87 = 11; any other
     * character makes parseError throw.
     */
    private final int hexDigitValue(int c) throws IOException {
        int i = 0;
        if (c>='0' && c<='9') {
            i = c-48;
        } else if (c>='A' && c<='F') {
            i = c-55;
        } else if (c>='a' && c<='f') {
            i = c-87;
        } else
            parseError("Illegal Hex Digit "+((char)c));
        return i;
    }
    
    /**
     * Return the next token in the stream, or null if there are no
     * more tokens
     */
    public String getToken() throws IOException {
        String s = getTokenOrComment();
        // Only comments begin with '%', since strings and hex strings keep their '(' or '<'.
        while (s!=null && s.charAt(0)=='%')
            s = getTokenOrComment();
        return s;
    }

    /**
     * Returns what getToken would return next without using it up, or null at end of input.
     */
    public String peekToken() throws IOException {
        int pos = tell();
        String tok = getToken();
        seek(pos);
        return tok;
    }
    
    /**
     * NUL counts as whitespace alongside space, CR, LF, form feed and tab.
     */
    private static final boolean isWhitespace(int c) {
        return c==' ' || c=='\n' || c=='\r' || c=='\f' || c=='\t' || c==0;
    }

    /**
     * These characters end a name or bare word even with no whitespace before them.
     */
    private static final boolean isDelimiter(int c) {
        return c=='(' || c==')' || c=='<' || c=='>' || c=='[' || c==']' || c=='/' || c=='%';
    }

    private void parseError(String reason) throws IOException {
        throw new IOException("Parse error at byte "+tell()+": "+reason);
    }
}
