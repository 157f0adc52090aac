/*
 * Holds an ordered list of PDF values and writes it as a PDF array: "[ ", then each element
 * followed by a space, then "]". Elements marked indirect are written through pdf.getObjectBytes
 * and the rest inline. During resolution, resolveContents walks the elements depth first and swaps
 * in whatever each container child resolves to. markResolved follows each element's replacement
 * chain. The visited and resolved flags inherited from PDFObject make each pass handle an array
 * once, even when it is reached again.
 */
package org.galteza.pdf;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.galteza.util.SparseArray;

class PDFArray extends PDFObject {
    List items;
    
    /**
     * Copies the list, so adding or removing items in the clone leaves the original alone; the
     * elements themselves are shared by both arrays.
     */
    protected Object clone() {
        PDFArray n = (PDFArray)super.clone();
        n.items = new ArrayList(items);
        return n;
    }
    
    /**
     * Scales each 0..255 channel to 0..1; for example, 255 gives 1.0 and 51 gives 0.2. Alpha is
     * not stored.
     */
    PDFArray(Color c) {
        this();
        add(new PDFNumber(c.getRed()/255f));
        add(new PDFNumber(c.getGreen()/255f));
        add(new PDFNumber(c.getBlue()/255f));
    }
    
    PDFArray(float p1,float p2,float p3, float p4) {
        this();
        add(new PDFNumber(p1));
        add(new PDFNumber(p2));
        add(new PDFNumber(p3));
        add(new PDFNumber(p4));
    }
    PDFArray(float p1,float p2,float p3, float p4, float p5, float p6) {
        this();
        add(new PDFNumber(p1));
        add(new PDFNumber(p2));
        add(new PDFNumber(p3));
        add(new PDFNumber(p4));
        add(new PDFNumber(p5));
        add(new PDFNumber(p6));
    }
    
    PDFArray() {
        this(new ArrayList());
    }
    /**
     * The list is used as given, not copied, so later changes made through either reference are
     * seen by both; nulls already in it bypass the check in add.
     */
    PDFArray(List list) {
        items = list;
    }
    
    void clear() {
        items.clear();
    }
    
    /**
     * Rejecting null here matters because toBytes and resolveContents dereference every element.
     */
    void add(PDFObject p) {
        if (p==null) {
            throw new InternalError("Adding null item to array");
        }
        items.add(p);
    }
    
    void set(int i, PDFObject p) {
        if (p==null) {
            throw new InternalError("Setting null item in array");
        }
        items.set(i,p);
    }
    void remove(int i) {
        items.remove(i);
    }
    
    PDFObject get(int i) {
        return (PDFObject)items.get(i);
    }
    int size() {
        return items.size();
    }
    
    byte[] toBytes(PDF pdf, int id, int gen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('[');
        out.write(' ');
        for (int i=0;i<items.size();i++) {
            PDFObject p = (PDFObject)items.get(i);
            if (!p.isSkipped()) {
                byte[] b = p.isIndirect() ? pdf.getObjectBytes(p,id,gen) : p.toBytes(pdf,id,gen);
                out.write(b,0,b.length);
                out.write(' ');
            }
        }
        out.write(']');
        return out.toByteArray();
    }
    
    Collection getItems() {
        return items;
    }
	
    public String toString() {
        String s = "";
        for (Iterator i=items.iterator();i.hasNext();)
            s = s + i.next() + " ";
        return "["+s+"]";
    }	
    
    /**
     * The visited flag is set before recursing so that cycles cannot loop forever, and the array
     * stays on the stack while its children are handled. The key passed to children is rewritten:
     * inside /Annots it becomes /Annot, and when the second element is a destination mode such as
     * /XYZ or /Fit, the first element gets /Page. A rewritten key also carries over to the
     * elements after it.
     */
    void resolveContents(SparseArray fonts, PDF pdf, String key, Stack stack) {
        if (!visited) { 
            visited=true;
            stack.push(this);
            for (int i=0;i<items.size();i++) {
                PDFObject child = (PDFObject)items.get(i), newChild;
                if ("/Annots".equals(key)) {
                    // Arrays of annotations
                    key = "/Annot";
                }
                else if (i==0 && items.size()>1) {
                    String val = items.get(1).toString().intern();
                    if (val=="/XYZ" || val=="/Fit" || val=="/FitH" || val=="/FitV" || val=="/FitR" || val=="/FitB" || val=="/FitBH" || val=="/FitBV") {
                        key = "/Page"; 
                    }
                }
                // Only containers are resolved; a different result replaces the element in place,
                // and recursion then continues into the replacement.
                if (child.isContainer() && (newChild = child.resolve(fonts,pdf,key,stack))!=child) {
                    items.set(i,newChild);
                    child = newChild;
                }
                if (!child.visited) {
                    child.resolveContents(fonts,pdf,key,stack);
                }
            }
            stack.pop();
        }
    }
    
    /**
     * Walks each element's replacement chain to its end (a self-replacement or null) and writes
     * each step back into the list, then recurses into containers; for example, a chain a to b to
     * b leaves b in the slot.
     */
    void markResolved() {
        if (!resolved) { 
            resolved = true;
            for (int i=0;i<items.size();i++) {
                PDFObject child = (PDFObject)items.get(i);
                while (child.replacement != child && child.replacement!=null) {
                    child = child.replacement;
                    items.set(i, child);
                }
                if (child.isContainer()) {
                    child.markResolved();
                }
            }
        }
    }
}
