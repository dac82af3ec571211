/*
 * Stores one morph's id, byte length and summed frequency, plus where it occurs in the corpus as
 * three parallel lists of word, segmentation and position. It also keeps a list of Weight entries
 * sorted by word id, with at most one entry per word. Each added position updates the Weight of
 * its word, found through binarySearch, and the largest Weight value and its word are cached so
 * getWeight needs no scan. Merging another morph combines both Weight lists in one ordered pass,
 * and removing a word drops that word's Weight and rescans only if it held the maximum.
 */
package amorphous.model;

import amorphous.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A morph that additionally keeps per-word weights and tracks the largest one.
 */
public class MorphWithWeight implements Morphable {

    private int id;
    private int length;
    private double frequency;
    /**
     * Cached largest Weight value over tokenFrequencyIndex, with maxWord as the word that owns it;
     * it starts at 0.0, so maxWord stays -1 until a positive weight is seen.
     */
    private double maxTokenFrequency;
    private int maxWord;
    private List<Integer> wordIndex;
    private List<Integer> positionIndex;
    private List<Integer> segmentationIndex;
    /**
     * Kept sorted ascending by word id; binarySearch and the merge in addWeightList both depend on
     * that order.
     */
    private List<Weight> tokenFrequencyIndex;
    private int counter = 0;

    /**
     * Creates a morph object which knows it's id, it's frequency and also saves the
     * positions in the corpus consisting of triples (word, morphPosition, segment).
     * Additionally it keeps a list of weights, one per word, sorted by word id.
     *
     * @param id
     */
    public MorphWithWeight(int id, Constants constants) {
        this.id = id;
        this.frequency = 0.0;
        this.maxTokenFrequency = 0.0;
        this.maxWord = -1;
        // Length is the byte count of this morph in constants.allMorphs, so id must be a valid
        // index into that array.
        this.length = constants.allMorphs[id].length;
        this.wordIndex = new ArrayList<>();
        this.positionIndex = new ArrayList<>();
        this.segmentationIndex = new ArrayList<>();
        this.tokenFrequencyIndex = new ArrayList<>();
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
        System.out.println("..Freq before: " + this.frequency);
        this.frequency += value;
        System.out.println("..Freq after: " + this.frequency);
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
        // The same word may be added more than once; in that case the word's existing Weight is
        // updated with the segmentation rather than a second entry being made.
        this.addWeight(word, segmentation, constants);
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
        // The cast means m must be a MorphWithWeight; any other Morphable throws a
        // ClassCastException after the three position lists have already been extended.
        this.addWeightList((MorphWithWeight) m);
    }

