/*
 * An empty package-private class with no members.
 */
package org.galteza.pdf;

class EmptyFontMarker {
}
