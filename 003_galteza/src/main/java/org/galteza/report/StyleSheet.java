/*
 * Parses CSS text with a grammar-driven RuleSet that reports each matched token to match. match
 * accumulates simple selectors, combinators, properties and values in fields, and at the end of
 * each rule set builds a StyleRule per selector. Rules without positional pseudo-classes go to
 * permRules and the others to transientRules, each keyed by the subject's tag, "#id", ".class" or
 * "*". The lookup methods gather candidates under a node's four keys, keep those that match and
 * sort them by score; merge folds another sheet's maps into this one.
 */
package org.galteza.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.galteza.lexer.RuleHandler;
import org.galteza.lexer.RuleSet;
import org.galteza.lexer.SimpleEscaper;
import org.xml.sax.SAXException;

class StyleSheet implements RuleHandler {

    private Map permRules, transientRules;

    /**
     * Combinator markers pushed between selectors; StyleRule.matches compares them by identity.
     */
    static final Object ANCESTOR  = " ANC ";
    static final Object PARENT    = " PAR ";
    static final Object PREV_SIBLING  = " PREV ";
    static final Object NEXT_SIBLING  = " NEXT ";

    private URL baseURL;
    private Set selectors;

    private Stack selectorStack;
    private ArrayList pseudoClasses = new ArrayList();
    private Map properties = new HashMap();

    private String tagName;
    private String elementId;
    private String tagClass;
    private String property;
    /**
     * Counts every callback and serves as each rule's base score, so a later rule outranks an
     * earlier one of equal specificity.
     */
    private int matchCount;

    public StyleSheet() {
	selectorStack = new Stack();
    selectors = new HashSet();
	permRules = new HashMap();
	transientRules = new HashMap();
    }

    public void parse(File file) throws IOException, SAXException {
	parse(file.toURL());
    }

    public void parse(URL url) throws IOException, SAXException {
	parse(new InputStreamReader(url.openStream()), url);
    }

    public void parse(Reader reader, URL docBase) throws IOException, SAXException {
		RuleSet cssParser = new RuleSet("stylesheet");
		try {
		    // The grammar is loaded from the classpath and compiled on every parse; a read failure
		    // becomes an InternalError.
		    cssParser.add(new InputStreamReader(Thread.currentThread()
			    .getContextClassLoader().getResourceAsStream(
                            "org/galteza/report/resources/cssparser.grammar"
			    )));
		} catch (IOException e) {
		    throw new InternalError("Can't load cssparser.grammar: "
			    + e.toString());
		}
		cssParser.compile();
		
		cssParser.addCallback("elementname", this);
		cssParser.addCallback("id", this);
		cssParser.addCallback("selector", this);
		cssParser.addCallback("class", this);
		cssParser.addCallback("pseudo", this);
		cssParser.addCallback("combinator", this);
		cssParser.addCallback("property", this);
		cssParser.addCallback("expr", this, new SimpleEscaper());
		cssParser.addCallback("ruleset", this);

		// readLine drops line breaks, so consecutive lines are joined with a space between them.
		BufferedReader in = new BufferedReader(reader);
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
		    sb.append(line).append(' ');
		}
		reader.close();

		// Blank out any CSS comments before parsing.
		boolean inComment = false;
		for (int i = 0; i < sb.length() - 1; i++) {
		    if (!inComment && sb.charAt(i) == '/' && sb.charAt(i + 1) == '*') {
			inComment = true;
		    } else if (inComment && sb.charAt(i) == '*'&& sb.charAt(i + 1) == '/') {
			sb.setCharAt(i, ' ');
			sb.setCharAt(i + 1, ' ');
			inComment = false;
	    }   
	    if (inComment) {
		sb.setCharAt(i, ' ');
	    }
	} 

