package org.galteza.pdf2;

import java.util.BitSet;

/**
 * What a document may contain, and what it has used. Features are numbered; a profile
 * can refuse some, and drawing a refused feature fails. The features a document uses
 * or needs are recorded, so that they can be checked against the profile.
 */
public class OutputProfile implements Cloneable {

    /** The feature number of compressed streams. */
    static final int COMPRESSION = 50;

    /** Everything allowed. */
    public static final OutputProfile Default = new OutputProfile(new int[0]);
    /** Streams are written uncompressed. */
    public static final OutputProfile NoCompression = new OutputProfile(new int[] { COMPRESSION });
    public static final OutputProfile PDFX1a = new OutputProfile(new int[0]);
    public static final OutputProfile PDFX3_NoICC = new OutputProfile(new int[0]);
    public static final OutputProfile PDFX3_ICC = new OutputProfile(new int[0]);
    public static final OutputProfile Acrobat4Compatible = new OutputProfile(new int[0]);
    public static final OutputProfile Acrobat5Compatible = new OutputProfile(new int[0]);

    private BitSet denied = new BitSet();
    private BitSet used = new BitSet();
    private BitSet required = new BitSet();

    private OutputProfile(int[] refused) {
        for (int i = 0; i < refused.length; i++)
            denied.set(refused[i]);
    }

    /** Whether the profile allows the feature. */
    public boolean hasFeature(int feature) {
        return !denied.get(feature);
    }

    /**
     * Record that the document uses the feature.
     * @throws IllegalStateException if the profile refuses it
     */
    public void useFeature(int feature) {
        if (denied.get(feature))
            throw new IllegalStateException("Feature " + feature + " is not allowed by this output profile");
        used.set(feature);
    }

    /** Record that the document uses the operator numbered so. */
    public void writeOperator(int operator) {
        useFeature(operator);
    }

    /** Record that the document needs the feature. */
    public void setRequired(int feature) {
        required.set(feature);
    }

    public Object clone() {
        try {
            OutputProfile p = (OutputProfile)super.clone();
            p.denied = (BitSet)denied.clone();
            p.used = (BitSet)used.clone();
            p.required = (BitSet)required.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }
}
