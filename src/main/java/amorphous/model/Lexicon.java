package amorphous.model;

import amorphous.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief Access to the lexicon states/classes.
 */
public class Lexicon implements Serializable {
    /**
     * Shared by every Lexicon instance because it is static.
     */
    private static final List<Double> powList = new ArrayList<Double>();

    /**
     * Valid indices run from 0 to n + 1. No bounds check is made here.
     */
    public State getState(int i) {
        return lexicon[i];
    }

    /**
     * Counts only the morpheme states. The boundary state and the non-morpheme state are left out,
     * so this is always size() - 2.
     */
    public int getNumClasses() {
        return n;
    }
    // Here, the states are indexed from 0 to N + 1. State 0 is the word
    // boundary and N+1 the non-morpheme state.
    private final State[] lexicon;
    private int n;
    private final boolean isNPath;

    private final Constants constIns;

    /**
     * @param n        the number of morpheme states
     * @param npaths
     * @param constants
     */
    public Lexicon(int n, boolean npaths, Constants constants) {
        this.constIns = constants;
        this.n = n;
        this.isNPath = npaths;
        // Every slot gets the same State implementation: StateWithWeight when npaths is true,
        // StateSimple otherwise. For n = 3 the array has 5 slots, indices 0 to 4.
        if (npaths) {
            lexicon = new StateWithWeight[n + 2];
            for (int i = 0; i < n + 2; i++) {
                lexicon[i] = new StateWithWeight(i, constants);
            }
        } else {
            lexicon = new StateSimple[n + 2];
            for (int i = 0; i < n + 2; i++) {
                lexicon[i] = new StateSimple(i, constants);
            }
        }
    }

    public boolean isNPaths() {
        return isNPath;
    }

    /**
     * @return Return the number of states = morpheme-states + 2.
     */
    public int size() {
        // Always n + 2, because the array length is fixed in the constructor.
        return lexicon.length;
    }

    /**
     * Adds morphs and states from a segmentation to the lexicon. The start and
     * end morph from the segmentation/classification will be ignored.
     *
     * @param segmentation
     * @param classification
     * @param value
     * @param wordIndex
     * @param segIndex
     * @param useCompensation
     * @param segmentationWeights
     * @see addSegmentation(List<Integer> , List<Integer> , double ,int), List
     */
    public void addSegmentationWithStartAndEnd(List<Integer> segmentation,
            List<Integer> classification, double value, int wordIndex, int segIndex,
            boolean useCompensation, List<Double> segmentationWeights, Constants constants) {
        // Drops the first and last entries, so each list needs at least two elements. For a
        // segmentation of size 5 the views cover indices 1 to 3. The views are backed by the
        // caller's lists.
        addSegmentation(segmentation.subList(1, segmentation.size() - 1),
                classification.subList(1, classification.size() - 1), value, wordIndex, segIndex,
                useCompensation, segmentationWeights, constants);
    }

    /**
     * Adds morphs and states from a segmentation to the lexicon.
     *
     * @param segmentation
     * @param classification
     * @param value
     * @param wordIndex
     * @param segIndex
     * @param useCompensation
     * @param segmentationWeights
     *
     * @see addSegmentationWithStartAndEnd(List<Integer> , List<Integer> , double
     * ,int)
     */
    public void addSegmentation(List<Integer> segmentation, List<Integer> classification,
            double value, int wordIndex, int segIndex, boolean useCompensation,
            List<Double> segmentationWeights, Constants constants) {
        // Double.MIN_VALUE is the smallest positive double, so zero and negative values are
        // rejected. The check runs before compensation replaces value, so segmentationWeights
        // entries are not checked here.
        if (value < Double.MIN_VALUE) {
            System.err.println(value + " VALUE ");
            throw new RuntimeException("Value must be positive: " + value);
        }
        if (segmentation.size() != classification.size()) {
            System.err.println("Error while adding morphs to lexicon.");
            throw new RuntimeException("Segmentation and classification sizes must match!");
        }
        // i is both the position passed to the state and the index into segmentationWeights. With
        // compensation, the weights list must be at least as long as the segmentation.
        for (int i = 0; i < segmentation.size(); i++) {
            if (useCompensation) {
                value = segmentationWeights.get(i);
            }

            lexicon[classification.get(i)].increaseMorphCount(segmentation.get(i), value, wordIndex,
                    segIndex, i, constants);
        }
    }

    /**
     * Removes a segmentation from the lexicon. In case value is used as a
     * compensation -segmentationWeights.get(i) will be used. Make sure to call with
     * a non positive value.
     *
     * @param segmentation
     * @param classification
     * @param value
     * @param wordIndex
     * @param useCompensate
     * @param segmentationWeights
     */
    public void removeSegmentation(List<Integer> segmentation, List<Integer> classification,
            double value, int wordIndex, boolean useCompensate,
            List<Double> segmentationWeights) throws Exception {
        // TODO: Use a proper exception for this.
        if (segmentation.size() != classification.size()) {
            System.err.println("Error while removing morphs from lexicon.");
            System.exit(-1);
        }

        // Each element is checked after compensation replaces value. If an exception is thrown
        // partway through, the earlier elements have already been removed.
        for (int i = 0; i < segmentation.size(); i++) {
            if (useCompensate) {
                // Negating a weight only gives an acceptable value when the weight is zero or
                // positive. A negative weight makes value positive and throws below.
                value = -segmentationWeights.get(i);
            }
            if (value > 0) {
                throw new RuntimeException("value cannot be positive!");
            }
            lexicon[classification.get(i)].decreaseMorphCount(segmentation.get(i), value, wordIndex,
                    constIns);
        }
    }

    /**
     *
     * @param m
     * @param state
     */
    public void addMorph(Morphable m, int state) {
        lexicon[state].addMorph(m, constIns);
    }

    /**
     *
     * @param m
     * @param state
     */
    public void removeMorph(Morphable m, int state) {
        lexicon[state].removeMorph(m, constIns);
    }

    /**
     * Returns the number of morphs in in this state.
     *
     * @param state
     *
     * @return double
     */
    public double getClassSize(int state) {
        return lexicon[state].classSize();
    }

    /**
     * Returns the sum of morph frequencies in this state.
     *
     * @param state
     *
     * @return double
     */
    public double getClassFrequency(int state) {
        return lexicon[state].classFrequency();
    }

    /**
     *
     * @param state
     *
     * @return List<Morphable>
     */
    public List<Morphable> getMorphList(int state) {
        // returns the morphs of the state, sorted by id
        return lexicon[state].getMorphList();
    }

    public Morphable getMorph(int state, int morphId) {
        return lexicon[state].getMorph(morphId);
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output is one header line per state, followed by that state's morphs, each tab-indented
        // on its own line.
        for (int i = 0; i < lexicon.length; i++) {
            sb.append("Class ");
            sb.append(i);
            sb.append(": ");
            sb.append(lexicon[i].toString());
            sb.append("\n");
            for (Morphable morph : lexicon[i].getMorphList()) {
                sb.append("\t").append(morph).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Adds a LexiconObejct
     *
     * @param lex
     */
    public void addLexiconObject(Lexicon lex) {
        // Walks lex's n + 2 states, so this lexicon must have at least as many states. Morphs are
        // handed over state by state, keeping their class index.
        for (int i = 0; i < lex.n + 2; i++) {
            List<Morphable> morphs = lex.getMorphList(i);
            for (Morphable m : morphs) {
                addMorph(m, i);
            }
        }
    }

    public Constants getConstInst() {
        return constIns;
    }
}
