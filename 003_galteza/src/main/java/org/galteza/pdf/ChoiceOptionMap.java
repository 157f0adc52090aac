package org.galteza.pdf;

import org.galteza.util.OrderedMap;

/**
 * A simple Map that adds a little bit of sanity to Choice options
 */
class ChoiceOptionMap extends OrderedMap {
	private final FormChoice choice;

	ChoiceOptionMap(FormChoice choice) {
		this.choice = choice;
	} 

	/**
	 * A null value stores the key as its own value, so put("Red", null) maps "Red" to "Red". A
	 * null key, or any key or value that is not a String, throws IllegalArgumentException.
	 */
	public Object put(Object key, Object obj) {
		if (key==null) {
			throw new IllegalArgumentException("Cannot have a null key");
		} else if (obj==null) {
			obj = key;
		}
		if (key instanceof String && obj instanceof String) {
			return super.put(key, obj);
		} else {
			throw new IllegalArgumentException("Key and value must both be Strings");
		}
	}

}
