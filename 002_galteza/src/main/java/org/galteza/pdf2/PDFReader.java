/*
 * Builds an in-memory object table from a PDF held in a PdfLexer. The constructor finds the header
 * and version, then readRevisions locates the final marker near the end of the file, follows the
 * chain of cross-reference sections through their trailers, sets up decryption when the trailer
 * names one, and resolves every table entry by seeking to its offset and parsing. parseValue picks
 * a parser by the first character of a token; dictionaries followed by the strings[39] token
 * become streams. All methods share the lexer's single read position, so each one seeks explicitly
 * and restores the position where a caller relies on it.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

public final class PDFReader
{
  /**
   * Shared cursor over the whole file; every parse step moves it, so callers re-seek before
   * reading.
   */
  private PdfLexer lexer;
  /**
   * Newest cross-reference table; older revisions hang off it through getParent().
   */
  private PdfXref xref;
  /**
   * True only for the File constructors; finalize closes the lexer only in that case.
   */
  private boolean ownsStream;
  /**
   * Counts parent tables chained in readRevisions, not sections merged into the same table.
   */
  private int revisions = 0;
  /**
   * A single digit, taken from the eighth character of the header token.
   */
  private int version;
  /**
   * Null after construction whenever the trailer has no strings[10] entry, even if a handler was
   * passed in.
   */
  private EncryptionHandler encryption;
  /**
   * Message and keyword texts built once at class load; the code refers to them only by index, so
   * the order of entries must not change.
   */
  private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")) };

  public PDFReader(File file)
    throws IOException
  {
    // The reader opened the file, so it owns the stream.
    this(new PdfLexer(new BufferedInputStream(new FileInputStream(file))), null, strings[7], true);
  }

  public PDFReader(File file, String password) throws IOException { this(new PdfLexer(new BufferedInputStream(new FileInputStream(file))), new StandardEncryptionHandler(password), strings[7], true); }

  /**
   * The caller keeps ownership of the stream and must close it.
   */
  public PDFReader(InputStream stream) throws IOException { this(new PdfLexer(stream), null, strings[7],
      false); }

  public PDFReader(InputStream stream, String password) throws IOException { this(new PdfLexer(stream), new StandardEncryptionHandler(password), strings[7],
      false); }

  /**
   * readRevisions may replace this handler with a StandardEncryptionHandler when the file's filter
   * name equals strings[17].
   */
  public PDFReader(InputStream stream, EncryptionHandler handler) throws IOException { this(new PdfLexer(stream), handler, strings[7],
      false); }

  /**
   * Order matters: the header is found first because its offset is the base for every xref offset
   * read later.
   */
  PDFReader(PdfLexer lexer, EncryptionHandler handler, String header, boolean ownsStream)
    throws IOException
  {
    if (!PDF.canEditForm()) {
      // An Error rather than an IOException, so callers that catch only IOException will not
      // intercept it.
      throw new Error(strings[6]);
    }
    this.lexer = lexer;

    lexer.search(PDFObject.toPattern(header));
    int headerOffset = lexer.tell();
    // The header must begin within the first 1024 bytes.
    if (headerOffset > 1024) {
      throw new IOException(new StringBuffer().append(strings[5]).append(header).append("").toString());
    }
    // For example, if the eighth character is '7', the version is 7; only one digit is read.
    this.version = (lexer.nextToken().charAt(7) - '0');
    // Looks ahead at most 1200 bytes for strings[8], then restores the position so the revision
    // scan is unaffected.
    int pos = lexer.tell(); boolean found = lexer.search(PDFObject.toPattern(strings[8]), 1200); lexer.seek(pos);

    // Set before reading, since readRevisions both uses and may replace the handler.
    this.encryption = handler;
    // reference comparison: warnings are only printed when the default header was passed in
    readRevisions(headerOffset, strings[7] == header, found);
    this.ownsStream = ownsStream;
  }

  /** The trailer dictionary of the file. */
  PDFDictionary read()
  {
    return this.xref.getTrailer();
  }

  PdfXref getXref()
  {
    return this.xref;
  }

  public int getNumberOfRevisions()
  {
    return this.revisions;
  }

  int getVersion() {
    return this.version;
  }

  /**
   * Prefixes the message with the lexer position at the moment of failure to help locate the
   * fault.
   */
  private void fail(String message)
    throws IOException
  {
    throw new IOException(new StringBuffer().append(strings[26]).append(this.lexer.tell()).append(strings[27]).append(message).toString());
  }

  public void finalize()
  {
    if (this.ownsStream)
      try { this.lexer.close(); } catch (IOException e) {  }
  }

  byte[] getBytes()
    throws IOException
  {
    return this.lexer.getBuffer();
  }

  EncryptionHandler getEncryptionHandler() {
    return this.encryption;
  }

  /**
   * Reads all revisions into this.xref, configures encryption, then parses every object; objects
   * are resolved only after encryption is ready, because they are decrypted as they are parsed.
   */
  private void readRevisions(int headerOffset, boolean warn, boolean hasMarker)
    throws IOException
  {
    this.xref = new PdfXref();
    PdfLexer lex = this.lexer;
    // find the last match of the marker within the final 1024 bytes
    lex.seek(lex.length() < 1024 ? 0 : lex.length() - 1024);
    int lastMatch = -1;
    boolean found;
    do
    {
      found = lex.search(PDFObject.toPattern(strings[25]));
      if (found) {
        lastMatch = lex.tell();
        // Stepping 5 past each hit lets the search continue, so lastMatch ends up at the final
        // occurrence.
        lex.seek(lastMatch + 5); }
    } while (found);
    if (lastMatch == -1) {
      throw new IOException(strings[13]);
    }

    // The offset number is expected close before the marker; for example, if it starts 10 bytes
    // before, byte -13 is a non-digit and the scan skips 3 bytes to reach it.
    lex.seek(lastMatch - 13);
    int c = lex.read(); int offset = 0;
    // Landing directly on a digit leaves offset at 0 and only prints a warning.
    if ((c < 48) || (c > 57))
    {
      while (((c < 48) || (c > 57)) && (c >= 0)) {
        c = lex.read();
      }

      if (c < 0) {
        // Each warning prints only when strings[23] and that warning's own property are both unset
        // and warn is true.
        if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[11]) == null) && (warn))
          System.err.println(strings[15]);
      }
      else {
        lex.unread();
        offset = lex.nextSignificantToken().parseInt();
      }
    }
    else if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[20]) == null) && (warn)) {
      System.err.println(strings[12]);
    }
    try {
      // Offsets in sections are relative to the header, so headerOffset is added inside
      // readXrefSection.
      readXrefSection(offset, headerOffset, this.xref);
      this.xref.mergeTrailer(readTrailer(this.xref));
      PdfXref current = this.xref;
      // Follows the strings[18] link from each trailer to the previous section.
      while (current.getTrailer().containsKey2(strings[18])) {
        // With an offset below 250, the previous section is merged into the same table and the key
        // is removed so the loop does not revisit it; otherwise a new parent table is chained and
        // the loop continues on that parent's trailer.
        if (offset < 250)
        {
          offset = current.getTrailer().getNumber(strings[18]).toInt();
          readXrefSection(offset, headerOffset, current);
          current.getTrailer().removeEntry(strings[18]);
          current.mergeTrailer(readTrailer(current));
        } else {
          PdfXref previous = new PdfXref();
          current.setParent(previous);
          offset = current.getTrailer().getNumber(strings[18]).toInt();
          readXrefSection(offset, headerOffset, previous);
          previous.mergeTrailer(readTrailer(previous));
          current = previous;
          this.revisions += 1;
        }
      }
    } catch (SyntaxException e) {
      if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[19]) == null) && (warn))
        System.err.println(new StringBuffer().append(strings[21]).append(e.getMessage()).toString());
      // fall back to scanning the whole file for objects
      try {
        // Fallback: rebuild the table by scanning every object from the header onward, ignoring
        // the xref sections.
        readXrefSections(headerOffset, this.xref);
      } catch (SyntaxException e2) {
        fail(e2.toString());
      }
      // Removed so that later users do not follow a link the fallback never used.
      this.xref.getTrailer().removeEntry(strings[18]);
    }

    // The entry must be an indirect reference, or the cast throws ClassCastException.
    IndirectReference encryptRef = (IndirectReference)this.xref.getTrailer().get2(strings[10]);
    if (encryptRef != null) {
      // Resolved with no handler, since the encryption dictionary itself is not decrypted;
      // peekOnly false caches it in the entry.
      PDFDictionary encryptDict = (PDFDictionary)resolveIndirect(encryptRef, null, this.xref, false);
      if (this.encryption == null)
        this.encryption = new StandardEncryptionHandler("");
      if ((!encryptDict.containsKey2(strings[9])) || (!encryptDict.containsKey2(""))) {
        fail(strings[14]);
      }
      // A filter name that differs from the handler's is accepted only if it equals strings[17],
      // in which case a standard handler with an empty password is used.
      if (!encryptDict.getName(strings[9]).getName().equals(this.encryption.getFilterName()))
        if (encryptDict.getName(strings[9]).getName().equals(strings[17]))
          this.encryption = new StandardEncryptionHandler("");
        else {
          fail(new StringBuffer().append(strings[16]).append(this.encryption.getFilterName()).append(strings[24]).append(encryptDict.getName(strings[9]).getName()).append("").toString());
        }
      this.encryption.setReader(this);
      // The handler receives the first string of the trailer's strings[22] array.
      this.encryption.setFileId(this.xref.getTrailer().getArray(strings[22]).getString(0).getBytes());
      this.encryption.getParameters().mergeFrom(encryptDict);
      // Must run before the resolve loop below, which decrypts strings and streams as it parses
      // them.
      this.encryption.prepareToDecrypt();
    } else {
      this.encryption = null;
    }
    // Walks every table in the chain; entries already cached, such as the encryption dictionary,
    // are skipped.
    for (PdfXref section = this.xref; section != null; section = section.getParent()) {
      Iterator entries = section.entryIterator2();
      while (entries.hasNext()) {
        PdfXref.XrefEntry entry = (PdfXref.XrefEntry)entries.next();
        if (entry.getObject() == null)
          entry.setObject(resolveObject(entry.getNumber(), entry.getGeneration(), entry.getOffset(), this.encryption));
      }
    }
    if (this.encryption != null) {
      this.encryption.finishedDecrypt();
      // Detached so the handler no longer refers to this reader once parsing is done.
      this.encryption.setReader(null);
    }
  }

  /**
   * Recovery scan: walks every token and remembers the two before each; an object keyword means
   * those two were the object number and generation.
   */
  private void readXrefSections(int start, PdfXref target)
    throws IOException, SyntaxException
  {
    PdfLexer lex = this.lexer;
    lex.seek(start);
    int previousPos = 0;
    int twoBackPos = 0;
    ByteBuffer previous = null;
    ByteBuffer twoBack = null;
    ByteBuffer token;
    do
    {
      int pos = lex.tell();
      token = lex.nextSignificantToken();
      if ((token != null) && (token.equals(strings[34]))) {
        try {
          // The entry offset is the position before the object number token; for example, tokens
          // "12", "0" and the keyword at p, p+3 and p+5 give entry (12, 0, p).
          target.setEntry(twoBack.parseInt(), previous.parseInt(), twoBackPos);
          // Skips the object body up to strings[0] so its contents are not taken for object
          // headers.
          lex.search(PDFObject.toPattern(strings[0]));
        }
        catch (NumberFormatException e) {
          // preceding tokens were not an object number and generation
        }
      } else if ((token != null) && (token.equals(strings[29]))) {
        // Rewinds so readTrailer sees the trailer keyword itself.
        lex.seek(pos);
        target.mergeTrailer(readTrailer(target));
      }
      // Shifts the two-token history window by one.
      twoBackPos = previousPos; previousPos = pos; twoBack = previous; previous = token;
    } while (token != null);
  }

  /**
   * Parses one table section: subsections of a start number and a count, then one entry of offset,
   * generation and type per object.
   */
  private boolean readXrefSection(int offset, int base, PdfXref target)
    throws IOException, SyntaxException
  {
    PdfLexer lex = this.lexer;
    lex.seek(offset + base);
    ByteBuffer first = lex.nextSignificantToken();
    if ((first == null) || (!first.equals(strings[33])))
    {
      // Thrown as SyntaxException so readRevisions switches to the full-file scan.
      throw new SyntaxException(new StringBuffer().append(strings[31]).append(offset + base).append(strings[32]).append(first).append("").toString());
    }
    int pos = lex.tell();
    ByteBuffer token = lex.nextSignificantToken();
    if (!token.equals(strings[29])) {
      do {
        int number = token.parseInt();
        // end is exclusive; for example, "0 3" covers objects 0, 1 and 2.
        int end = lex.nextSignificantToken().parseInt() + number;
        while (number < end) {
          int entryOffset = lex.nextSignificantToken().parseInt() + base;
          int generation = lex.nextSignificantToken().parseInt();
          ByteBuffer type = lex.nextSignificantToken();
          // Entries whose raw offset is 0 or whose type token fails the check are skipped, but the
          // object number still advances.
          if ((type != null) && (type.equals("")) && (entryOffset != base)) {
            target.setEntry(number, generation, entryOffset);
          }
          number++;
        }
        pos = lex.tell();
        token = lex.nextSignificantToken();
      } while ((token.charAt(0) >= '1') && (token.charAt(0) <= '9'));
    }
    // Rewinds to just before the token that ended the loop, so readTrailer reads it.
    lex.seek(pos);
    return true;
  }

  /**
   * Expects the trailer keyword, or end of input, at the current position and parses the
   * dictionary after it without decryption.
   */
  PDFDictionary readTrailer(PdfXref target)
    throws IOException, SyntaxException
  {
    PdfLexer lex = this.lexer;
    ByteBuffer token = lex.nextSignificantToken();
    if ((token != null) && (!token.equals(strings[29]))) {
      throw new SyntaxException(new StringBuffer().append(strings[28]).append(token).append("").toString());
    }
    PDFDictionary trailer = (PDFDictionary)parseValue(lex.nextSignificantToken(), null);

    lex.nextSignificantToken();
    lex.nextSignificantToken();
    lex.nextToken();
    // After skipping two significant tokens and one raw token, records the lexer position under
    // strings[30].
    trailer.putEntry(strings[30], new PDFNumber(lex.tell()));
    return trailer;
  }

  /**
   * Returns null, after a warning, when the header at the offset does not match the expected
   * number, generation and keyword; the entry then keeps no object.
   */
  private PDFObject resolveObject(int number, int generation, int offset, EncryptionHandler handler)
    throws IOException
  {
    PdfLexer lex = this.lexer;
    lex.seek(offset);
    ByteBuffer numberToken = lex.nextSignificantToken();
    ByteBuffer generationToken = lex.nextSignificantToken();
    ByteBuffer keyword = lex.nextSignificantToken();
    PDFObject result = null;
    if ((keyword.equals(strings[34])) && (numberToken.parseInt() == number) && (generationToken.parseInt() == generation)) {
      // Tells the handler which object is being parsed before any of its strings or streams are
      // decrypted.
      if (handler != null)
        handler.setObject(number, generation);
      result = parseValue(lex.nextSignificantToken(), handler);
    } else if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[38]) == null)) {
      System.err.println(new StringBuffer().append(strings[36]).append(number).append("").append(generation).append(strings[35]).append(numberToken).append(" ").append(generationToken).append(" ").append(keyword).append(strings[37]).toString());
    }

    return result;
  }

  /**
   * Consumes the token and, for compound values, every token up to that value's end.
   */
  private PDFObject parseValue(ByteBuffer token, EncryptionHandler handler)
    throws IOException
  {
    char c = token.charAt(0);
    PDFObject result = null;
    if (c == '/') {
      result = parseName(token);
    } else if (c == '(')
      result = parseString(token, handler);
    else if (c == '[') {
      result = parseArray(token, handler);
    } else if (c == '<')
      if (token.charAt(1) == '<')
        result = parseDictionary(token, handler);
      else {
        result = parseString(token, handler);
        ((PDFString)result).setHexEncoded(true);
      }
    else if ((c >= '0') && (c <= '9'))
    {
      // either an indirect reference or a plain number
      int pos = lexer.tell();
      // Tries to read a reference of number, generation and keyword; a non-numeric token or a
      // keyword mismatch raises NumberFormatException, and the lexer is rewound so a plain number
      // is returned instead.
      try {
        int number = token.parseInt();
        int generation = lexer.nextSignificantToken().parseInt();
        if (!lexer.nextSignificantToken().equals(""))
          throw new NumberFormatException();
        // References are bound to the newest table, this.xref.
        result = new IndirectReference(number, generation, this.xref);
      } catch (NumberFormatException e) {
        lexer.seek(pos);
        result = parseNumber(token);
      }
    } else if ((c == '+') || (c == '-') || (c == '.'))
      result = parseNumber(token);
    else if (token.equals(strings[3]))
      result = PDFObject.NULL;
    else if (token.equals(strings[2]))
      result = PdfBoolean.TRUE;
    else if (token.equals(strings[1]))
      result = PdfBoolean.FALSE;
    else if (token.equals(strings[0])) {
      result = PDFObject.NULL;
      // The value was the end-of-object keyword, so there was no value; stepping back 7 bytes
      // makes the lexer reread that keyword.
      lexer.seek(lexer.tell() - 7);
    } else {
      throw new IllegalArgumentException(new StringBuffer().append(strings[4]).append(token).append("").toString());
    }
    return result;
  }

  /**
   * Reads key and value pairs up to strings[43]; a following strings[39] token turns the result
   * into a stream whose bytes are read as well.
   */
  private PDFObject parseDictionary(ByteBuffer token, EncryptionHandler handler)
    throws IOException
  {
    PDFDictionary dictionary = new PDFDictionary();
    ByteBuffer key = lexer.nextSignificantToken();
    while (!key.equals(strings[43])) {
      if (key.charAt(0) != '/')
        fail(new StringBuffer().append(strings[46]).append(key).append(strings[41]).toString());
      String name = PDFName.unescape(key);
      PDFObject value = parseValue(lexer.nextSignificantToken(), handler);
      // Entries with an empty name or a NULL value are dropped, so a null value is the same as a
      // missing key.
      if ((name.length() > 0) && (value != PDFObject.NULL))
        dictionary.putEntry(name, value);
      key = lexer.nextSignificantToken();
    }

    ByteBuffer next = lexer.peekToken();
    if ((next == null) || (!next.equals(strings[39])))
    {
      return dictionary;
    }

    if (!dictionary.containsKey2(strings[42])) {
      fail(strings[49]);
    }
    // An indirect length is resolved with peekOnly true and the lexer position restored, because
    // the stream body follows at the saved position.
    try {
      IndirectReference lengthRef = (IndirectReference)dictionary.get2(strings[42]);
      int pos = lexer.tell();
      PDFObject lengthValue = resolveIndirect(lengthRef, null, this.xref, true);
      dictionary.putEntry(strings[42], lengthValue);
      lexer.seek(pos);
    } catch (ClassCastException e) {
      // the length is a direct value
    }
    int length = dictionary.getNumber(strings[42]).toInt();

    PdfLexer lex = lexer;
    lex.nextSignificantToken();
    int available = lex.length() - lex.tell();
    // The length is clamped to the range 0 to the remaining file size.
    if (length > available) {
      length = available;
    }
    if (length < 0) {
      length = 0;
    }

    PDFObject filter = dictionary.get2(strings[9]);
    if (filter != null) {
      if ((filter instanceof PdfArray)) {
        filter = ((PdfArray)filter).getObject(0);
      }
      if (((filter instanceof PDFName)) && (((PDFName)filter).equals(strings[48]))) {
        // A first filter equal to strings[48] turns off decryption for this stream.
        handler = null;
      }
    }

    SeekableByteArrayOutputStream data = new SeekableByteArrayOutputStream(length);
    OutputStream out = handler == null ? data : handler.getDecryptionStream(data);

    // One end-of-line byte after the stream keyword is skipped; a 13 followed by a byte other than
    // 10 keeps that second byte as data.
    if (lex.read() == 13) {
      int c = lex.read();
      if (c != 10) {
        out.write((byte)c);
        length -= 1;
      }
    }
    byte[] buffer = new byte[Math.max(length, 0)]; int read = 0;
    while ((length > 0) && ((read = lex.read(buffer, 0, length)) <= length)) {
      out.write(buffer, 0, read);
      length -= read;
    }

    // compare the declared length with where the end keyword actually is
    int end = lex.tell();
    lex.seek(end - 4);
    lex.search(PDFObject.toPattern(strings[45]));
    int gap = lex.tell() - end;
    lex.seek(end);
    // A negative gap means the declared length ran past the keyword, say by 3 bytes; the lexer
    // moves back 3, but those bytes stay in the data.
    if (gap < 0) {
      if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[51]) == null))
      {
        System.err.println(new StringBuffer().append(strings[53]).append(-gap).append(strings[50]).toString());
      }
      lex.seek(end + gap);
    } else if ((gap > 0) && (gap < 5)) {
      byte byte1 = (byte)lex.read();
      // With a gap of 1, byte2 defaults to 10 so that only byte1 is tested.
      byte byte2 = 10;
      if (gap > 1) {
        byte2 = (byte)lex.read();
      }
      if (((byte1 != 13) && (byte1 != 10)) || ((byte2 != 13) && (byte2 != 10))) {
        if ((System.getProperty(strings[23]) == null) && (System.getProperty(strings[52]) == null))
          System.err.println(new StringBuffer().append(strings[47]).append(gap).append(strings[44]).toString());
        out.write(byte1);
        if (gap > 1) {
          out.write(byte2);
        }
        for (int i = 2; i < gap; i++)
          out.write((byte)lex.read());
      }
    }
    ByteBuffer last = lexer.nextSignificantToken();
    if ((last != null) && (!last.equals(strings[45]))) {
      fail(new StringBuffer().append(strings[40]).append(last).append("").toString());
    }
    return new PDFStream(dictionary, data);
  }

  /**
   * Literal strings have their delimiters removed in place; hex strings are turned into bytes two
   * digits at a time, and both pass through the decryption stream when a handler is given.
   */
  private PDFString parseString(ByteBuffer token, EncryptionHandler handler)
    throws IOException
  {
    PDFString result = null;
    if (token.charAt(0) == '(') {
      token.substringInline(1, token.length() - 1);
      if (handler == null) {
        result = new PDFString(token.toByteArray());
      } else {
        SeekableByteArrayOutputStream data = new SeekableByteArrayOutputStream(token.length());
        token.writeTo(handler.getDecryptionStream(data));
        result = new PDFString(data.getUnderlyingByteArray());
      }
    } else if (token.charAt(0) == '<') {
      if (token.length() % 2 == 1)
        token = new ByteBuffer(new StringBuffer().append(token.toString().substring(0, token.length() - 1)).append(strings[55]).toString());
      int length = token.length();
      SeekableByteArrayOutputStream data = new SeekableByteArrayOutputStream((length - 2) / 2);
      OutputStream out = handler == null ? data : handler.getDecryptionStream(data);
      // For example, "<4142>" has length 6, so j takes 1 and 3 and yields bytes 0x41 and 0x42.
      for (int j = 1; j < length - 1;) {
        out.write((byte)((hexDigit(token.charAt(j++)) << 4) + hexDigit(token.charAt(j++))));
      }
      result = new PDFString(data.getUnderlyingByteArray());
    } else {
      throw new IllegalArgumentException(new StringBuffer().append(strings[54]).append(token).append("").toString());
    }
    return result;
  }

  /**
   * Subtracting 'W' (87) maps 'a' (97) to 10, and subtracting '7' (55) maps 'A' (65) to 10.
   */
  static final int hexDigit(char c)
  {
    if ((c >= '0') && (c <= '9'))
      return c - '0';
    if ((c >= 'a') && (c <= 'f'))
      return c - 'W';
    if ((c >= 'A') && (c <= 'F')) {
      return c - '7';
    }
    throw new NumberFormatException(new StringBuffer().append(strings[56]).append(c).append("").toString());
  }

  private PDFName parseName(ByteBuffer token)
    throws IOException
  {
    return new PDFName(PDFName.unescape(token));
  }

  private PDFNumber parseNumber(ByteBuffer token)
    throws IOException
  {
    PDFNumber result = null;
    // Any '.' makes a float; for example, ".5" is a float and "-3" is an int.
    int i = token.indexOf('.');
    if (i >= 0) {
      result = new PDFNumber(token.parseFloat());
    } else {
      result = new PDFNumber(token.parseInt());
    }
    return result;
  }

  private PdfArray parseArray(ByteBuffer token, EncryptionHandler handler)
    throws IOException
  {
    // Each element is parsed recursively, so nested values consume their own tokens; trim drops
    // the spare capacity.
    PdfArray array = new PdfArray(10);
    ByteBuffer element = lexer.nextSignificantToken();
    while (!element.equals("")) {
      array.add(parseValue(element, handler));
      element = lexer.nextSignificantToken();
    }
    array.trim();
    return array;
  }

  /**
   * With peekOnly true, the entry is left uncached so the main loop in readRevisions still
   * resolves it; this is used for stream lengths.
   */
  private PDFObject resolveIndirect(IndirectReference reference, EncryptionHandler handler, PdfXref table, boolean peekOnly)
    throws IOException
  {
    int number = reference.getObjectNumber();
    int generation = reference.getGeneration();

    PdfXref.XrefEntry entry = table.findEntry(number, generation);
    PDFObject result = resolveObject(number, generation, entry.getOffset(), handler);

    if (!peekOnly)
      entry.setObject(result);
    return result;
  }

  /**
   * Single-character inputs are XORed with 0x1D before decodeString runs; the array is changed in
   * place.
   */
  private static char[] decodeChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
    {
      chars[0] = (char)(chars[0] ^ 0x1D);
    }
    return chars;
  }

  /**
   * XORs each character in place with a key that repeats every five positions, then interns the
   * result.
   */
  private static String decodeString(char[] chars)
  {
    int length = chars.length;

    char[] result = chars;
    for (int j = 0; j < length; j++) {
      int key;
      switch (j % 5) {
      case 0:
        key = 73;
        break;
      case 1:
        key = 76;
        break;
      case 2:
        key = 63;
        break;
      case 3:
        key = 25;
        break;
      default:
        key = 29;
        break;
      }
      result[j] = (char)(result[j] ^ key);
    }

    return new String(result).intern();
  }

  /**
   * Checked exception for malformed table or trailer layout, caught in readRevisions to trigger
   * the full-file scan.
   */
  private static class SyntaxException extends Exception {
    public SyntaxException(String message) {
      super(message);
    }
  }
}
