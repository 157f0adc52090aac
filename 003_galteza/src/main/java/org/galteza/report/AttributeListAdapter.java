/*
 * Adapts a SAX2 Attributes object to the older SAX1 AttributeList interface. Attribute names are
 * reduced to plain names, while types and values are read straight from the wrapped Attributes.
 */
package org.galteza.report;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

class AttributeListAdapter implements AttributeList {
    private final Attributes attributes;
    private final ReportHandler handler;
    public AttributeListAdapter(ReportHandler handler, Attributes attributes) {
        this.handler = handler;
        this.attributes = attributes;
    }
    public int getLength() {
        return attributes.getLength();
    }
    /**
     * An attribute with no namespace or the report namespace URI gets its local name, or its
     * qualified name when the local name is empty. An attribute from any other namespace gets
     * null.
     */
    public String getName(int i) {
        String uri = attributes.getURI(i);
        if (uri==null || uri.length()==0 || uri.equals("http://big.galteza.org/products/report")) {
            uri = attributes.getLocalName(i);
            if (uri==null || uri.length()==0)
                uri = attributes.getQName(i);
        } else {
            uri = null;
        }
        return uri;
    }
    public String getType(int i) {
        return attributes.getType(i);
    }
    public String getType(String name) {
        return attributes.getType(name);
    }
    public String getValue(int i) {
        return attributes.getValue(i);
    }
    public String getValue(String name) {
        return attributes.getValue(name);
    }
}
