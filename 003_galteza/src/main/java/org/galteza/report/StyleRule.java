/*
 * Pairs a stack of Selectors and combinator markers, with the subject selector on top, with a
 * property map and a score. matches checks the subject against the node, then for each combinator
 * moves to the parent, an ancestor or a sibling and checks the next selector. addToMap files the
 * rule under its subject's key.
 */
package org.galteza.report;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

class StyleRule {

    private Stack selectors;
    private Map attributes;
    private int score;

    public StyleRule(Stack s, int score, Map attributes) {
	this.selectors = s;
	this.attributes = attributes;
	this.score = score;
	// The score is the base plus each selector's score: base 5 with "div" and "p.x" gives
	// 5+1024+263168.
	for (Iterator i = s.iterator(); i.hasNext();) {
	    Object o = (Object) i.next();
	    if (o instanceof Selector)
		this.score += ((Selector) o).score();
	}
    }

    public int score() {
	return score;
    }

    public boolean matches(Node node) {
        boolean out = false;
        // Works on a clone so the stored stack keeps all its entries for later calls.
        Stack mySelectors = (Stack) selectors.clone();
        Selector currSelector = (Selector) mySelectors.pop();
        Node startNode = node;
        if (currSelector.matches(node)) {
            out = true;
            while (!mySelectors.empty()&&out == true) {
                Object comb = mySelectors.pop();
                // Entries below the subject alternate combinator then selector, so each pass pops
                // two.
                currSelector = (Selector) mySelectors.pop();
                if (comb == StyleSheet.PARENT) {
                    node = node.getParent();
                    out = currSelector.matches(node);
                } else if (comb == StyleSheet.ANCESTOR) {
                    // Climbs until an ancestor matches; Selector.matches returns false on null, so
                    // running out of parents fails the rule.
                    do {
                        node = node.getParent();
                        out = currSelector.matches(node);
                    } while (!out && node != null);
                } else if (comb == StyleSheet.NEXT_SIBLING) {
                    node = node.getNextSibling();
                    out = currSelector.matches(node);
                } else if (comb == StyleSheet.PREV_SIBLING) {
                    node = node.getPrevSibling();
                    out = currSelector.matches(node);
                }   
            }   
        }   
        return out;
    }

    public boolean isPermEntry() {
	for (Iterator i = selectors.iterator(); i.hasNext();) {
	    Object o = i.next();
	    if ((o instanceof StyleRule)
		    && !((StyleRule) o).isPermEntry()) {
		return false;
	    }
	}
	return true;
    }

    public void addToMap(Map rulesMap) {
	((Selector) selectors.peek()).registerIn(rulesMap, this);
    }

    public String getAttribute(String s) {
	return (String) attributes.get(s);
    }
    
    public Map getAttributes() {
	return attributes;
    }

    public String toString() {
	return "{ " + selectors + " => " + attributes + " }";
    }
}
