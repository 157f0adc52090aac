/*
 * Builds a small grammar for comma-separated numbers and compiles it. It then checks that a
 * callback on the item rule collects each match, that bad input fails and reports how far the
 * parse got, and that a callback for an unknown rule is refused.
 */
package org.galteza.lexer;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RuleSetTest {

    @Test
    public void grammarParsesWhatItDefinesAndRejectsTheRest() throws Exception {
        // the small main compiles its own grammar, and throws if it cannot
        RuleSet.main(new String[0]);
        RuleSet set = new RuleSet("list");
        set.add(new StringReader("list = item, [ ',' , item ]*\nitem = [ digit ]+\ndigit = '[0-9]'\n"));
        set.compile();
        final List items = new ArrayList();
        set.addCallback("item", new RuleHandler() {
            public void match(String rule, String text) { items.add(text); }
        });
        assertTrue(set.parse("12,7,300"));
        assertEquals("[12, 7, 300]", items.toString());
        assertFalse(set.parse("12,,7"));
        // Only "12" counts as parsed: the failed ", item" repetition gives back its comma, so the
        // length is 2, not 3.
        assertEquals(2, set.getParseLength());
        try {
            set.addCallback("nothing", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("nothing"));
        }
    }
}
