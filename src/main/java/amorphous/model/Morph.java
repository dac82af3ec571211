package amorphous.model;

import amorphous.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A morph object consisting of an id, a frequency and where the morph occurs
 * (morphIndex).
 */
public class Morph implements Morphable {

    /**
     * wordIndex, segmentationIndex and positionIndex are parallel. Entry k of each describes the
     * same recorded occurrence.
     */
    private int id;
    private int length;
    private double frequency;
    private List<Integer> wordIndex;
    private List<Integer> positionIndex;
    private List<Integer> segmentationIndex;
    private int counter = 0;
    private Constants constants;

    /**
     * Creates a morph object which knows it's id, it's frequency and also saves the
     * positions in the corpus consisting of triples (word, morphPosition, segment).
     *
     * @param id
     */
    public Morph(int id, Constants constants) {
        this.id = id;
        this.frequency = 0.0;
        // id must be a valid index into constants.allMorphs. The length is the byte length of that
        // morph.
        this.length = constants.allMorphs[id].length;
        this.wordIndex = new ArrayList<>();
        this.positionIndex = new ArrayList<>();
        this.segmentationIndex = new ArrayList<>();
        this.constants = constants;
    }

    @Override
    /**
     * Returns the morphs id-
     */
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public double getFrequency() {
        return frequency;
    }

    @Override
    public void addFrequency(double value) {
        this.frequency += value;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void setLength(int length) {
        this.length = length;
    }

    /**
     *
     * @param word
     * @param segmentation
     * @param position
     */
    @Override
    public void addPositionInWord(int word, int segmentation, int position, Constants constants) {
        wordIndex.add(word);
        segmentationIndex.add(segmentation);
        positionIndex.add(position);
    }

    /**
     * Adds position Lists from the morph m
     *
     * @param m
     */
    @Override
    public void addPositionInWordLists(Morphable m) {
        wordIndex.addAll(m.getWordIndex());
        segmentationIndex.addAll(m.getSegmentationIndex());
        positionIndex.addAll(m.getPositionIndex());
    }

    /**
     * Removes saved positions from the wordIndex/positionIndex lists.
     *
     * @param word
     */
    @Override
    public void removePositionInWord(int word) {
        // Removes only the first occurrence recorded for word. Later ones stay, and nothing
        // happens if word is absent. The counter is not touched; callers decrement it separately.
        int n = wordIndex.size();
        for (int i = 0; i < n; i++) {
            if (word == wordIndex.get(i)) {
                // i is a primitive int, so this is the positional List.remove, not removal by
                // value.
                wordIndex.remove(i);
                segmentationIndex.remove(i);
                positionIndex.remove(i);
                break;
            }
        }
    }

    /**
     *
     * @return Integer List
     */
    @Override
    public List<Integer> getWordIndex() {
        // Only checked when assertions are enabled. The counter is expected to equal the number of
        // recorded occurrences.
        assert getCounter() == wordIndex.size();
        return wordIndex;
    }

    /**
     *
     * @return Integer List
     */
    @Override
    public List<Integer> getPositionIndex() {
        return positionIndex;
    }

    /**
     *
     * @return Integer List
     */
    @Override
    public List<Integer> getSegmentationIndex() {
        return segmentationIndex;
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        return "Morph{" + this.toString(this.constants) + '}';
    }

    public String toString(Constants constants) {
        return this.getId() + "\t" + constants.byteToString(constants.allMorphs[this.getId()]) + "\t"
                + this.frequency;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by descending frequency, so more frequent morphs sort first. A non-Morph argument
        // throws ClassCastException.
        double diff = this.frequency - ((Morph) o).getFrequency();
        if (diff > 0.0) {
            return -1;
        } else if (diff < 0.0) {
            return 1;
        }
        return 0;
    }

    @Override
    public double getWeight() {
        // Plain morphs carry no per-word weights, so every one weighs the same.
        return 1.0;
    }

    @Override
    public int getCounter() {
        return this.counter;
    }

    @Override
    public void addCounter() {
        this.counter++;
    }

    @Override
    public void addToCounter(int c) {
        this.counter += c;
    }

    @Override
    public void setCounter(int c) {
        this.counter = c;
    }

    @Override
    public void decreaseCounter() {
        this.counter--;
    }
}