    /**
     * Removes saved positions from the wordIndex/positionIndex lists.
     *
     * @param word
     */
    @Override
    public void removePositionInWord(int word) {
        int n = wordIndex.size();
        // The whole Weight entry for the word is dropped before the position lists are searched;
        // the loop then removes only the first triple whose word matches and stops.
        this.removeWeight(word);
        for (int i = 0; i < n; i++) {
            if (word == wordIndex.get(i)) {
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
     *
     * @return double
     */
    @Override
    public double getWeight() {
        // Unlike Morph, which returns 1.0, the weight here is the cached maximum per-word Weight,
        // which is 0.0 while no position has been added.
        return this.maxTokenFrequency;
    }

    /**
     * Sets the largest per-word weight of a morph rebuilt without its per-word weights.
     */
    public void setWeight(double weight) {
        this.maxTokenFrequency = weight;
    }

    /**
     *
     * @return Weight List
     */
    public List<Weight> getTokenFrequencyIndex() {
        return tokenFrequencyIndex;
    }

    private void addWeight(int wordId, int segId, Constants constants) {
        // Gives either the slot of the word's existing Weight or, encoded as a negative value, the
        // slot where a new one must go to keep the list sorted.
        int index = binarySearch(wordId);
        if (index < 0) {
            index = -(index + 1);
            this.tokenFrequencyIndex.add(index, new Weight(wordId, segId, constants));
        } else {
            this.tokenFrequencyIndex.get(index).addWeight(segId);
        }
        // Only the touched entry can have grown, so comparing it against the cached maximum is
        // enough to keep the maximum current.
        double weight = this.tokenFrequencyIndex.get(index).getWeight();
        if (weight > this.maxTokenFrequency) {
            this.maxTokenFrequency = weight;
            this.maxWord = wordId;
        }
    }

    private void addWeightList(MorphWithWeight another) {
        List<Weight> thisList = this.getTokenFrequencyIndex();
        List<Weight> anotherList = another.getTokenFrequencyIndex();

        List<Weight> combined = new ArrayList<>();
        int t = 0, a = 0;

        Weight T, A, latest;
        // Two-pointer merge of two id-sorted lists; when both hold the same word, A is folded into
        // this list's Weight object T, so T is changed in place and A is not kept.
        while (t < thisList.size() & a < anotherList.size()) {
            T = thisList.get(t);
            A = anotherList.get(a);
            if (T.getWordId() < A.getWordId()) {
                combined.add(T);
                latest = T;
                t++;
            } else if (T.getWordId() > A.getWordId()) {
                combined.add(A);
                latest = A;
                a++;
            } else {
                T.mergeWeights(A);
                combined.add(T);
                latest = T;
                t++;
                a++;
            }
            if (latest.getWeight() > this.maxTokenFrequency) {
                this.maxTokenFrequency = latest.getWeight();
                this.maxWord = latest.getWordId();
            }
        }
        // At most one list still has entries here; if both are exhausted, the else branch appends
        // an empty sublist.
        if (t < thisList.size()) {
            combined.addAll(thisList.subList(t, thisList.size()));
        } else {
            combined.addAll(anotherList.subList(a, anotherList.size()));
        }
        this.tokenFrequencyIndex = combined;
        // the appended remainder may hold a larger weight
        this.findMaxWeight();
    }

    /**
     * When the removed entry was the cached maximum, the maximum is reset to 0 and rebuilt from
     * the remaining entries, because findMaxWeight can only raise it.
     */
    private void removeWeight(int wordId) {
        int index = binarySearch(wordId);
        if (index >= 0) {
            this.tokenFrequencyIndex.remove(index);
            if (wordId == this.maxWord) {
                this.maxTokenFrequency = 0;
                this.findMaxWeight();
            }
        }
    }

    private void findMaxWeight() {
        // Raises the cached maximum to any larger entry but never lowers it, so callers must reset
        // maxTokenFrequency first when the old maximum may be gone.
        for (Weight w : tokenFrequencyIndex) {
            if (w.getWeight() > this.maxTokenFrequency) {
                this.maxTokenFrequency = w.getWeight();
                this.maxWord = w.getWordId();
            }
        }
    }

    private int binarySearch(int id) {
        /**
         * Perform binary search in tokenFrequencyIndex.
         *
         * @param int id: the word id to search for
         * @return the index. If morph not present -lowerlimit -1.
         */
        int middle = 0;
        int lower = 0;
        int upper = this.tokenFrequencyIndex.size() - 1;
        while (lower <= upper) {
            middle = (lower + upper) / 2;
            if (this.tokenFrequencyIndex.get(middle).getWordId() == id) {
                return middle;
            } else if (this.tokenFrequencyIndex.get(middle).getWordId() < id) {
                lower = middle + 1;
            } else {
                upper = middle - 1;
            }
        }
        // Example: with word ids [2, 5, 9] and a search for 7, middle 1 holds 5 so lower becomes
        // 2, then middle 2 holds 9 so upper becomes 1, and the result is -3, which addWeight turns
        // back into insertion index 2.
        return -lower - 1;
    }

    /**
     *
     * @param o
     * @return int
     */
    @Override
    public int compareTo(Object o) {
        // Higher frequency sorts first, so a sorted list runs from most to least frequent; o must
        // be a MorphWithWeight or the cast throws.
        if (this.frequency - ((MorphWithWeight) o).getFrequency() > 0.0) {
            return -1;
        } else if (this.frequency - ((MorphWithWeight) o).getFrequency() < 0.0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     *
     * @return String
     */
    @Override
    public String toString() {
        return Integer.toString(this.getId());
    }

    @Override
    public int getCounter() {
        return this.counter;
    }

    @Override
    public void setCounter(int c) {
        this.counter = c;
    }

    @Override
    public void addCounter() {
        this.counter++;
    }

    @Override
    public void decreaseCounter() {
        this.counter--;
    }

    @Override
    public void addToCounter(int c) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
