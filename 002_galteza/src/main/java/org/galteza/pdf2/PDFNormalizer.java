/*
 * Converts a freshly parsed PDF object graph into typed objects in place, working from the
 * document root outward. normalize runs the steps in a fixed order: it flattens the old name
 * dictionary into the tree layout that collectActions reads, gathers named actions into an
 * OrderedDictionary, copies bookmarks, walks every reachable object, and finally rebuilds the flat
 * page list. walkObject calls upgradeObject on each object and swaps the result into the object
 * table or the direct parent. Keys and type names come from the interned strings table, and most
 * are compared with ==. The Class objects used for exact-type checks are cached in static fields
 * on first use.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>Rewrite parts of the PDF to correctly represent their meaning - for example, locate streams
 * pages, annotations, actions etc.</p>
 */
final class PDFNormalizer {

	/**
	 * Static entry point for normalizing a PDF
	 */
	static void normalize(PDF pdf, PdfXref xref) {
		// Passed only to walkBookmark; the object walk below uses its own fresh set.
		Set seen = new HashSet();
		// Runs first because the block below reads the path that rebuildNameTree creates.
		if (pdf.getDictionary(strings[14]).containsKey2(strings[16])) {
			rebuildNameTree(pdf);
		}
		// A missing dictionary anywhere on this chained path throws NullPointerException, and the
		// catch below skips the whole step. Dictionaries that are already OrderedDictionary are
		// left alone, so a second run does not collect them again.
		try {	
			OrderedDictionary tmp = new OrderedDictionary();
			PDFDictionary dict = pdf.getDictionary(strings[14]).getDictionary(strings[19]).getDictionary(strings[16]);
			if (!(dict instanceof OrderedDictionary)) {
				collectActions(tmp, dict);
				pdf.getDictionary(strings[14]).getDictionary(strings[19]).putEntry(strings[16], tmp);
			}
		} catch (NullPointerException e) {
		} // Normal, sometime will be missing
		walkBookmark(pdf.getDictionary(strings[14]).getDictionary(strings[20]), seen, xref);
		// Page collection below depends on this walk having already replaced page nodes with
		// PDFPage instances.
		walkObject(pdf, new HashSet(), null, xref);

		// Rebuild the flat list of pages
		PdfArray rv = new PdfArray(pdf.getDictionary(strings[14]).getDictionary(strings[17]).getArray(strings[15]).size());
		// Overwrites the node's strings[18] entry with the flattened list, but only after
		// collectPages has finished reading the nested kids.
		collectPages(rv, pdf.getDictionary(strings[14]).getDictionary(strings[17]));
		pdf.getDictionary(strings[14]).getDictionary(strings[17]).putEntry(strings[18], rv);
	}

	/**
	 * Depth-first and in order: PDFPage kids are appended, and any other kid is treated as an
	 * intermediate node and searched. A null node, or a node without a kids array, adds nothing.
	 */
	private static void collectPages(PdfArray rv, PDFDictionary node) {
		PdfArray kids = node==null ? null : node.getArray(strings[18]);
		for (int i=0;kids!=null&&i<kids.size();i++) {
			PDFDictionary kid = kids.getDictionary(i);
			if (kid instanceof PDFPage) rv.add(kid);
			else collectPages(rv, kid);
		}
	}

	/**
	 * The seen set stops repeat visits, so cycles and shared objects are upgraded at most once. An
	 * indirect replacement is swapped in the document's object table. A direct replacement is
	 * written into the dictionary, stream dictionary or array that holds it, at its found key or
	 * index.
	 */
	private static void walkObject(PDFObject parent, Set seen, PDFObject directParent, PdfXref xref) {
		if (!seen.contains(parent)) {
			PDFObject newParent = upgradeObject(parent, directParent);
			if (newParent!=parent) {
				if (parent.isIndirect()) {
					parent.getDocument().getObjectTable().replaceObject(parent, newParent);
				} else {
					if (directParent instanceof PDFDictionary) {
						String key = ((PDFDictionary)directParent).findKey(parent);
						((PDFDictionary)directParent).putEntry(key, newParent);
					} else if (directParent instanceof PDFStream) {
						String key = ((PDFStream)directParent).getDictionary().findKey(parent);
						((PDFStream)directParent).getDictionary().putEntry(key, newParent);
					} else if (directParent instanceof PdfArray) {
						int index = ((PdfArray)directParent).indexOf(parent);
						((PdfArray)directParent).set(index, newParent);
					}
				}
			}
			// The replacement, not the original, is recorded, because the replacement is what
			// children and later lookups will reach.
			seen.add(newParent);
			Iterator children = newParent.objectIterator();
			if (children!=null) {
				// Children are first copied into a list, because recursion can rewrite entries of
				// newParent through putEntry or set while they are being visited.
				List coll = new ArrayList();
				while (children.hasNext())
					coll.add(children.next());
				Iterator it = coll.iterator(); // make a copy
				while (it.hasNext()) {
					PDFObject obj = (PDFObject)it.next();
					// References are resolved first, so the target object itself is upgraded and
					// its isIndirect status decides where the replacement goes.
					if (obj instanceof IndirectReference) obj = ((IndirectReference)obj).resolve();
					walkObject(obj, seen, newParent, xref);
				}
			}
		}
	}

