/*
 * Declares an empty class with no fields or methods.
 */
package org.galteza.report;

class Marker {}
