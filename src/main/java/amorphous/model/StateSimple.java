/*
 * Holds the morphs assigned to one lexicon state in a list kept sorted by morph id, together with
 * a running sum of their frequencies and a map from symbol byte to count. Every insert and lookup
 * goes through binarySearch, whose negative result gives the insertion slot, so the list must stay
 * sorted by id. increaseMorphCount and decreaseMorphCount change counts one occurrence at a time,
 * while addMorph and removeMorph handle whole morphs. Each path that puts a morph into the list or
 * takes one out also updates the symbol map through alterSymbolMap.
 */
package amorphous.model;

import amorphous.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A state of the lexicon, keeping track of it's morphs.
 */
public class StateSimple implements State {
    private List<Morphable> morphList = new ArrayList<>();
    private double classFrequency = 0.0;
    public int id;
    /**
     * Keys are the values 0 up to customCharsetIndex.length cast to byte; the last key is not a
     * symbol but changes once for each morph added or removed.
     */
    private Map<Byte, Integer> symbolMap;

    public int dummyFunction(int x1, int x2) { throw new RuntimeException("Why does this happen?"); }

    public StateSimple(int id, Constants constants) {
        this.id = id;
        symbolMap = new HashMap<Byte, Integer>();
        // rangeClosed includes customCharsetIndex.length itself, which gives one key more than the
        // charset. merge inserts 0 for each key, and its remapping function runs only for a key
        // that is already present, which the distinct values of the range do not produce.
        IntStream.rangeClosed(0, constants.customCharsetIndex.length).forEach(
                b -> {
                    symbolMap.merge((byte) b, 0, (x1, x2) -> dummyFunction(x1, x2));
                }
                );
    }

    @Override
    public void increaseMorphCount(int id, double frequency, int wordIndex, int segIndex, int posIndex, Constants constants) {
        // The state total changes even when the morph is new, so classFrequency stays the sum of
        // every frequency passed in.
        classFrequency += frequency;
        int index = binarySearch(id);
        if (index < 0) {
            // The morph is not in the list. But this is ok, as we might be moving a morph
            // around
            index = -(index + 1);
            // A new Morph starts at frequency 0 and counter 0, so the three calls below give it
            // its first occurrence in the same way they add one to an existing morph.
            morphList.add(index, new Morph(id, constants));
            alterSymbolMap(id, +1, constants);
        }
        morphList.get(index).addFrequency(frequency);
        morphList.get(index).addPositionInWord(wordIndex, segIndex, posIndex, constants);
        morphList.get(index).addCounter();
    }

    /**
     *
     * @param id
     * @param frequency
     * @param wordIndex
     * @throws Exception
     */
    @Override
    public void decreaseMorphCount(int id, double frequency, int wordIndex, Constants constants) throws Exception {
        // frequency is expected to be zero or negative here, as Lexicon.removeSegmentation rejects
        // positive values, so adding it lowers the state total.
        classFrequency += frequency;
        int index = binarySearch(id);
        if (this.id == 4 && id == 384) {
            System.out.println("Decreasing morph count for 3:384. Index is " + index);
        }
        try {

            // The morph is dropped outright when its frequency would fall to Double.MIN_VALUE or
            // below, or when this is its last counted occurrence. Example: frequency 2.0 and a
            // change of -1.0 leave 1.0, but a counter of 1 still removes the morph.
            if ((morphList.get(index).getFrequency() + frequency) <= (Double.MIN_VALUE)
                    || morphList.get(index).getCounter() == 1) {
                if (this.id == 4 && id == 384) {
                    System.out.println("\tRemoving the morph 3:384 because frq="
                            + morphList.get(index).getFrequency() + " count=" + morphList.get(index).getCounter());
                }
                morphList.remove(index);
                alterSymbolMap(id, -1, constants);
            } else {

                morphList.get(index).addFrequency(frequency);
                morphList.get(index).removePositionInWord(wordIndex);
                morphList.get(index).decreaseCounter();

                if (morphList.get(index).getCounter() == 0) {
                    System.err.println("Error");
                    throw new RuntimeException("Double percision error resulted in dangling morph!");
                }
                assert morphList.get(index).getWordIndex().size() > 0;
            }

        } catch (Exception e) {
            // A morph id absent from this state gives a negative index, so morphList.get throws
            // IndexOutOfBoundsException. That exception, like the runtime exception above, is
            // logged with state, morph and word context and rethrown unchanged.
            System.out.println(e);
            String message = String.format(
                    "State: %d\t%s\t%s\t%s",
                    this.id, e, e.getMessage(),
                    "Index: " + index + " MorphId: " + id + " Morph: "
                            + constants.morphToString(constants.allMorphs[id])
                            + " frequency: " + frequency + " wordIndex:  " + wordIndex);
            System.out.println(message);
            throw e;
        }
    }