	// Returns a typed object to use in place of the given one, or the object
	// itself if it needs no upgrade.
	private static PDFObject upgradeObject(PDFObject base, PDFObject directParent) {
		PDFObject rv = base;
		// Uses an exact class match, so subclasses that were already upgraded are never converted
		// again. Within this branch the checks run in order (page, action, form field, widget,
		// annotation), and each is guarded by rv==base, so the first match wins.
		if (rv.getClass()==(dictionaryClass == null ? dictionaryClass = loadClass(strings[7]) : dictionaryClass)) {
			PDFDictionary dict = (PDFDictionary)rv;
			String typeName=null, subtypeName=null, fieldType=null;
			if (dict.containsKey2(strings[65])) {
				dict.putEntry(strings[40], dict.getDictionary(strings[65]));
			}
			try {
				fieldType = dict.lookupName(strings[62]).getName();
			} catch (Exception e) { }	
			try {
				subtypeName = dict.getName(strings[91]).getName();
			} catch (Exception e) { }	
			try {
				typeName = dict.getName(strings[87]).getName();
			} catch (Exception e) { }
			// A field type without the neighbouring keys is dropped
			if (fieldType!=null && !dict.containsKey2(strings[18]) && !dict.containsKey2("")) {
				dict.removeEntry(strings[62]);
				fieldType = null;
			}
			// Any strings[40] entry, including one copied in just above, is removed before the
			// dictionary is merged into a typed replacement.
			if (dict.containsKey2(strings[40])) {
				dict.removeEntry(strings[40]);
			}

			// The names are compared with ==, so they match only when getName returns the same
			// instance as the interned table entry.
			if (rv==base && subtypeName==strings[31]) {
				rv = new PDFPage();
				((PDFDictionary)rv).mergeFrom(dict);
			}
			if (rv==base && dict.containsKey2("")) {
				if (subtypeName==null || subtypeName==strings[47]) {
					String typeId = null;
					try {
						typeId = dict.getName("").getName();
					} catch (Exception ex) { }
					if (typeId == strings[84] || typeId == strings[67] 
						|| typeId == strings[51] || typeId == strings[48]
						|| typeId == strings[25] || typeId == strings[39]
						|| typeId == strings[79] || typeId == strings[71] 
						|| typeId == strings[68] || typeId == strings[26]
						|| typeId == strings[33] || typeId == strings[61] 
						|| typeId == strings[57]) {
						PDFObject obj = dict.getObject("");
						if (obj==null) {
							rv = new PDFAction();
							((PDFAction)rv).mergeFrom(dict);
						} else if (obj instanceof PdfArray) {
							rv = new PDFAction(((PdfArray)obj));
							((PDFAction)rv).mergeFrom(dict);
						} else if (obj instanceof PDFName) {
							// The name is looked up in the document's named-action map. If it is
							// missing, a message is printed and the shared PDFAction.EMPTY is
							// used, so the result is never null here.
							rv = (PDFAction)dict.getDocument().getNamedActions().get(((PDFName)obj).getName());
							if (rv==null) {
								System.err.println(strings[93]+((PDFName)obj).getName()+strings[58]);
								rv = PDFAction.EMPTY;
							}
						} else if (obj instanceof PDFString) {
							rv = (PDFAction)dict.getDocument().getNamedActions().get(((PDFString)obj).asText(FontEncoding.PLAIN));
							if (rv==null) {
								System.err.println(strings[63]+((PDFString)obj).asText(FontEncoding.PLAIN)+strings[58]);
								rv = PDFAction.EMPTY;
							}
						}
					}
				}
			}
			if (rv==base && fieldType!=null) {
				if (fieldType==strings[80]) {
					rv = new FormText();
				} else if (fieldType==strings[46]) {
					PDFNumber ff = dict.lookupNumber(strings[86]);
					// Only flag bits 17 and 18 (mask 0x60000) are kept. For example, a flag value
					// of 131073 (0x20001) gives 131072 (0x20000).
					rv = new FormChoice(ff==null ? 0 : ff.toInt() & 0x60000);
				} else if (fieldType==strings[76]) {
					rv = new FormSignature();
				} else if (fieldType==strings[22]) {
					PDFNumber ff = dict.lookupNumber(strings[86]);
					// Only flag bits 15 and 16 (mask 0x18000) are kept. A value of 32768 gives a
					// radio button and 65536 gives a button. Either 0 or 98304 (both bits set)
					// falls through to a checkbox.
					int type = ff==null ? 0 : (ff.toInt() & 0x18000);
					if (type == 32768) {
						rv = new FormRadioButton();
					} else if (type == 65536) {
						rv = new FormButton();
					} else {
						rv = new FormCheckbox();
					}						
				}
				// When the field type matched none of the four cases, rv is still the original
				// dictionary and nothing is merged.
				if (rv!=dict) ((PDFDictionary)rv).mergeFrom(dict);
			}
			if (rv==base && (subtypeName==null || subtypeName==strings[32]) && typeName==strings[35]) {
				rv = new WidgetAnnotation();
				((PDFDictionary)rv).mergeFrom(dict);
			}
			if (rv==base && (subtypeName==strings[32] || subtypeName==null) && dict.containsKey2(strings[83])) {
				if (typeName==strings[55]) {
					rv = new AnnotationLink();
					// The new link keeps this entry only when the source dictionary had it.
					if (!((PDFDictionary)base).containsKey2(strings[38])) ((PDFDictionary)rv).removeEntry(strings[38]);
				} else if (typeName==strings[74]) {
					rv = new AnnotationNote();
				} else if (typeName==strings[52]) {
					rv = new AnnotationStamp();
				} else if (typeName==strings[34]
					|| typeName==strings[44]
					|| typeName==strings[88]
					|| typeName==strings[53]
					|| typeName==strings[45]
					|| typeName==strings[73]
					|| typeName==strings[42]
					|| typeName==strings[69]
					|| typeName==strings[90]
					|| typeName==strings[66]
					|| typeName==strings[56]
					|| typeName==strings[39]
					|| typeName==strings[79]
					|| typeName==strings[43]
					|| typeName==strings[54]) {
					rv = new PDFAnnotation(typeName);
				}
				// A type name outside the listed set leaves rv as the original dictionary, and the
				// merge is skipped.
				if (rv!=dict) ((PDFAnnotation)rv).mergeFrom(dict);
			}
		} else if (rv.getClass()==(arrayClass == null ? arrayClass = loadClass(strings[21]) : arrayClass)) {
			PdfArray array = (PdfArray)rv;
			String type = null;
			try {
				type = array.getName(1).getName();
			} catch (Exception e) { }	
			// Arrays whose direct parent is an action are not wrapped again. Each second-element
			// name is matched together with a required array length, for example 5 items for
			// strings[64] or 6 items for strings[41].
			if (rv==base && !(directParent instanceof PDFAction) && (
					(type == strings[64] && array.size()==5)
						|| ((type == strings[89] || type == strings[72]) && array.size()==2)
						|| ((type == strings[60] || type == strings[50]
						|| type == strings[85] || type == strings[37]) && array.size()==3)
						|| (type == strings[41] && array.size()==6)
					)) {
				rv = new PDFAction(array);
			}
			type = null;
			try {
				type = array.getName(0).getName();
			} catch (Exception e) { }	
			// Here the first element is checked. Some names qualify on their own, while
			// strings[24] also needs a dictionary as its second of two items and strings[36] needs
			// exactly four items.
			if (rv==base && ((type == strings[81] 
				|| type == strings[82]
				|| type == strings[23]
				|| type == strings[59]
				|| type == strings[78])
					|| (type == strings[24] && array.size()==2 && array.getObject(1) instanceof PDFDictionary)
					|| (type == strings[36] && array.size()==4))) {
				rv = new PdfColorSpace(array);
			}
		} else if (rv.getClass()==(streamClass == null ? streamClass = loadClass(strings[92]) : streamClass)) {
			PDFStream stream = (PDFStream)rv;
			String typeName=stream.getDictionary().containsKey2(strings[91]) ? stream.getDictionary().getName(strings[91]).getName() : null;
			String subtypeName=stream.getDictionary().containsKey2(strings[87]) ? stream.getDictionary().getName(strings[87]).getName() : null;
			if (rv==base && typeName==strings[39]) {
				rv = new PDFSound();
				((PDFSound)rv).loadFrom(stream);
			}
			if (rv==base && (subtypeName==strings[28]
				|| subtypeName==strings[49]) && stream.getDictionary().getBoolean(strings[29])!= PdfBoolean.TRUE) {
				rv = new PDFImage();
				((PDFImage)rv).loadFrom(stream);
			}
		} else if (rv.getClass()==(nameClass == null ? nameClass = loadClass(strings[27]) : nameClass)) {
			PDFName name = (PDFName)rv;
			// Matching names are replaced by the shared color-space constants rather than by new
			// objects.
			if (name.equals(strings[75])) rv = PdfColorSpace.DEVICE_RGB;
			else if (name.equals(strings[70])) rv = PdfColorSpace.DEVICE_CMYK;
			else if (name.equals(strings[77])) rv = PdfColorSpace.DEVICE_GRAY;
		}

		// A null result becomes an Error that names the source object instead of being returned.
		if (rv==null) {
			throw new Error(strings[30]+base);
		}

		// Only objects that came from the object table are prepared here.
		if (base.isIndirect()) rv.prepare();
		
		return rv;
	}

