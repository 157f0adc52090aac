package org.galteza.util;

/**
 * The entry of an {@link OrderedMap}: a key and its value.
 */
class OrderedEntry extends SimpleEntry {
    OrderedEntry(Object k, Object v) {
        super(k, v);
    }
}