    /**
     * Changes the symbol counts for the symbols of the given morph (prequential
     * cost function only).
     *
     * @param morphIndex
     * @param change
     */
    void alterSymbolMap(int morphIndex, int change, Constants constants) {
        if (constants.getCostFunctionID() == Constants.CostFunctionID.PREQUENTIAL) {
            // Each byte of the morph moves its own key, so repeated bytes count more than once,
            // and the charset-length key then moves once per morph. Example: bytes {3, 3, 7} with
            // change +1 add 2 to key 3, 1 to key 7 and 1 to the last key.
            Arrays.stream(ArrayUtils.toObject(constants.allMorphs[morphIndex])).forEach(
                    (Byte b) -> {
                        symbolMap.merge(b, change, Integer::sum);
                    }
                    );
            symbolMap.merge((byte) constants.customCharsetIndex.length, change, Integer::sum);
        }
    }

    /**
     * Adds all the information given by Morph (containing a list of positions etc.)
     *
     * @param m
     */
    @Override
    public void addMorph(Morphable m, Constants constants) {
        classFrequency += m.getFrequency();
        int index = binarySearch(m.getId());
        if (index < 0) {
            index = -(index + 1);
            // The given object itself is placed in the list, so later changes made through this
            // state also change the caller's morph.
            morphList.add(index, m);
            alterSymbolMap(m.getId(), +1, constants);
        } else {
            // An existing morph absorbs m's frequency, positions and counter; m itself is not
            // kept.
            morphList.get(index).addFrequency(m.getFrequency());
            morphList.get(index).addPositionInWordLists(m);
            morphList.get(index).addToCounter(m.getCounter());
        }
    }

    /**
     *
     * @param m
     */
    @Override
    public void removeMorph(Morphable m, Constants constants) {
        classFrequency -= m.getFrequency();
        // m must be in this state, because a missing id gives a negative index and remove then
        // throws.
        int index = binarySearch(m.getId());
        morphList.remove(index);
        alterSymbolMap(m.getId(), -1, constants);
    }

    /**
     *
     *
     * @return List<Morphable>
     */
    @Override
    public List<Morphable> getMorphList() {
        return morphList;
    }

    /**
     *
     * @param morphId
     * @return Morph
     */
    @Override
    public Morphable getMorph(int morphId) {
        int index = binarySearch(morphId);
        if (index < 0) {
            return null;
        } else {
            return morphList.get(index);
        }
    }

    /**
     *
     * @return double
     */
    @Override
    public double classSize() {
        // Returns the number of morphs in the class.
        return morphList.size();
    }

    /**
     *
     * @return double
     */
    @Override
    public double classFrequency() {
        // return the sum of the morph frequencies of this state
        return classFrequency;
    }

    /**
     *
     * @param id
     * @return int
     */
    private int binarySearch(int id) {
        // Perform binary search in morphList.
        // Returns the index. If morph not present -lowerlimit -1.
        int middle = 0;
        int lower = 0;
        int upper = morphList.size() - 1;
        while (lower <= upper) {
            middle = (lower + upper) / 2;
            if (morphList.get(middle).getId() == id) {
                return middle;
            } else if (morphList.get(middle).getId() < id) {
                lower = middle + 1;
            } else {
                upper = middle - 1;
            }
        }
        // The result is -(insertion point) - 1, which is always negative when the id is not found,
        // so callers recover the slot with -(index + 1); insertion point 0 maps to -1.
        return -lower - 1;
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Morphable m : morphList) {
            sb.append(m.getId());
        }
        return sb.toString();
    }

    /**
     *
     * @param seg
     * @return boolean
     */
    @Override
    public boolean hasMorph(Integer seg) {
        return binarySearch(seg) >= 0;
    }

    @Override
    public Map<Byte, Integer> getSymbolMap() {
        return symbolMap;
    }
}
