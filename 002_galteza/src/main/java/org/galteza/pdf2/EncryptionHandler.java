package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts a document as it is written and decrypts it as it is read. A handler keeps the
 * entries of the document's /Encrypt dictionary; the objects are encrypted one at a time,
 * each after {@link #setObject} has named it.
 */
public abstract class EncryptionHandler {
    private final PDFDictionary parameters = new PDFDictionary();
    private PDFReader reader;
    private byte[] fileId;

    /** The name of the security handler, the /Filter of the /Encrypt dictionary. */
    public abstract String getFilterName();

    /** The /SubFilter of the /Encrypt dictionary, or null. */
    public abstract String getSubFilterName();

    /** Whether the document needs encrypting at all. */
    public abstract boolean isRequired();

    /** Name the object that the next streams encrypt or decrypt. */
    public abstract void setObject(int number, int generation);

    public abstract OutputStream getEncryptionStream(OutputStream out);

    public abstract OutputStream getDecryptionStream(OutputStream out);

    /** Called once the /Encrypt dictionary has been read, before any object is decrypted. */
    public abstract void prepareToDecrypt() throws IOException;

    /** Called before the document is written; fills the /Encrypt dictionary. */
    public abstract void prepareToEncrypt() throws IOException;

    public abstract void finishedEncrypt();

    public abstract void finishedDecrypt();

    /** The entries of the /Encrypt dictionary. */
    PDFDictionary getParameters() {
        return parameters;
    }

    /** The /Encrypt dictionary as it is written, which is itself never encrypted. */
    PDFObject getEncryptDictionary() {
        return parameters;
    }

    void setReader(PDFReader reader) {
        this.reader = reader;
    }

    void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }

    /** The first part of the document's /ID. */
    protected byte[] getFileId() {
        return fileId;
    }

    protected boolean containsKey(String key) {
        return parameters.containsKey2(key);
    }
    protected byte[] getStringValue(String key) {
        return containsKey(key) ? ((PDFString)parameters.getObject(key)).copyBytes() : null;
    }
    /** The number stored under key, or NaN. */
    protected float getNumericValue(String key) {
        return containsKey(key) ? ((PDFNumber)parameters.getObject(key)).toFloat() : Float.NaN;
    }
    protected boolean getBooleanValue(String key) {
        return containsKey(key) && ((PdfBoolean)parameters.getObject(key)).getValue();
    }
    protected void putNameValue(String key, String name) {
        parameters.putEntry(key, new PDFName(name));
    }
    protected void putNumericValue(String key, float value) {
        parameters.putEntry(key, (int)value == value ? new PDFNumber((int)value) : new PDFNumber(value));
    }
    protected void putStringValue(String key, byte[] value) {
        PDFString s = new PDFString(value);
        s.setHexEncoded(true);
        parameters.putEntry(key, s);
    }
    protected void putDictionaryValue(String key) {
        parameters.putEntry(key, new PDFDictionary());
    }
    protected void putBooleanValue(String key, boolean value) {
        parameters.putEntry(key, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
    }
}
