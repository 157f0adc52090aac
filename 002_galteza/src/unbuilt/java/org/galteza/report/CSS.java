package org.galteza.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.galteza.lexer.RuleHandler;
import org.galteza.lexer.RuleSet;
import org.galteza.lexer.SimpleEscaper;

/**
 * <p>Implementation of CSS2 cascading stylesheets. CSS style entries have a specificity
 * score applied to them which is used to determine which style has priority when there
 * is a conflict.
 *
 * <p>Entries are held in two sets: permanent entries, made of a single key without
 * position or language pseudo-classes, and transient entries, which hold everything else.
 * Call getPermAttributes() or getTransientAttributes() to get a sorted set of the
 * CSSEntry objects that match a Node.
 */
final class CSS implements RuleHandler { 

  // Permanent entries, keyed on tag, id, class or "", each value a Collection of CSSEntry
  private Map permEntries;

  // Transient entries, keyed on tag, id, class or "", each value a Collection of CSSEntry
  private Map transientEntries;

  // The base URL (for finding external files)
  private URL baseUrl; 

  // Per-rule values
  private Set stacks;    // Each item in here is a Stack of CSSEntryKeys and combinators
  private Stack currentStack;   // Each item in here is a CSSEntryKey, or a combinator object
  private ArrayList pseudoClasses = new ArrayList();
  private Map properties = new HashMap();
  private Map importantProperties = new HashMap();   // the declarations marked important
  private Map attributeFilters;
  private String tag, id, styleClass, propertyName; 
  private boolean important;
  private int order; // Assigned to each cssentry in the order it was parsed

  static final Object DESCENDANT = decode(scramble(""));
  static final Object CHILD = decode(scramble(""));
  static final Object PREV_SIBLING = decode(scramble(""));
  static final Object NEXT_SIBLING = decode(scramble(""));

  public CSS() {
    super();
    currentStack = new Stack();
    stacks = new HashSet();
    permEntries = new HashMap();
    transientEntries = new HashMap();
  }

  public CSS(CSS css) {
    this();
    for (Iterator i=css.permEntries.keySet().iterator();i.hasNext();) {
      Object key = i.next();
      Collection oldsubmap = (Collection)css.permEntries.get(key);
      permEntries.put(key, new ArrayList(oldsubmap));
    }
    for (Iterator i=css.transientEntries.keySet().iterator();i.hasNext();) {
      Object key = i.next();
      Collection oldsubmap = (Collection)css.transientEntries.get(key);
      transientEntries.put(key, new ArrayList(oldsubmap));
    }
    this.baseUrl = css.baseUrl;
    this.order = css.order;
  }

  /**
   * Parse the CSS-file passed in. If the file contained illegal syntax an exception is thrown.
   */
  public void parse(File file) throws IOException {
    this.parse(file.toURL());
  }

  /**
   * Parse the CSS at the URL passed in.
   */
  public void parse(URL url) throws IOException {
    URLConnection uc = url.openConnection();
    String charset = uc.getContentType();
    if (charset != null) {
      int offset = charset.indexOf(strings[17]);
      if (offset > 0) 
        charset = charset.substring(offset + 8);
      else
        charset = null;
    }
    if (charset == null) 
      charset = strings[18];
    this.parse(new InputStreamReader(uc.getInputStream(),charset), url);
  }

  /**
   * Parse the CSS in this Reader.
   */
  public void parse(Reader in, URL baseUrl) throws IOException {
    RuleSet parser = new RuleSet(strings[3]);
    InputStream rsData = ParserHandler.getResourceFromJar(strings[15]);
    if (rsData == null) 
      throw new InternalError(strings[9]);
    parser.add(new InputStreamReader(rsData, strings[0]));
    parser.compile();
    parser.addCallback(strings[8], this); 
    parser.addCallback(strings[12], this);
    parser.addCallback(strings[4], this);
    parser.addCallback(strings[1], this);
    parser.addCallback(strings[16], this);
    parser.addCallback(strings[13], this);
    parser.addCallback(strings[7], this);
    parser.addCallback(strings[14], this);
    parser.addCallback(strings[11], this, new SimpleEscaper());
    parser.addCallback(strings[6], this);

    // Remove comments from the data before parsing
    BufferedReader r = new BufferedReader(in);
    StringBuffer sb = new StringBuffer();
    String line;
    while ((line = r.readLine()) != null) {
      sb.append(line).append(' ');
    }
    in.close();

    boolean incomment = false;
    for (int i=0;i<sb.length()-1;i++) {
      if (!incomment && sb.charAt(i) == '/' && sb.charAt(i+1) == '*') {
        incomment = true;
      }
      else if (incomment && sb.charAt(i) == '*' && sb.charAt(i+1) == '/') {
        sb.setCharAt(i, ' '); 
        sb.setCharAt(i+1, ' ');  
        incomment = false;
      }
      if (incomment) 
        sb.setCharAt(i, ' ');
    }

    synchronized (this) {
      this.baseUrl = baseUrl;
      if (!parser.parse(sb.toString())) {
        throw new IOException(strings[2] + parser.getParseLength() + strings[10] +
          parser.getInputLength() + strings[5] + propertyName + ""); 
      }
    }
  }

