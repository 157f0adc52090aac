package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentitySet;

/**
 * A PDF document. The object itself is the document's trailer dictionary: its entries
 * lead to the catalog, the page tree, the form, the outlines and the named destinations.
 * A document is created empty or from a {@link PDFReader}, and written with {@link #render}.
 */
public class PDF extends PDFDictionary {

    /** The version of the library. */
    public static final String VERSION = "2.0";

    static long licenseExpiry;
    static boolean extendedLicense;

    private final PdfXref xref;
    private EncryptionHandler encryption;
    private OutputProfile outputProfile = OutputProfile.Default;
    private Locale locale = Locale.getDefault();
    private List pages, bookmarks;
    private Map namedActions;

    /**
     * Create a new, empty document.
     */
    public PDF() {
        xref = new PdfXref();
        setOwner(this);
        PDFDictionary catalog = new PDFDictionary();
        catalog.setIndirect();
        putEntry("Root", catalog);
        catalog.putEntry("Type", new PDFName("Catalog"));
        PDFDictionary tree = new PDFDictionary();
        tree.setIndirect();
        catalog.putEntry("Pages", tree);
        tree.putEntry("Type", new PDFName("Pages"));
        tree.putEntry("Kids", new PdfArray(4));
        PDFDictionary info = new PDFDictionary();
        info.setIndirect();
        putEntry("Info", info);
    }

    /**
     * Create a document from one that has been read.
     * @throws IOException if the document's structure cannot be understood
     */
    public PDF(PDFReader reader) throws IOException {
        xref = reader.getXref();
        setOwner(this);
        encryption = reader.getEncryptionHandler();
        IdentitySet seen = new IdentitySet();
        for (PdfXref section = xref; section != null; section = section.getParent()) {
            for (Iterator i = section.entryIterator(); i.hasNext();) {
                PDFObject o = ((PdfXref.XrefEntry)i.next()).getObject();
                if (o != null) own(o, seen);
            }
        }
        mergeFrom(xref.getTrailer());
        own(this, seen);
        removeEntry("Encrypt");
        PDFNormalizer.normalize(this, xref);
        // the objects the normalizer made are owned too, and each object's read hooks run
        seen = new IdentitySet();
        own(this, seen);
        for (Iterator i = seen.iterator(); i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            o.flushState();
            o.readAppearance();
        }
        for (int i = 0; i < getNumberOfPages(); i++) getPage(i).finishPage();
        if (canEditForm() && getCatalog().containsKey2("AcroForm")) {
            Form form = getForm();
            form.pruneNodes();
            form.applyStyles();
            byte[] bytes = reader.getBytes();
            int[] revisionEnds = revisionEnds(bytes);
            for (Iterator i = form.elementIterator(); i.hasNext();) {
                Object element = i.next();
                if (element instanceof FormSignature)
                    ((FormSignature)element).setSignedData(bytes, revisionEnds);
            }
        }
    }

    /* Give an object read from a file, and what it holds, to this document. */
    private void own(PDFObject o, IdentitySet seen) {
        if (o == null || seen.contains(o)) return;
        seen.add(o);
        o.setOwner(this);
        Iterator i = o.objectIterator();
        while (i != null && i.hasNext()) own((PDFObject)i.next(), seen);
    }

    /* The offsets at which each revision of the file ends: after each end-of-file marker and its line end. */
    private static int[] revisionEnds(byte[] b) {
        int[] ends = new int[0];
        byte[] marker = toBytes("%%EOF");
        for (int i = 0; i + marker.length <= b.length; i++) {
            int j = 0;
            while (j < marker.length && b[i + j] == marker[j]) j++;
            if (j < marker.length) continue;
            int end = i + j;
            if (end < b.length && b[end] == '\r') end++;
            if (end < b.length && b[end] == '\n') end++;
            int[] t = new int[ends.length + 1];
            System.arraycopy(ends, 0, t, 0, ends.length);
            t[ends.length] = end;
            ends = t;
        }
        return ends;
    }

    /**
     * Set the license key for this installation. Without a key the library runs as a
     * trial and marks each page; a key for forms is needed to read or edit forms once
     * any key is set.
     */
    public static void setLicenseKey(String key) {
        extendedLicense = checkLicense(key, "org.galteza.pdf2.PDF(V2R)");
        if (!extendedLicense) checkLicense(key, "org.galteza.pdf2.PDF(V2)");
    }

    /*
     * Parses the key as a base-18 number and exclusive-ORs it with the CRC32 of the
     * product name; if the upper and lower 32 bits then match, the lower half holds the
     * expiry date. An invalid or expired key leaves licenseExpiry at 0.
     */
    private static boolean checkLicense(String s, String name) {
        Date date = new Date(0);
        try {
            long key = Long.parseLong(s, 18);
            CRC32 crc32 = new CRC32();
            crc32.update(name.getBytes());
            key = key ^ crc32.getValue();
            long low = key & 0xffffffffL;
            if (low == (key >> 32))
                date = new Date(((low >> 16) + 10000) * 1000 * 60 * 60 * 24);
        } catch (Exception e) {
        }
        licenseExpiry = date.getTime() < System.currentTimeMillis() ? 0 : date.getTime();
        return licenseExpiry != 0;
    }

    /** Whether forms may be read and edited: as a trial, or with a key that allows it. */
    static boolean canEditForm() {
        return licenseExpiry == 0 || extendedLicense;
    }

