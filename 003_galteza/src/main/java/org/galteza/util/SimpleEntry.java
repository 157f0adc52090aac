/*
 * Holds one mutable key/value pair as a Map.Entry, with its hash fixed from the key at
 * construction and equality judged on both key and value.
 */
package org.galteza.util;

import java.util.Map;

/**
 * Simple implemention of <code>Map.Entry</code>, used internally.
 */
class SimpleEntry implements Map.Entry {
    int hash;
    Object key;
    Object value;
    
    SimpleEntry(Object k, Object v) {
        // The key's hash is taken once here, so a null key throws NullPointerException and later
        // setValue calls leave hashCode unchanged.
        hash=k.hashCode();
        this.key = k;
        this.value = v;
    }
    
    public Object getKey() {
        return key;
    }
    
    public Object getValue() {
        return value;
    }
    
    public Object setValue(Object v) {
        Object oldvalue = this.value;
        this.value = v;
        return oldvalue;
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry))
            return false;
        Map.Entry e=(Map.Entry)o;
        // Compares key and value, allowing for nulls, against any Map.Entry, not only another
        // SimpleEntry.
        return (this.key == null ? e.getKey()==null : this.key.equals(e.getKey())) 
            && (this.value == null ? e.getValue()==null : this.value.equals(e.getValue()));
    }

    public int hashCode() {
        return hash;
    }
    
    public String toString() {
        return key+"="+value;
    }
}
