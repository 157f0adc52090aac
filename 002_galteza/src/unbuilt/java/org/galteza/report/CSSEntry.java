package org.galteza.report;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

    final class CSSEntry {
  private final Stack keys;
  private final Map attributes;
  private int specificity;

  /**
   * Create a new CSSEntry which defines a stack of css clauses in "keys",
   * and whose values are held in attributes. The "important" flag has the 
   * same effect as CSS's !important modifier.
   */
  public CSSEntry(Stack keys, int specificity, Map attributes, boolean important) {
    this.keys = keys;
    this.attributes = attributes;
    if (important) {
      specificity += 1<<30;
    }
    else {
      for (Iterator i=keys.iterator();i.hasNext();) {
        Object obj = i.next();
        if (obj instanceof CSSEntryKey) {
          specificity += ((CSSEntryKey)obj).score();
        }
      }
    }
    this.specificity = specificity;
  }

  /**
   * Add to the CSSEntry's specificity score
   */
  public void addScore(int i) {
    specificity += i;
  }

  /**
   * Return the specificity score of this CSSEntry.
   */
  public int score() {
    return specificity;
  }

  /**
   * Return true if this CSSEntry matches these node according to the pseudo-classes in place
   * and the natural attributes of the node types.
   */
  public boolean matches(Node node) {
    int i = keys.size()-1;
    CSSEntryKey key = (CSSEntryKey)keys.elementAt(i--);
    boolean ok = key.matches(node);
    // Walk back through the stack, a combinator followed by the key it applies to
    while (i >= 0 && ok) {
      Object rel = keys.elementAt(i--);
      key = (CSSEntryKey)keys.elementAt(i--);

      if (rel == CSS.CHILD) {
        node = node.getParent();
        ok = key.matches(node);
      }
      else if (rel == CSS.DESCENDANT) {
        do {
          node = node.getParent();
          ok = key.matches(node);
        } while (!ok && node != null);
      }
      else if (rel == CSS.NEXT_SIBLING) {
        node = node.getNextSibling();
        ok = key.matches(node);
      }
      else if (rel == CSS.PREV_SIBLING) {
        node = node.getPrevSibling();
        ok = key.matches(node);
      }
    }
    return ok;
  }

  /**
   * Return true if this CSSEntry is "permanent" , ie a style that can
   * be applied to every node with the correct tag and classes.
   */
  public boolean isPermEntry() {
    if (keys.size() == 1) {
      for (Iterator i=keys.iterator();i.hasNext();) {
        Object o = i.next();
        if (o instanceof CSSEntryKey && ((CSSEntryKey)o).isTransient())
          return false;
      }
      return true;
    }
    return false;
  }

  public void addToMap(Map map) {
    ((CSSEntryKey)keys.peek()).addToMap(map,this);
  }

  public String getAttribute(String key) { 
    return (String)attributes.get(key);  
  }

  public Map getAttributes() {
    return attributes;
  }

  public String toString() {
    return strings[1]+keys+strings[0]+attributes+strings[2];
  }

  private static char[] scramble(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1)
      c[0] ^= '3';
    return c;
  }

  private static String decode(char[] c) {
    for (int i=0;i<c.length;i++) {
      c[i] ^= (new int[]{70,73,96,110,51})[i%5];
    }
    return new String(c).intern();
  }

  private static String[] strings = new String[]{
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
  };

}
