/*
 * Stands for an indirect object by number and generation; resolve looks it up in the object table,
 * marks it indirect, resolves it in turn and caches that result for later calls.
 */
package org.galteza.pdf;

import java.util.Stack;

import org.galteza.util.SparseArray;

/**
 * <p>A PDF Indirect Reference.</p>
 */

class PDFReference extends PDFObject {
	private int num,gen;

	public PDFReference(int num, int gen) {
		this.num=num;
		this.gen=gen;
	}

  // Resolves once and caches the referenced object
  PDFObject resolve(SparseArray objects, PDF pdf, String password, Stack recursionWatcher) {
    if(this.replacement!=null)
      return this.replacement;
    // The key puts the object number above the low 16 bits and the generation in them, e.g. num 3,
    // gen 0 gives 196608.
    PDFObject replacement=(PDFObject)objects.get((num << 16) + gen);
    // Nothing is cached on a miss, so a later call repeats the lookup.
    if(replacement==null)
      return null;
    replacement.setIndirect();
    return this.replacement=replacement.resolve(objects,pdf,password,recursionWatcher);
  }
  void resolveContents(SparseArray objects, PDF pdf, String password, Stack recursionWatcher) {
    throw new InternalError("No deref for PDFRef - should have been upcasted");
  }

  public int getNum() {
    return num;
  }

  public int getGen() {
    return gen;
  }
  
	public byte[] toBytes(PDF pdf, int objnum, int gennum) {
    throw new InternalError("No toBytes on PDFRef");
  }
}
