/*
 * Empty type that serves as an extra argument distinguishing package-private constructors.
 */
package org.galteza.report;

class ConstructorMarker {}