		// Holds the lock while baseURL and the callback fields are written during parsing.
		synchronized(this) {
		    this.baseURL = docBase;
		    if (!cssParser.parse(sb.toString())) {
			throw new SAXException("WARNING: Failed to parse stylesheet after " + cssParser.getParseLength() + " of " + cssParser.getInputLength()
					+ " characters: Last attribute read was '"
					+ property + "'");
		    }
		}
    }

    public void match(String token, String ruleResult) {
        if (token.equals("elementname")) {
            tagName = ruleResult.toLowerCase();
        } else if (token.equals("id")) {
            // substring(1) drops the leading '#', '.' or ':' marker.
            elementId = ruleResult.substring(1);
        } else if (token.equals("class")) {
            tagClass = ruleResult.substring(1);
        } else if (token.equals("pseudo")) {
            pseudoClasses.add(ruleResult.substring(1));
        } else if (token.equals("combinator")) {
            // Ends the current simple selector: pushes it, then pushes a marker for the combinator
            // (">" parent, "-" next sibling, "+" previous sibling, anything else ancestor), then
            // clears the parts.
            selectorStack.push(new Selector(tagName, elementId, tagClass,
                    pseudoClasses));
            if (ruleResult.startsWith(">"))
                selectorStack.push(PARENT);
            else if (ruleResult.startsWith("-"))
                selectorStack.push(NEXT_SIBLING);
            else if (ruleResult.startsWith("+"))
                selectorStack.push(PREV_SIBLING);
            else
                selectorStack.push(ANCESTOR);
            // A new list rather than clear(), since the pushed Selector keeps the old one.
            pseudoClasses = new ArrayList();
            tagClass = null;
            elementId = null;
            tagName = null;
        } else if (token.equals("selector")) {
            selectors.add(selectorStack);
            selectorStack = new Stack();
        } else if (token.equals("property")) {
            property = ruleResult;
        } else if (token.equals("expr")) {
            String s = null;
            if(ruleResult.charAt(0) == '\''){
                    s = ruleResult.substring(1, ruleResult.length() - 1);
            } else if(ruleResult.startsWith("url(")) {
                    s = ruleResult.substring(4, ruleResult.length() - 1);
                    if(s.charAt(0) == '\'' || s.charAt(0) == '"')
                        s = s.substring(1, s.length() - 1);
                    s = s.trim();
                    try {
                        s = new URL(baseURL, s).toString(); // resolve against the base URL
                    } catch (MalformedURLException mfe) {
                        // just leave it
                    }
            } else
                s = ruleResult.trim();
            // Keyed by the latest property name, so a property repeated in one block keeps its
            // last value.
            properties.put(property, s);
        } else if (token.equals("ruleset")) {
            // drop the last entry of each selector and add the rule to the right map
            for (Iterator i = selectors.iterator(); i.hasNext();) {
                Stack selector = (Stack) i.next();
                // Pops the top entry so that a Selector sits on top, which StyleRule's matches and
                // addToMap read first.
                selector.pop(); 
                // Every selector of a group shares this properties map and base score.
                StyleRule sr = new StyleRule(selector, matchCount, properties);
                sr.addToMap(sr.isPermEntry()?permRules:transientRules);
		    }
		    // Fresh containers, since the rules just built keep references to the old ones.
		    properties = new HashMap();
		    selectorStack = new Stack();
		    selectors = new HashSet();
		}
		matchCount++;
    }

	public String toString() {
	    return permRules.toString()+transientRules.toString();
	}

    public SortedSet getPermAttributes(Node node) {
	    Set set = new HashSet();
	    // A TreeSet ordered by ascending score, so the most specific rule comes last and rules
	    // with equal scores are kept once.
	    SortedSet out = new TreeSet(new ScoreComparator(this, null));
    
	    Set s;
	    // The HashSet merges rules found under more than one key.
	    s = (Set) permRules.get(node.getTag());
	    if (s != null)
		set.addAll(s);
	    
	    s = (Set) permRules.get("#" + node.getId());   
	    if (s != null)
		set.addAll(s);
	    
	    s = (Set) permRules.get("." + node.getTagClass());
	    if (s != null)
		set.addAll(s);
	    
	    s = (Set) permRules.get("*");
	    if (s != null)
		set.addAll(s);
        
	    for (Iterator i = set.iterator(); i.hasNext();) {
		    StyleRule sr = (StyleRule) i.next();
		    if(sr.matches(node)) {
				out.add(sr);
			}
		}   
	    return out;
	}

    /**
     * Gathers candidates under the same four keys as getPermAttributes and returns those that
     * match, ordered the same way.
     */
    public SortedSet getTransientAttributes(Node node) {
	    Set set = new HashSet();
	    SortedSet out = new TreeSet(new ScoreComparator(this, null));

	    Set s;
	    s = (Set) permRules.get(node.getTag());
	    if (s != null)
		set.addAll(s);
	    s = (Set) permRules.get("#" + node.getId());
	    if (s != null)
		set.addAll(s);
	    s = (Set) permRules.get("." + node.getTagClass());
	    if (s != null)
		set.addAll(s);
	    s = (Set) permRules.get("*");
	    if (s != null)
		set.addAll(s);
	    for (Iterator i = set.iterator(); i.hasNext();) {
		StyleRule sr = (StyleRule) i.next();
		if(sr.matches(node)){
		    out.add(sr);
		}
	    }   
	    return out;
	}

    public void merge(StyleSheet other) {
	for(Iterator keys = other.permRules.keySet().iterator();keys.hasNext();) {
	    Object key = keys.next();
	    Set set = (Set)permRules.get(key);
		// A key missing here takes the other sheet's Set object itself, so both sheets share that
		// set afterwards.
		if(set==null)
		    permRules.put(key, other.permRules.get(key));
		else
		    set.addAll((Set)other.permRules.get(key));
	}
	for(Iterator keys = other.transientRules.keySet().iterator();keys.hasNext();) {
	    Object key = keys.next();
	    Set set = (Set)transientRules.get(key);
		if(set==null)
		    transientRules.put(key, other.transientRules.get(key));
		else
		    set.addAll((Set)other.transientRules.get(key));
	}
 
    }
}
