/*
 * Keeps name tree entries in a TreeMap keyed by PDFString2 instead of the inherited map. The map
 * is filled from a destinations dictionary, from a Names/Kids tree, or by putName. The first
 * toBytes or getItems call copies the map once into a single inherited Names array of alternating
 * keys and values. After that, putName and removeEntry throw, since later changes would not reach
 * the written array.
 */
package org.galteza.pdf;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Internal use only. A name tree held as a sorted map. The "Names" array is built
 * from the map when the tree is written out, after which names can no longer be changed.
 */
class PdfNameTree extends PdfDictionary {

    /**
     * Sorted so that the Names array comes out in the map's key order.
     */
    private SortedMap sortedEntries = new TreeMap();
    private boolean processed;

    PdfNameTree() {}

    PdfNameTree(PdfDictionary dict, String kind) {
        this();
        if (kind.equals("Dests")) {
           loadDests(dict);
        } else {
           loadNames(dict, kind);
        }
    }
        
    private void loadDests(PdfDictionary dests) {
        Iterator i = dests.sortedKeys().iterator();
        while (i.hasNext()) {
            PDFName key = (PDFName)i.next();
            PDFObject dest = dests.getEntry(key);
            if (dest instanceof PdfDictionary) {
                dest = ((PdfDictionary)dest).getEntry("D");
            }
            // Each destination name becomes a string key; a dictionary value contributes its D
            // entry, which must be an array.
            putName(new PDFString2(key.getContent()), (PDFArray)dest);
        }
    }
    
    private void loadNames(PdfDictionary names, String kind) {
        PDFArray array = (PDFArray)names.getEntry("Names");
        PDFArray kids  = (PDFArray)names.getEntry("Kids");
        if (array != null) {
            // Names holds key and value pairs, so index i is a key and i+1 its value. With Kids
            // instead, each child is loaded recursively and all leaves are merged into this one
            // flat map.
            for (int i=0;i<array.size();i+=2) {
                PDFString2 k = (PDFString2)array.get(i);
                PDFObject dest = array.get(i+1);
                // For the Action kind, an array, or a dictionary whose D is an array, is wrapped
                // in a PDFAction.
                if (kind.equals("Action")) {
                    if (dest instanceof PDFArray) {
                        dest = new PDFAction((PDFArray)dest);
                    } else if (dest instanceof PdfDictionary && ((PdfDictionary)dest).getEntry("D")!=null && ((PdfDictionary)dest).getEntry("D") instanceof PDFArray) {
                        dest = new PDFAction((PDFArray)(((PdfDictionary)dest).getEntry("D")));
                    }
                }
                sortedEntries.put(k, dest);
            }
        } else if (kids!=null) {
            for (int i=0;i<kids.size();i++) {
                loadNames((PdfDictionary)kids.get(i), kind);
            }
        }
    }
        
    /**
     * Blocks direct writes to the inherited map; only buildNamesArray writes there, through
     * super.setEntry.
     */
    void setEntry(PDFName key, PDFObject obj) {
        throw new Error();
    }

    void putName(PDFString2 key, PDFObject obj) {
        if (processed)
            throw new Error("Already processed NameTree!");
        // Every value stored through putName is marked indirect.
        obj.setIndirect();
        sortedEntries.put(key,obj);
    }

    void setEntry(String key, PDFObject obj) {
        putName(new PDFString2(key), obj);
    }

    void removeEntry(String key) {
        if (processed)
            throw new Error("Already processed NameTree!");
        sortedEntries.remove(new PDFString2(key));
    }
        
    Set nameKeys() {
        return sortedEntries.keySet();
    }
    
    PDFObject getEntry(String key) {
        return getName(new PDFString2(key));
    }

    PDFObject getName(PDFString2 key) {
        return (PDFObject)sortedEntries.get(key);
    }

    byte[] toBytes(PDF pdf, int offsetSize, int generationSize) {
        buildNamesArray();
        return super.toBytes(pdf, offsetSize, generationSize);
    }

    Collection getItems() {
        buildNamesArray();
        return super.getItems();
    }

    private void buildNamesArray() {
        // Runs once; processed then both skips rebuilding and locks the tree against changes.
        if (!processed) {
            processed = true;
            PDFArray names = new PDFArray();
            super.setEntry(new PDFName("Names"), names);
            Iterator i = sortedEntries.keySet().iterator();
            while (i.hasNext()) {
                PDFString2 key = (PDFString2)i.next();
                names.add(key);
                names.add((PDFObject)sortedEntries.get(key));
            }
        }
    }
}
