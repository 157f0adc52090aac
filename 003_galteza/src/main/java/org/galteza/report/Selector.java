/*
 * Describes one simple selector by an optional tag, class and id plus a collection of pseudo-class
 * names. matches tests a single node, score gives its specificity, and registerIn files a rule
 * under one lookup key.
 */
package org.galteza.report;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class Selector {

    /**
     * The weights keep id above class above tag: "p.note" scores 1024+262144=263168.
     */
    private final int ID_SCORE = 67108864;
    private final int CLASS_SCORE = 262144;
    private final int TAG_SCORE = 1024;

    private String tag, tagClass, id;

    private Collection pseudoClasses;

    public Selector(String tag, String id, String tagClass, Collection pseudo) {
	this.tag = tag;
	this.id = id;
	this.tagClass = tagClass;
	this.pseudoClasses = pseudo;
    }

    public boolean matches(Node node) {
	if (node == null)
	    return false;
	if ((tag != null) && !tag.equals(node.getTag()))
	    return false;
	if ((tagClass != null) && !tagClass.equals(node.getTagClass()))
	    return false;
	if ((id != null) && !id.equals(node.getId()))
	    return false;
	// pseudoClasses must not be null. first-child fails on any node with a previous sibling, and
	// last-child fails on any node with a next sibling.
	if (pseudoClasses.contains("first-child")
		&& node.getPrevSibling() != null)
	    return false;
	if (pseudoClasses.contains("last-child")
		&& node.getNextSibling() != null)
	    return false;
	// On Page nodes "left" rejects even page numbers and "right" rejects odd ones; other nodes
	// ignore both.
	if (pseudoClasses.contains("left") && (node instanceof Page)
		&& ((((Page) node).pagenumber % 2) == 0))
	    return false;
	if (pseudoClasses.contains("right") && (node instanceof Page)
		&& ((((Page) node).pagenumber % 2) == 1))
	    return false;
	return true;
    }

    public int score() {
	return (tag == null ? 0 : TAG_SCORE) + (id == null ? 0 : ID_SCORE)
		+ (tagClass == null ? 0 : CLASS_SCORE);
    }

    /**
     * True when no position-dependent pseudo-class is present.
     */
    public boolean isPermEntry() {
	return !pseudoClasses.contains("left") && !pseudoClasses.contains("right")
		&& !pseudoClasses.contains("first-child")
		&& !pseudoClasses.contains("last-child");
    }

    public String toString() {
	String out = "<";
	if (tag != null)
	    out += "T:" + tag + " ";
	if (tagClass != null)
	    out += "C:" + tagClass + " ";
	if (id != null)
	    out += "I:" + id + " ";
	for (Iterator i = pseudoClasses.iterator(); i.hasNext();) {
	    out += "P:" + i.next() + " ";
	}
	// "<*>" stands for the empty selector; otherwise the trailing space is swapped for '>', as in
	// "<T:p C:note>".
	if (out.equals("<"))
	    return "<*>";
	return out.substring(0, out.length() - 1) + ">";
    }
    
    void registerIn(Map rulesMap, Object rule) {
        // Only the first part present gives the key: the tag, then "#id", then ".class", else "*".
        if (tag != null)
            addToSet(rulesMap, tag, rule);
        else if (id != null)
            addToSet(rulesMap, "#" + id, rule);
        else if (tagClass != null)
            addToSet(rulesMap, "." + tagClass, rule);
        else
            addToSet(rulesMap, "*", rule);
    }
    
    private void addToSet(Map rulesMap, String s, Object rule) {
        Set set=(Set) rulesMap.get(s);
		if(set==null) {
			set=new HashSet();
			rulesMap.put(s,set);
        }   
		set.add(rule);
    }   
}
