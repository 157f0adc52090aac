package org.galteza.pdf2;

import java.util.BitSet;

/**
 * What a document may contain. Features are numbered; a profile can refuse some, and
 * using a refused feature fails.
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

    private final BitSet denied = new BitSet();

    private OutputProfile(int[] refused) {
        for (int i = 0; i < refused.length; i++)
            denied.set(refused[i]);
    }

    /** Whether the profile allows the feature. */
    public boolean hasFeature(int feature) {
        return !denied.get(feature);
    }

    /**
     * The document uses the feature.
     * @throws IllegalStateException if the profile refuses it
     */
    public void useFeature(int feature) {
        if (denied.get(feature))
            throw new IllegalStateException("Feature " + feature + " is not allowed by this output profile");
    }

    /** The document uses the operator numbered so. */
    public void writeOperator(int operator) {
        useFeature(operator);
    }

    /** The document needs the feature; no profile here refuses what a document needs. */
    public void setRequired(int feature) {
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }
}
