/*
 * Keeps a dictionary's entries in two forms: ordinary entries while in use, and a single array of
 * alternating key strings and values, sorted by key. rebuild folds the entries into that array and
 * load unfolds it back, so the two are meant to be called in turn. The copy constructor fills the
 * entries by walking an existing tree of such arrays.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A PDF Dictionary whose entries can be stored as a sorted array of key/value pairs.
 */
final class OrderedDictionary extends PDFDictionary {
    
    private static String[] strings = new String[] { decryptString(xorChars("")), decryptString(xorChars("")) };

    OrderedDictionary() {
        prepare();
    }

    OrderedDictionary(PDFDictionary old) {
        this();
        loadFrom(old);
    }

    /**
     * Each pair in the array becomes an entry whose key is decoded as text. When that array is
     * absent, each kid dictionary is walked recursively, so a tree of any depth flattens into this
     * one. If both arrays are present, only the pairs are read.
     */
    private void loadFrom(PDFDictionary old) {
        PdfArray a1 = old.getArray(strings[0]);
        PdfArray a2 = old.getArray(strings[1]);
        if (a1!=null) {
            for (int cpt=0;cpt<a1.size();) {
                PDFString key = a1.getString(cpt++);
                PDFObject value = a1.getObject(cpt++);
                putEntry(key.asText(FontEncoding.TEXT), value);
            }
        } else if (a2!=null) {
            for (int cpt=0;cpt<a2.size();) {
                PDFDictionary kid = a2.getDictionary(cpt++);
                loadFrom(kid);
            }
        }
    }

    void rebuild() {
        // Entries are copied into a TreeMap before clear() wipes them, and each value is prepared
        // on the way. The TreeMap also sorts keys in String order, so keys b and a come out as
        // [(a) va (b) vb].
        TreeMap tm = new TreeMap();
        for (String name:(Set<String>)keySet2()) {
            PDFObject value = getObject(name);
            value.prepare();
            tm.put(name, value);
        }
        clear();
        PdfArray a1 = new PdfArray(tm.size()*2);
        putEntry(strings[0], a1);
        for (Iterator it = tm.entrySet().iterator();it.hasNext();) {
            Map.Entry me = (Map.Entry)it.next();    
            String key = (String)me.getKey();
            PDFObject value = (PDFObject)me.getValue();
            a1.add(new PDFString(key, FontEncoding.TEXT));
            a1.add(value);
        }
    }

    /**
     * The inverse of rebuild. It reads the array before clear() removes it, then puts the key at
     * each even index together with the value that follows it. The array must be present.
     */
    void load() {
        PdfArray a1 = getArray(strings[0]);
        clear();
        for (int cpt=0;cpt<a1.size();cpt+=2) {
            PDFString key = a1.getString(cpt);
            PDFObject value = a1.getObject(cpt+1);
            putEntry(key.asText(FontEncoding.TEXT),value);
        }
    }
    private static char[] xorChars(String s){char[] chars=new char[s.length()];s.getChars(0,chars.length,chars,0);if(chars.length == 1){chars[0]=(char)(chars[0]^'4');}return chars;}
    private static String decryptString(char[] array){char[] chars=array;int len;H:for(int cpt=0;cpt<(len=(chars=array).length);cpt++){int slot=cpt%5;char c=chars[cpt];int key;switch(slot){case 0:key=73;break;case 1:key=123;break;case 2:key=114;break;case 3:key=76;break;default:key=52;}int decoded=(c^key);chars[cpt]=(char)decoded;if(cpt>=len)break H;}return (new String(chars)).intern();}
}