  /**
   * Callback from the parser for each matched rule
   */
  public void match(String rule, String text) { 
    if (rule.equals(strings[8])) {
      tag = text.toLowerCase().intern();
    }
    else if (rule.equals(strings[12])) {
      id = text.substring(1).intern();
    }
    else if (rule.equals(strings[1])) {
      styleClass = text.substring(1).intern();
    }
    else if (rule.equals(strings[16])) {
      pseudoClasses.add(text.substring(1));
    }
    else if (rule.equals(strings[13])) {
      String value = text.substring(1,text.length()-1); // Remove braces
      String name; 
      int offset = value.indexOf('=');
      if (offset < 0) {
        name = value;
        value = null;
      }
      else {
        name = value.substring(0,offset);
        value = value.substring(offset+1); // Remove equals
      }
      int key = Atts.stringToAtt(name);
      if (Atts.attToString(key).equals(name)) {
        if (attributeFilters == null)
          attributeFilters = new HashMap();
        attributeFilters.put(new Integer(key), value);
      }
    }
    // Push the current pseudo classes and attribute names/values onto the stack,
    // along with the combinator. Ensure they're not used again.
    else if (rule.equals(strings[7])) {
      currentStack.push(new CSSEntryKey(tag, id, styleClass, pseudoClasses, attributeFilters)); 
      if (text.startsWith("")) 
        currentStack.push(CHILD);
      else if (text.startsWith(""))
        currentStack.push(NEXT_SIBLING);
      else if (text.startsWith(""))
        currentStack.push(PREV_SIBLING);
      else
        currentStack.push(DESCENDANT);
      pseudoClasses = new ArrayList();
      tag = styleClass = id = null;
      attributeFilters = null;
    }
    // Commit the current stack into the stack list
    else if (rule.equals(strings[4])) {
      stacks.add(currentStack);
      currentStack = new Stack();
    }
    // Set the current property name
    else if (rule.equals(strings[14])) {
      propertyName = text;
    }
    // Set the current property value, adding any necessary properties
    else if (rule.equals(strings[11])) {
      String value = text.trim();
      if (value.endsWith(strings[19])) {
        important = true;
        value = value.substring(0,value.length()-10);
      }
      if (value.charAt(0) == '\'')
        value = value.substring(1,value.length()-1);
      else if (value.startsWith(strings[20])) {
        value = value.substring(4,value.length()-1);
        if (value.charAt(0) == '\'' || value.charAt(0) == '\"')
          value = value.substring(1,value.length()-1);
        value = value.trim();
        try {
          value = new URL(baseUrl, value).toString();
        } catch (MalformedURLException e) {
          // Keep the value unresolved
        }
      }
      else
        value = value.trim();
      (important ? importantProperties : properties).put(this.propertyName, value);
      important = false;
    }
    else if (rule.equals(strings[6])) {
      Iterator i = stacks.iterator();
      while (i.hasNext()) {
        Stack stack = (Stack)i.next();
        stack.pop(); // Pop the trailing combinator
        CSSEntry entry = new CSSEntry(stack,order,properties,false);
        entry.addToMap(entry.isPermEntry() ? permEntries : transientEntries);
        if (!importantProperties.isEmpty()) {
          entry = new CSSEntry(stack,order,importantProperties,true);
          entry.addToMap(entry.isPermEntry() ? permEntries : transientEntries);
        }
      }
      // Start again
      important = false;
      properties = new HashMap();
      importantProperties = new HashMap();
      currentStack = new Stack();
      stacks = new HashSet();
    }
    order++;
  }

