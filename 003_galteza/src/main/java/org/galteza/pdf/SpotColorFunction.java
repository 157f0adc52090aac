/*
 * Builds a PDF Type 2 interpolation function for a spot color: a tint of 0 maps to white and a
 * tint of 1 to the spot color's fallback color, with N set to 1 so the blend is linear.
 * getComponents does the same blend in Java.
 */
package org.galteza.pdf;

import java.awt.Color;

class SpotColorFunction {
    private PdfDictionary dictionary;
    private float[] whiteComponents;
    private final SpotColorSpace spotColorSpace;

    /**
     * Create a SpotColorFunction for this SpotColorSpace
     */
    public SpotColorFunction(SpotColorSpace spotColorSpace) {
    	this.spotColorSpace = spotColorSpace;
        dictionary = new PdfDictionary();
	    dictionary.setEntry("FunctionType", new PDFNumber(2));
	    PDFArray k1 = new PDFArray();
	    k1.add(new PDFNumber(0));
	    k1.add(new PDFNumber(1));
	    dictionary.setEntry("Domain", k1);
	    PDFArray k2 = new PDFArray();
	    // The last element of Color.getComponents is alpha, so the loop below stops one short; the
	    // fallback components loop uses the same bound.
	    whiteComponents = Color.white.getComponents(SpotColorSpace.getFallbackOf(spotColorSpace).getColorSpace(), null);
	    for (int i=0;i<whiteComponents.length-1;i++)
	    	k2.add(new PDFNumber(whiteComponents[i]));
	    dictionary.setEntry("C0", k2);
	    PDFArray k3 = new PDFArray();
        float[] components = SpotColorSpace.getFallbackOf(spotColorSpace).getComponents(null);
	    for (int i=0;i<components.length-1;i++)
	    	k3.add(new PDFNumber(components[i]));
	    dictionary.setEntry("C1", k3);
        dictionary.setEntry("N", new PDFNumber(1));
    }

    /**
     * Return the color components for this Tint value, which must be between
     * 0 and 1.
     */
    public float[] getComponents(float tint) {
        float[] components = SpotColorSpace.getFallbackOf(spotColorSpace).getComponents(null);
        for (int i=0;i<components.length-1;i++) {
    		// Linear blend per component, e.g. white 1.0, full 0.2, tint 0.5 gives 1.0 +
    		// (0.2-1.0)*0.5 = 0.6; the last element stays as the fallback returned it.
    		components[i] = whiteComponents[i] + (components[i]-whiteComponents[i])*tint;
        }
        return components;
    }

    public PDFObject getPDFObject() {
        return dictionary;
    }
}
