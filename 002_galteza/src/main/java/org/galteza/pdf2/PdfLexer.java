/*
 * Splits PDF syntax, read from a stream or a byte array, into tokens that are each returned as a
 * ByteBuffer. nextToken does the work: it skips whitespace, picks a case by the first byte (array
 * bracket, comment, hex string or dictionary marker, literal string, name or bare word) and reads
 * to that token's end. nextSignificantToken builds on it by dropping comments, and peekToken wraps
 * that in a tell/seek pair so the stream position is left unchanged. Malformed input ends in an
 * IOException built by fail, which reports the current position.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableInputStream;

final class PdfLexer extends SeekableInputStream {
    /**
     * Array and dictionary markers are returned as these shared instances, so those tokens need no
     * new buffer.
     */
    private final static ByteBuffer ARRAY_START = new ByteBuffer(""), ARRAY_END = new ByteBuffer("");
    private final static ByteBuffer SPARE_TOKEN = new ByteBuffer(""), RESERVED_TOKEN = new ByteBuffer("");
    private final static ByteBuffer DICT_START = new ByteBuffer(unscramble(toScrambledChars(""))), DICT_END = new ByteBuffer(unscramble(toScrambledChars("")));
    /**
     * Message fragments for fail: indices 0 to 3 are chosen by the error case in nextToken, and 4
     * and 5 surround the position in fail.
     */
    private static String errorMessages[] = new String[] {
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")) };

    PdfLexer(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Construct a new PdfLexer from a byte array
     */
    PdfLexer(byte[] data) {
        super(data);
    }

    /**
     * Read the next token from the stream, or return null
     * if the end of the stream has been reached.
     */
    ByteBuffer nextToken() throws IOException {
        // Loops only to skip whitespace; every other byte leads to a return, and end of input
        // falls out to the final return null.
        for (;;) { // Skip to first non-whitespace character
            int i = read();
            if (i==-1)
                break;
            if (!isWhitespace(i)) {
                if (i==0x5B) // [
                    return ARRAY_START;
                if (i==0x5D) // ]
                    return ARRAY_END;
                if (i==0x25) { // % comment
                    if (in!=null) {
                        // With a backing array the comment is a slice from the '%' up to, but not
                        // including, the line break or the end; without one the bytes are copied.
                        int start = pos-1;
                        do {
                            i = read();
                        } while (i!=0x0D && i!=0x0A && i!=-1);
                        return new ByteBuffer(in, start, pos - start -1);
                    } else {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream(30);
                        do {
                            buf.write(i);
                            i = read();
                        } while (i!=0x0D && i!=0x0A && i!=-1);
                        return new ByteBuffer(buf.toByteArray());
                    }
                }
                if (i==0x3C) { // <
                    i = read();
                    if (i==0x3C)
                        return DICT_START;
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    buf.write(0x3C); // <
                    // Whitespace between digits is dropped and the first non-hex byte ends the
                    // loop, so "<4F 6B>" yields "<4F6B>" and "<>" skips the loop and yields "<>".
                    while (i!=0x3E) { // <> is an empty string
                        buf.write(i);
                        do {
                            i = read();
                        } while (isWhitespace(i));
                        if (!((i>=0x30 && i<=0x39) || (i>=0x61 && i<=0x66) || (i>=0x41 && i<=0x46)))
                            break;
                    }
                    // Any byte other than a hex digit or whitespace before the closing '>' is an
                    // error.
                    if (i!=0x3E)
                        fail(errorMessages[2]);
                    else
                        buf.write(i);
                    return new ByteBuffer(buf.toByteArray());
                }
                if (i==0x3E) { // >
                    i = read();
                    if (i==0x3E)
                        return DICT_END;
                    // A single '>' not followed by a second '>' is an error; fail always throws,
                    // so the return is never reached.
                    fail(errorMessages[1]);
                    return null;
                }
                if (i==0x28) { // ( string
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    buf.write(i);
                    // depth counts unmatched inner '(' so nested parentheses stay in the string;
                    // the loop ends at the ')' that drives depth negative, so (a(b)c) ends at the
                    // last ')' and the result keeps both outer parentheses.
                    int depth = 0;
                    // Remembered so that an unterminated string is reported at the position just
                    // after its opening '('.
                    int start = tell();
                    boolean doRead = true;
                    do {
                        // doRead is false when the previous branch has already read the byte that
                        // follows.
                        if (doRead)
                            i = read();
                        doRead = true;
                        if (i==0x5C) { // \
                            switch (i = read()) {
                                case 0x6E: buf.write(0x0A); break;
                                case 0x72: buf.write(0x0D); break;
                                case 0x74: buf.write(0x09); break;
                                case 0x62: buf.write(0x08); break;
                                case 0x66: buf.write(0x0C); break;
                                default:
                                    // Up to three digits are taken, the first any decimal digit
                                    // and the rest 0 to 7, so \101 gives 65;
                                    // ByteArrayOutputStream.write keeps only the low eight bits,
                                    // so \777 (511) is written as 255.
                                    if (i>=0x30 && i<=0x39) {
                                        int b = i - 0x30;
                                        if ((i = read()) >= 0x30 && i <= 0x37) {
                                            b = (b << 3) + (i - 0x30);
                                            if ((i = read()) >= 0x30 && i <= 0x37) {
                                                b = (b << 3) + (i - 0x30);
                                                i = read();
                                            }
                                        }
                                        buf.write(b);
                                        doRead = false; // We read the char following
                                    } else if (i==0x0D || i==0x0A) {
                                        // A backslash before a line break removes the break, also
                                        // taking a second break byte so that CRLF counts as one.
                                        if ((i=read())==0x0A || i==0x0D)
                                            i = read();
                                        // Escaped line break: nothing is written
                                        doRead = false; // We read the char following
                                    } else {
                                        // Any other escaped byte, such as \( or \\, is written as
                                        // itself and, being escaped, never changes depth.
                                        buf.write(i);
                                    }
                                    break;
                            } 
                        } else if (i==0x0D || i==0x0A) {
                            // Unescaped line breaks become one LF: CR, LF, CRLF or any other pair
                            // of break bytes collapse to a single 0x0A.
                            if ((i=read())==0x0A || i==0x0D) // \r\n etc. convert to \n
                                i = read();
                            buf.write(0x0A);
                            doRead = false; // We read the char following
                        } else {
                            if (i==0x28) depth++;
                            else if (i==0x29) depth--;
                            buf.write(i);
                        }
                    } while (i!=-1 && (i!=0x29 || depth >= 0));
                    if (i==-1) {
                        // Seeking back makes the position in the fail message point at where the
                        // unterminated string began.
                        seek(start);
                        fail(errorMessages[3]);
                    }
                    return new ByteBuffer(buf.toByteArray());
                }
                if (i==0x2F) { // / name
                    if (i==0x29 || i==0x3E) { // ) or > resp; not allow
                        fail(errorMessages[0] + (char)i + "");
                        return null;
                    }
                    // With a backing array the name is a slice from '/' to the first whitespace or
                    // delimiter, leaving pos on that byte; if the array ends first, the copying
                    // loop below starts over from the '/', since pos has not moved.
                    int start = pos-1;
                    if (in!=null) {
                        for (int j=pos;j<in.length;j++) {
                            if (isWhitespace(in[j]) || isDelimiter(in[j])) {
                                pos = j;
                                return new ByteBuffer(in, start, pos - start);
                            }
                        }
                    }
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    for (;;) { // Don't do # conversion
                        buf.write(i);
                        i = read();
                        if (i == -1 || isWhitespace(i) || isDelimiter(i))
                            break;
                    }
                    // The terminating byte is pushed back so the next call sees it, e.g. the '('
                    // in /Title(x).
                    unread();
                    return new ByteBuffer(buf.toByteArray());
                }
                // A stray ')' is an error, and the message appends the offending character.
                if (i==0x29 || i==0x3E) { // ) or > resp; not allow
                    fail(errorMessages[0] + (char)i + "");
                    return null;
                }
                // Numbers, keywords and other bare words run to the next whitespace or delimiter,
                // so "12 0 R" gives the three tokens "12", "0" and "R".
                if (in!=null) {
                    int start = pos-1;
                    while ((i = read())!=-1) {
                        if (isWhitespace(i) || isDelimiter(i))
                            break;
                    }
                    unread();
                    return new ByteBuffer(in, start, pos - start);
                } else {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    for (;;) { // Don't do # conversion
                        buf.write(i);
                        i = read();
                        if (i == -1 || isWhitespace(i) || isDelimiter(i))
                            break;
                    }
                    unread();
                    return new ByteBuffer(buf.toByteArray());
                }
            }
        }
        return null;
    }

    ByteBuffer nextSignificantToken() throws IOException {
        ByteBuffer tok = nextToken();
        // Comment tokens always start with '%', so this drops them until a real token or null at
        // end of input.
        while (tok!=null && tok.charAt(0)=='%') {
            tok = nextToken();
        }
        return tok;
    }

    ByteBuffer peekToken() throws IOException {
        // Restoring the saved position makes the result match what the next nextSignificantToken
        // call returns, without consuming it.
        int pos = tell();
        ByteBuffer tok = nextSignificantToken();
        seek(pos);
        return tok;
    }

    private final static boolean isWhitespace(int i) {
        // NUL counts as whitespace along with space, LF, CR, FF and tab.
        return i == ' ' || i == 0x0A || i == 0x0D || i == 0x0C || i == 0x09 || i == 0x00;
    }

    private final static boolean isDelimiter(int i) {
        // These bytes end a name or bare word even when no whitespace comes before them.
        return i == '(' || i == ')' || i == '<' || i == '>' || i == '[' || i == ']' || i == '/' || i == '%';
    }

    /** Throw an IOException giving the current position and the message. */
    private void fail(String msg) throws IOException {
        // The message is errorMessages[5], then the offset from tell(), then errorMessages[4] and
        // then msg.
        throw new IOException(errorMessages[5]+tell()+errorMessages[4]+msg);
    }

    // Decoding of the stored strings

    private static char[] toScrambledChars(String s) {
        // Only a one-character input is XORed with 107 before unscramble; longer inputs pass
        // through unchanged.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 107;
        }
        return c;
    }

    private static final String unscramble(char c[]) {
        // Each char is XORed with one of five keys, chosen by its index modulo 5, and the
        // resulting String is interned.
        for (int i=0,l=c.length;i<l;i++)
            c[i] ^= (i%5) == 0 ? 5 : (i%5) == 1 ? 54 : (i%5) == 2 ? 106 : (i%5) == 3 ? 35 : 107;
        return new String(c).intern();
    }
}
