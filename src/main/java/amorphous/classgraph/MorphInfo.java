/*
 * Holds one morph string with its count and emission probability. Instances compare by morph text
 * alone, so a TreeMap keyed by them merges equal strings. The count starts at 1, and setFrequency
 * later overwrites it with StateInfo's tally.
 */
package amorphous.classgraph;

public class MorphInfo implements Comparable<MorphInfo> {

    private String morph;
    private int length;
    private double emissionprobability;
    private int frequency;

    public MorphInfo(String morph) {
        this.morph = morph;
        length = morph.length();
        frequency = 1;
        emissionprobability = 0.0;
    }

    public String getMorph() {
        return morph;
    }

    public int getLength() {
        return length;
    }

    public double getEmissionprobability() {
        return emissionprobability;
    }

    public void setEmissionprobability(double emissionprobability) {
        this.emissionprobability = emissionprobability;
    }

    public int getFrequency() {
        return frequency;
    }

    public void addFrequency() {
        ++frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        // Gives for example "talo 5 " with a trailing space, so concatenated entries stay
        // separated.
        return morph + " " + frequency + " ";
    }

    @Override
    public int compareTo(MorphInfo o) {
        return morph.compareTo(o.getMorph());
    }

    

}