	/**
	 * Walks a bookmark
	 */
	private static void walkBookmark(PDFDictionary bm, Set seen, PdfXref xref) {
		// Recursion stops at null and at anything that is not exactly a plain dictionary. The xref
		// records which new bookmark replaces each original.
		if (bm!=null && bm.getClass()==(dictionaryClass == null ? dictionaryClass = loadClass(strings[7]) : dictionaryClass)) {
			PDFBookmark saveBookmark = new PDFBookmark();
			saveBookmark.mergeFrom(bm);
			xref.register(bm, saveBookmark);
			// Each of the four link keys is followed in turn. A value that is not a dictionary is
			// removed from the copy. A warning is printed unless either the shared property
			// strings[3] or the property for that key is set.
			try {
				walkBookmark(saveBookmark.getDictionary(strings[13]), seen, xref);
			} catch (ClassCastException e) {
				if (System.getProperty(strings[3])==null && System.getProperty(strings[2])==null) {
					System.err.println(strings[11]);
				}
				saveBookmark.removeEntry(strings[13]);
			}
			try {
				walkBookmark(saveBookmark.getDictionary(strings[1]), seen, xref);
			} catch (ClassCastException e) {
				if (System.getProperty(strings[3])==null && System.getProperty(strings[5])==null) {
					System.err.println(strings[8]);
				}
				saveBookmark.removeEntry(strings[1]);
			}
			try {
				walkBookmark(saveBookmark.getDictionary(strings[4]), seen, xref);
			} catch (ClassCastException e) {
				if (System.getProperty(strings[3])==null && System.getProperty(strings[6])==null) {
					System.err.println(strings[12]);
				}
				saveBookmark.removeEntry(strings[4]);
			}
			try {
				walkBookmark(saveBookmark.getDictionary(strings[10]), seen, xref);
			} catch (ClassCastException e) {
				if (System.getProperty(strings[3])==null && System.getProperty(strings[9])==null) {
					System.err.println(strings[0]);
				}
				saveBookmark.removeEntry(strings[10]);
			}
		}
	}
	
