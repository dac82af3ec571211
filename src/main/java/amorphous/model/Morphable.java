package amorphous.model;

import amorphous.Constants;

import java.io.Serializable;
import java.util.List;

/**
 * A general morph interface.
 */
public interface Morphable extends Comparable, Serializable {

    /**
     *
     */
    public void addFrequency(double value);

    /**
     *
     * @param wordIndex
     * @param segmentationIndex
     * @param positionIndex
     */
    public void addPositionInWord(int wordIndex, int segmentationIndex, int positionIndex, Constants constants);

    /**
     *
     * @param m
     */
    public void addPositionInWordLists(Morphable m);

    /**
     *
     * @param o
     * @return int
     */
    @Override
    public int compareTo(Object o);

    /**
     *
     * @return double
     */
    public double getFrequency();

    /**
     * Returns the morphs id-
     *
     * @return int
     */
    public int getId();

    /**
     *
     * @return int
     */
    public int getLength();

    /**
     *
     * @return double
     */
    public double getWeight();

    /**
     *
     * @return Integer List
     */
    public List<Integer> getPositionIndex();

    /**
     *
     * @return Integer List
     */
    public List<Integer> getSegmentationIndex();

    /**
     *
     * @return Integer List
     */
    public List<Integer> getWordIndex();

    /**
     *
     * @param wordIndex
     */
    public void removePositionInWord(int wordIndex);

    /**
     *
     * @param id
     */
    public void setId(int id);

    /**
     *
     * @param length
     */
    public void setLength(int length);

    /**
     * The counter tracks recorded occurrences. StateSimple drops a morph when its counter is 1 on
     * a decrease.
     */
    public void setCounter(int c);

    public int getCounter();

    public void addCounter();

    /**
     * Adds c in one step. MorphWithWeight throws here.
     */
    public void addToCounter(int c);

    public void decreaseCounter();
}
