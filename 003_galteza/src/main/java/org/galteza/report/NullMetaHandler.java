package org.galteza.report;

/**
 *  MetaHandler implementation that ignores anything passed to it.
 */ 
class NullMetaHandler implements MetaHandler {

    private final ReportParser parser;

    private NullMetaHandler(ReportParser parser) {
        this.parser = parser;
    }
    
    /**
     * Ignore anything passed to it.
     */
    public void handleMetaTag(String property, String value) {}

    /**
     * Package-visible route to the private constructor. The marker argument is not used.
     */
    NullMetaHandler(ReportParser parser, ConstructorMarker marker) {
        this(parser);
    }

}
