/*
 * Holds one compound selector's criteria (tag, id, class, position and language pseudo-classes,
 * attribute filters) and tests a Node against them. The constructor splits the pseudo-classes into
 * language codes and a filtered position list. matches() checks each criterion in turn and returns
 * false at the first failure. score() packs specificity into bit fields. addToMap() files the
 * owning entry under one lookup key, which CSS uses to narrow its candidates.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A class holding the tag & class set for a particular rule */
    final class CSSEntryKey {
  /**
   * The weights sit eight bits apart, so a lower field can count up to 255 items before carrying
   * into the next; one id plus two classes scores 2^26 + 2*2^18.
   */
  private final int ID_BIT = 1<<26; 
  private final int CLASS_BIT = 1<<18;
  private final int TAG_BIT = 1<<10;
  private final String tag, styleClass, id;
  private final Collection positions;
  private final String[] languages;
  private final Map attributes;
  
  /**
   * Create a new CSSEntryKey, marked by these criteria. Note, this
   * constructor *takes ownership* of the collection of pseudo-classes,
   * it will remove the language-specific criteria and place them in 
   * the "languages" field, removing any invalid pseudo-classes at the same time.
   * Do *not* change the contents of pseudoClasses following this constructor call.
   */ 
  public CSSEntryKey(String tag, String id, String styleClass, 
    Collection pseudoClasses, Map attributes) {
    // An empty tag becomes null so it adds no tag test and no tag score.
    this.tag = (tag == "") ? null : tag;
    this.id = id;
    this.styleClass = styleClass;
    this.attributes = attributes;

    // Language codes from every language pseudo-class are gathered here; the set drops duplicates.
    Set s = new HashSet();
    for (Iterator it=pseudoClasses.iterator();it.hasNext();) {
      String value = (String)it.next();
      if (value.startsWith(strings[4])) {
        // Drops the prefix and closing parenthesis, lowercases, and turns commas into spaces and
        // hyphens into underscores, so an argument "en-GB, fr" becomes "en_gb  fr".
        value = value.substring(5,value.length()-1).toLowerCase()
          .replace(',',' ').replace('-','_').trim();
        int space = value.indexOf(' ');
        // Splits on spaces, trimming each piece so repeated spaces do not produce extra codes.
        while (space >= 0) {
          s.add(value.substring(0,space).trim());
          value = value.substring(space+1).trim();
          space = value.indexOf(' ');
        }
        s.add(value);
        // Language pseudo-classes are removed from the caller's collection, which is why the
        // constructor takes ownership of it.
        it.remove();
      }
      else if (!(value.equals(strings[3]) || value.equals(strings[1]) ||
                 value.equals(strings[0]) || value.equals(strings[2]))) {
        // Any pseudo-class outside the four accepted position names is dropped, so it neither
        // filters nor scores.
        it.remove();
      }
    }
    // Empty results become null so matches(), score() and isTransient() test only for null.
    this.positions = pseudoClasses.isEmpty() ? null : pseudoClasses;
    this.languages = s.isEmpty() ? null : (String[])s.toArray(new String[0]);
  }

  /**
   * Return true if the node meets every criterion of this key.
   */
  public boolean matches(Node node) {
    // CSSEntry passes null after walking past the root or the first or last sibling; such a step
    // never matches.
    if (node == null) return false; 
    // Compares by reference, so a match needs the node to return the same String instance; CSS
    // interns the tag, id and class it stores.
    if (tag != null && tag != node.getTag()) {
      return false; // Tag doesn't match 
    }
    if (styleClass != null) {
      String[] pc = node.getTagClasses();
      boolean match = false;
      for (int i=0;(i<pc.length && !match);i++) {
        match = (styleClass == pc[i]);
      }
      if (!match) return false;
    }
    if (id != null && id != node.getId()) {
      return false;
    }
    // Two criteria reject nodes that have a previous or next sibling; the other two apply only to
    // Page nodes and reject even or odd page numbers respectively.
    if (positions != null) { 
      if (positions.contains(strings[3]) && node.getPrevSibling() != null) {
        return false;
      }
      if (positions.contains(strings[1]) && node.getNextSibling() != null) {
        return false;
      }
      if (positions.contains(strings[0]) && node instanceof Page &&
          ((Page)node).pagenumber % 2 == 0) 
        return false;
      if (positions.contains(strings[2]) && node instanceof Page &&
          ((Page)node).pagenumber % 2 == 1) 
        return false;
    } 
    if (languages != null) { 
      boolean track = false;
      Locale locale = node.getLocale(); 
      String language = locale.getLanguage(); 
      String country = locale.getCountry(); 
      // A code matches the language exactly, or, if five characters long, by language prefix plus
      // a case-insensitive country check at offset 3; "en_gb" matches language "en", country "GB".
      for (int i=0;i<languages.length && !track;i++) { 
        if (languages[i].equals(language) || 
            (country != null && 
             languages[i].length()==5 && 
             languages[i].startsWith(language) &&
             languages[i].regionMatches(true,3,country,0,2)))
          track = true;
      }
      if (!track) return false;
    }
    
    if (attributes != null) {
      for (Iterator it=attributes.keySet().iterator();it.hasNext();) {
        Integer key = (Integer)it.next();
        String value = (String)attributes.get(key);
        Object ourvalue = node.getDirectAttribute(key.intValue());
        // A missing attribute fails the filter; a null filter value needs only presence, otherwise
        // the string forms must be equal.
        if (ourvalue == null) {
          return false;
        }
        if (value != null && !ourvalue.toString().equals(value))
          return false; 
      }
    }
    
    return true;
  }

  /**
   * Returns the specificity score of this key, based on the rules in the CSS2 specification
   */
  public int score() {
    // All language codes together count as one class, while each position and attribute filter
    // counts separately.
    return (tag==null?0:TAG_BIT) + 
        (id==null?0:ID_BIT) + 
        (styleClass==null?0:CLASS_BIT) +
        (languages==null?0:CLASS_BIT) +
        (positions==null?0:positions.size()*CLASS_BIT) +
        (attributes==null?0:attributes.size()*CLASS_BIT);
  }

  /**
   * Position and language criteria depend on neighbours or locale, so CSSEntry keeps such keys out
   * of the permanent set.
   */
  public boolean isTransient() {
    return (positions != null || languages != null);
  }

  /**
   * Returns a readable description of the criteria in this key.
   */
  public String toString() {
    String str = "";
    if (tag != null) {
      str += strings[10] + tag + " ";
    }
    if (styleClass != null) {
      str += strings[8] + styleClass + " ";
    }
    if (id != null) {
      str += strings[6] + id + " ";
    }
    if (positions != null) {
      for (Iterator i=positions.iterator();i.hasNext();) {
        str += strings[7] + i.next() + " "; 
      }
    }
    if (languages != null) {
      for (int i=0;i<languages.length;i++) { 
        str += strings[5] + languages[i] + " ";
      }
    }
    // Each part ends with a space that the substring below trims; a key with none of these
    // criteria gets a fixed placeholder.
    if (str.equals("")) return strings[9]; 
    return str.substring(0,str.length()-1) + ""; 
  }

  /**
   * Files the object under exactly one bucket: the tag, else the id, else the class, else the
   * empty key.
   */
  void addToMap(Map map, Object obj) {
    if (tag != null) {
      addToList(map, tag, obj);
    } 
    else if (id != null) {
      addToList(map, ""+id, obj);
    }
    else if (styleClass != null) {
      addToList(map, ""+styleClass, obj);
    }
    else {
      addToList(map, "", obj);
    }
  }

  /**
   * Creates the bucket on first use; the same object may be added more than once.
   */
  private void addToList(Map rootmap, String key, Object obj) {
    Collection c = (Collection)rootmap.get(key); 
    if (c == null) {
      c = new ArrayList();
      rootmap.put(key, c);
    }
    c.add(obj);
  }

  private static char[] scramble(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] ^= 26;
    }
    return c;
  }

  private static String decode(char[] c) {
    for (int i=0;i<c.length;i++) {
      c[i] ^= (new int[]{33,107,102,97,26})[i%5];
    }
    return new String(c).intern();
  }

  private static String[] strings = new String[]{
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
    decode(scramble("")),
  };
}
