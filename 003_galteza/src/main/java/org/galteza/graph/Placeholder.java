package org.galteza.graph;

/**
 * An empty class.
 **/
class Placeholder
{
}