    /* The object table, under each of the names its callers use. */
    PdfXref getObjectTable() {
        return xref;
    }
    PdfXref getXref() {
        return xref;
    }
    PdfXref getRegistry() {
        return xref;
    }
    PdfXref getCanvasRegistry() {
        return xref;
    }
    PdfXref getFontCache() {
        return xref;
    }

    void setTrailerEntry(String key, PDFObject value) {
        putEntry(key, value);
    }

    void removeTrailerEntry(String key) {
        removeEntry(key);
    }

    void writeTrailer(PdfXref table, CountingOutputStream out, EncryptionHandler handler) throws IOException {
        writeTo(table, out, handler);
    }

    private PDFDictionary getCatalog() {
        return getDictionary("Root");
    }

    /**
     * Return the list of pages. Pages added to the list become part of the document.
     */
    public List getPages() {
        if (pages == null)
            pages = new PdfArrayList(this, getCatalog().getDictionary("Pages").getArray("Kids")) {};
        return pages;
    }

    /** Return the page with the given index, counting from 0. */
    public PDFPage getPage(int i) {
        return (PDFPage)getPages().get(i);
    }

    public int getNumberOfPages() {
        return getPages().size();
    }

    /**
     * Return the document's form, creating an empty one if it has none.
     * @throws IllegalStateException if the license does not allow forms
     */
    public Form getForm() {
        if (!canEditForm()) throw new IllegalStateException("Forms need a license that allows them");
        if (!getCatalog().containsKey2("AcroForm")) getCatalog().putEntry("AcroForm", new Form());
        return (Form)getCatalog().getDictionary("AcroForm");
    }

    /** Return the editable list of the document's top-level bookmarks. */
    public List getBookmarks() {
        if (bookmarks == null) {
            if (!getCatalog().containsKey2("Outlines")) {
                PDFBookmark outlines = new PDFBookmark();
                outlines.setIndirect();
                getCatalog().putEntry("Outlines", outlines);
            }
            bookmarks = ((PDFBookmark)getCatalog().getDictionary("Outlines")).getBookmarks();
        }
        return bookmarks;
    }

    /** Return the editable map of named actions (named destinations), by name. */
    public Map getNamedActions() {
        if (namedActions == null) {
            PDFDictionary names = getCatalog().getOrCreateDictionary("Names");
            if (!(names.getDictionary("Dests") instanceof OrderedDictionary))
                names.putEntry("Dests", new OrderedDictionary());
            namedActions = new NamedActionMap(this, names.getDictionary("Dests")) {};
        }
        return namedActions;
    }

    /** Return an entry of the document information, such as "Title", or null. */
    public String getInfo(String key) {
        PDFDictionary info = getDictionary("Info");
        PDFString value = info == null ? null : info.getString(key);
        return value == null ? null : value.asText(FontEncoding.TEXT);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setEncryptionHandler(EncryptionHandler handler) {
        encryption = handler;
    }

    public OutputProfile getOutputProfile() {
        return outputProfile;
    }

    public void setOutputProfile(OutputProfile profile) {
        outputProfile = profile;
    }

    /**
     * Write the document. Without a license each page is marked as a trial.
     */
    public void render(OutputStream out) throws IOException {
        for (int i = 0; i < getNumberOfPages(); i++) {
            PDFPage page = getPage(i);
            if (licenseExpiry == 0) {
                PDFStyle style = new PDFStyle();
                style.setFont(new StandardFont(4), 96f);
                style.setFillColor(new java.awt.Color(250, 0, 0));
                page.seekEnd();
                page.setStyle(style);
                page.drawText("DEMO", page.getWidth() / 4f, page.getHeight() / 2f);
            }
            page.prepareAnnotations();
        }
        List signatures = null;
        if (getCatalog().containsKey2("AcroForm")) {
            Form form = getForm();
            for (Iterator i = form.elementIterator(); i.hasNext();)
                ((FormElement)i.next()).removeOrphanAnnotations();
            form.registerFonts();
            form.buildFieldTree();
            signatures = form.getPendingSignatures();
        }
        PDFDictionary dests = getCatalog().containsKey2("Names") ? getCatalog().getDictionary("Names").getDictionary("Dests") : null;
        if (dests instanceof OrderedDictionary) ((OrderedDictionary)dests).rebuild();
        if (encryption != null && encryption.isRequired()) {
            byte[] id = toBytes(Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(System.identityHashCode(this)));
            PdfArray ids = new PdfArray(2);
            ids.add(new PDFString(id));
            ids.add(new PDFString(id));
            putEntry("ID", ids);
            encryption.setFileId(id);
            encryption.prepareToEncrypt();
            putEntry("Encrypt", encryption.getEncryptDictionary());
        }
        ByteArrayOutputStream buffer = signatures == null ? null : new ByteArrayOutputStream();
        CountingOutputStream cout = new CountingOutputStream(buffer == null ? out : buffer);
        cout.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        xref.unmarkAll();
        xref.markReachable(this, new IdentitySet(), 0);
        xref.markWritable(this, new IdentitySet(), 0);
        xref.writeXref(this, cout, encryption != null && encryption.isRequired() ? encryption : null);
        cout.flush();
        if (encryption != null && encryption.isRequired()) {
            encryption.finishedEncrypt();
            removeEntry("Encrypt");
        }
        if (buffer != null) {
            byte[] bytes = buffer.toByteArray();
            for (int i = 0; i < signatures.size(); i++)
                ((FormSignature)signatures.get(i)).writeSignature(bytes);
            out.write(bytes);
        }
        out.flush();
    }
}