  public String toString() {
    return permEntries.toString()+transientEntries.toString();
  }

  /**
   * Controls how entries should be sorted, by ascending specificity score.
   */
  private class CSSEntryComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
      return ((CSSEntry)obj1).score() - ((CSSEntry)obj2).score();
    }
    public boolean equals(Object obj1, Object obj2) {
      return obj1.equals(obj2);
    }
  }

  /**
   * Return a Set of all permanent CSSEntry objects from this CSS which match
   * the specified node.
   */
  public SortedSet getPermAttributes(Node node) {
    List temp = new ArrayList();
    SortedSet results = new TreeSet(new CSSEntryComparator());
    Collection c = (Collection)permEntries.get(node.getTag()); 
    if (c != null)
      temp.addAll(c);

    c = (Collection)permEntries.get(""+node.getId());
    if (c != null)
      temp.addAll(c);

    String[] tagClasses = node.getTagClasses(); 
    for (int i=0;i<tagClasses.length;i++) {
      c = (Collection)permEntries.get(""+tagClasses[i]);
      if (c != null) 
        temp.addAll(c);
    }

    c = (Collection)permEntries.get("");
    if (c != null)
      temp.addAll(c); 

    Iterator i = temp.iterator();
    while (i.hasNext()) {
      CSSEntry entry = (CSSEntry)i.next();
      if (entry.matches(node)) {
        results.add(entry);
      }
    }
    return results;
  }

  public SortedSet getTransientAttributes(Node node) {
    List temp = new ArrayList();
    SortedSet results = new TreeSet(new CSSEntryComparator());
    Collection c = (Collection)transientEntries.get(node.getTag()); 
    if (c != null)
      temp.addAll(c);

    c = (Collection)transientEntries.get(""+node.getId()); 
    if (c != null)
      temp.addAll(c);

    String[] tagClasses = node.getTagClasses(); 
    for (int i=0;i<tagClasses.length;i++) {
      c = (Collection)transientEntries.get(""+tagClasses[i]);
      if (c != null) 
        temp.addAll(c);
    }

    c = (Collection)transientEntries.get("");
    if (c != null)
      temp.addAll(c);

    Iterator it = temp.iterator(); 
    while (it.hasNext()) {
      CSSEntry entry = (CSSEntry)it.next();
      if (entry.matches(node)) 
        results.add(entry);
    }
    return results;
  }

  /**
   * Merge another CSS rule into this one. This is done by adding its rules
   * with the current order added to their score, and adding its order to
   * this CSS's order.
   */
  public void merge(CSS css) {
    for (Iterator i=css.permEntries.keySet().iterator();i.hasNext();) {
      Object key = i.next();
      Collection oldsubmap = (Collection)permEntries.get(key);
      if (oldsubmap == null) {
        oldsubmap = new ArrayList();
        permEntries.put(key, oldsubmap);
      }
      Iterator it = ((Collection)css.permEntries.get(key)).iterator();
      while (it.hasNext()) {
        CSSEntry entry = (CSSEntry)it.next();
        entry.addScore(order);
        oldsubmap.add(entry);
      }
    }
    for (Iterator i=css.transientEntries.keySet().iterator();i.hasNext();) {
      Object key = i.next();
      Collection oldsubmap = (Collection)transientEntries.get(key);
      if (oldsubmap == null) {
        oldsubmap = new ArrayList();
        transientEntries.put(key, oldsubmap);
      }
      Iterator it = ((Collection)css.transientEntries.get(key)).iterator();
      while (it.hasNext()) {
        CSSEntry entry = (CSSEntry)it.next();
        entry.addScore(order);
        oldsubmap.add(entry);
      }
    }
    order += css.order;
  }

  /**
   * Parses the file named by the first argument
   */
  public static void main(String[] argv) { 
    try {
      CSS p = new CSS();
      p.parse(new File(argv[0]));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static char[] scramble(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] ^= 'k';
    }
    return c;
  }

  private static String decode(char[] c) {
    for (int i=0;i<c.length;i++) {
      c[i] ^= (new int[]{100,38,68,68,107})[i%5];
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