	// Moves each entry of the dictionary, as key/value pairs, into an array
	// held by a new kid of the replacement node.
	private static void rebuildNameTree(PDF doc) {
		PDFDictionary root = doc.getDictionary(strings[14]);
		PDFDictionary names = root.getDictionary(strings[16]);
		PdfArray formArray = new PdfArray(names.size2()*2);
		Iterator it = names.keySet2().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			PdfArray value=null;
			try {
				value = names.getArray(key);
			} catch (ClassCastException e) {
				PDFDictionary kid = names.getDictionary(key);
				value = kid.getArray("");
			}
			formArray.add(new PDFString(key, FontEncoding.TEXT));
			formArray.add(value);
		}
		root.removeEntry(strings[16]);
		PDFDictionary tmp = root.getOrCreateDictionary(strings[19]).getOrCreateDictionary(strings[16]);
		if (!tmp.containsKey2(strings[18])) {
			tmp.putEntry(strings[18], new PdfArray(1));
		}
		PDFDictionary formField = new PDFDictionary();
		formField.putEntry(strings[19],formArray);
		PdfArray kids = tmp.getArray(strings[18]);
		kids.add(formField);
	}
	
	/**
	 * Reads the name array as string and value pairs, stepping two items per pass; the kids are
	 * searched only when that array is absent. Arrays and plain dictionaries are wrapped as
	 * PDFAction, and other objects are kept as they are. Only values that end up as PDFAction are
	 * prepared and stored, keyed by the string's plain text.
	 */
	private static void collectActions(OrderedDictionary rv, PDFDictionary dict) {
		PdfArray names = dict.getArray(strings[19]);
		PdfArray kids = dict.getArray(strings[18]);
		if (names!=null) {
			for (int i=0;i<names.size();) {
				PDFString keyName = names.getString(i++);
				PDFObject action = names.getObject(i++);
				if (action.getClass()== (arrayClass == null ? arrayClass = loadClass(strings[21]) : arrayClass)) {
					action = new PDFAction((PdfArray)action);
				} else if (action.getClass()== (dictionaryClass == null ? dictionaryClass = loadClass(strings[7]) : dictionaryClass)) {
					PDFDictionary actionDict = (PDFDictionary)action;
					if (((PDFDictionary)action).containsKey2("")) {
						action = new PDFAction(((PDFDictionary)action).getArray(""));
					} else {
						action = new PDFAction();
					}
					((PDFAction)action).mergeFrom(actionDict);
				}
				if (action instanceof PDFAction) {
					action.prepare();
					rv.putEntry(keyName.asText(FontEncoding.PLAIN), action);
				}
			}
		} else if (kids!=null) {
			for (int i=0;i<kids.size();i++) {
				collectActions(rv, kids.getDictionary(i));
			}
		}
	}

	/**
	 * Null, or a dictionary that is already a PDFFont, is returned unchanged. Anything else is
	 * wrapped in LoadedFont and resolved or marked unsupported according to embedFont.
	 */
	static PDFFont getFont(PDFDictionary dict, PdfXref xref, boolean embedFont) {
		if (dict==null || dict instanceof PDFFont) return (PDFFont)dict;
		dict = new LoadedFont(dict);
		return embedFont ? ((LoadedFont)dict).resolve() : ((LoadedFont)dict).unsupported();
	}

	/**
	 * Turns the checked exception into NoClassDefFoundError, so the inline lookups that cache
	 * class objects need no throws clause.
	 */
	static Class loadClass(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Only one-character strings are changed, by flipping bit 0x40, so 'A' (0x41) becomes 0x01.
	 * Longer strings pass through unchanged.
	 */
	private static char[] prepareKey(String k) {
		char[] rv = k.toCharArray();
		if (rv.length == 1) rv[0]^=0x40;
		return rv;
	}

	/**
	 * Each character is XORed with a five-value key chosen by its position modulo 5, so position 7
	 * uses key 7 % 5 = 2, which is 0x1D. The result is interned, which lets the == comparisons
	 * elsewhere match the same instance.
	 */
	private static String decodeString(char[] v) {
		int l=v.length;
		for (int i=0;i<l;i++) {
			int j;
			switch (i%5) {
				case 0: j=0x45; break;
				case 1: j=0x3E; break;
				case 2: j=0x1D; break;
				case 3: j=0x49; break;
				default: j=0x40;
			}
			v[i]^=j;
		}
		return new String(v).intern();
	}

	/**
	 * Class objects for the exact-type checks; each stays null until its first lookup fills it.
	 */
	static Class dictionaryClass = null;
	static Class arrayClass = null;
	static Class streamClass = null;
	static Class nameClass = null;

	/**
	 * Built once when the class is initialized. Every strings[n] reference depends on this order,
	 * so inserting or reordering entries shifts the meaning of every index.
	 */
	private static String[] strings = new String[] { decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), 
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), 
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), 
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), 
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
	decodeString(prepareKey("")), decodeString(prepareKey(""))
	};

	private static int i=0;

}
