/*
 * Re-segments words with a Viterbi search over every way of splitting a word into contiguous
 * morphs and assigning each morph a class. Costs come from the CostFunction, which reads the same
 * Lexicon and Transitions this object updates. search removes each word's current analysis from
 * both models, finds the cheapest path, and adds the new analysis back. Transition costs use row 0
 * for the start, row s+1 for class s, and column n for the end.
 */
package amorphous.algorithm;

import amorphous.Constants;
import amorphous.cost.CostFunction;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.List;
import java.util.Set;

@Deprecated
public class Greedy implements SearchAlgorithm {

    public Lexicon lexicon;
    public Transitions transitions;
    private Constants constInstance;
    /**
     * Source of all transition and emission costs; setTransitionObject and setLexiconObject
     * re-point it so it reads the same models this object updates.
     */
    CostFunction costFunction;

    private Greedy(Lexicon lexicon, Transitions transitions, CostFunction costFunction, Constants consts) {
        this.lexicon = lexicon;
        this.transitions = transitions;
        this.constInstance = consts;
        // Checked before anything is stored, because every search step calls the cost function.
        if (costFunction == null) {
            throw new NullPointerException("Cost function cannot be null");
        }
        this.costFunction = costFunction;
    }

    /**
     * Runs Viterbi on words start..end inclusive with no removal before and no registration after,
     * so lexicon and transition counts stay as they were.
     */
    @Override
    public void searchWithoutDeregistring(int start, int end) throws Exception {
        searchInternal(start, end, false, false);
    }

    /**
     * Removes each word's analysis, re-segments it, and registers the result, keeping counts
     * balanced word by word.
     */
    @Override
    public void search(int startIndex, int endIndex) throws Exception {
        searchInternal(startIndex, endIndex, true, false);
    }

    /**
     * One flag drives both removal and registration, so a word taken out with count -1 is always
     * put back with count +1. initReseg is passed as false from both callers here.
     */
    private void searchInternal(int startIndex, int endIndex, boolean deregister, boolean initReseg) throws Exception {
        for (int counter = startIndex; counter <= endIndex; counter++) {
            Word w = constInstance.wordList[counter];
            if (deregister) {
                // Removal happens before scoring, so the lexicon the cost function reads no longer
                // counts this word's own current analysis.
                lexicon.removeSegmentation(w.getSegmentation(), w.getClassification(), -1, w.getId(), 
                        false, null);
                transitions.updateSegmentation(w.getClassification(), -1);
            }
            this.getViterbiPath(w, deregister, initReseg);
        }
    }

    /**
     * Implements viterbi algorithm
     *
     * @param w word
     * @param registerBack register the segmentation obtainedin the lexicon.
     */
    public void getViterbiPath(Word w, boolean registerBack, boolean initReseg) {
        // n is the number of classes and k the word length in bytes; morphs holds the word's
        // k(k+1)/2 substrings, ordered by start position and then by length.
        int n = constInstance.numberOfClasses;
        int k = w.getWord().length;
        int[] morphs = w.getMorphList();
        int[] suffixIndex = new int[k];
        double[][] trans = this.costFunction.getTransitionCosts(initReseg);
        // Every emission cost is computed once per morph and class, so the nested loops below only
        // look values up.
        double emissions[][] = new double[morphs.length][n];
        int f = 0;
        for (int m : morphs) {
            for (int i = 0; i < n; i++) {
                emissions[f][i] = this.costFunction.getEmissionCost(i, m);
            }
            f++;
        }
        // Cell [state][col] holds the cheapest path whose last morph ends at byte col with class
        // state. Column 0 is only the start cell and is never read.
        ViterbiCell[][] viterbi = new ViterbiCell[n][k + 1];
        viterbi[0][0] = new ViterbiCell(0, 0);
        // Example for k = 3: suffixIndex = [0, 3, 5], the offsets in morphs of the substrings
        // starting at bytes 0, 1 and 2.
        computeSuffixIndex(k, suffixIndex);
        for (int col = 1; col <= k; col++) {
            for (int state = 0; state < n; state++) {
                viterbi[state][col] = new ViterbiCell(state, (col));
                //initialisation, for morph count = 1;
                double bestCost = Double.POSITIVE_INFINITY;
                // The first candidate is the single morph covering bytes [0, col), entered
                // directly from the start row of trans.
                int morphIndex = (suffixIndex[0] + col - 0) - 1;
                double newCost = trans[0][state] + emissions[morphIndex][state];
                if (newCost < bestCost) {
                    bestCost = newCost;
                    viterbi[state][col].segments.add(morphs[morphIndex]);
                    viterbi[state][col].classes.add(state);
                    viterbi[state][col].cost = bestCost;
                }
                //recursion
                int indexToBegin = 1;
                int stateToBegin = 0;
                // Predecessor classes are limited to [0, stateToEnd), a bound worked out from the
                // current state.
                int stateToEnd = getStateToEnd(n, state, this.constInstance);
                // For recursion, a morph can start no more than maxLengthOfMorph bytes before col.
                // For example, with max 4 and col 7, fromCol starts at 3.
                if (col > constInstance.maxLengthOfMorph) {
                    indexToBegin = col - constInstance.maxLengthOfMorph;
                }
                for (int fromCol = indexToBegin; fromCol < col; fromCol++) {
                    // Selects the substring [fromCol, col). For k = 3, fromCol = 1 and col = 3: 3
                    // + 2 - 1 = 4, the fifth entry, which covers bytes 1..2.
                    morphIndex = (suffixIndex[fromCol] + col - fromCol) - 1;
                    for (int fromState = stateToBegin; fromState < stateToEnd; fromState++) {
                        // Path cost = best cost to the predecessor cell + transition from its
                        // class (row fromState + 1) + emission of the new morph in this class.
                        newCost = viterbi[fromState][fromCol].cost
                                + trans[fromState + 1][state]
                                + emissions[morphIndex][state];
                        // The comparison is strict, so on a tie the earlier candidate stays: the
                        // single morph, then the smallest fromCol, then the smallest fromState.
                        if (newCost < bestCost) {
                            bestCost = newCost;
                            updatePathToThisCell(viterbi,
                                    state, col, fromState, fromCol, morphs, morphIndex, bestCost);
                        }
                    }
                }
            }
        }

        List<Integer> bestSegmentation = null;
        List<Integer> bestClassification = null;
        double bestCost = Double.POSITIVE_INFINITY;
        //final term
        for (int fromState = 0; fromState < n; fromState++) {
            // Adds each class's transition into the end column n before picking the cheapest
            // full-word path.
            double newCost = viterbi[fromState][k].cost + trans[fromState + 1][n];
            if (newCost < bestCost) {
                bestCost = newCost;
                // The winning cell's own lists are handed to the word; the table is dropped after
                // this call.
                bestSegmentation = viterbi[fromState][k].segments;
                bestClassification = viterbi[fromState][k].classes;
            }
        }
        w.setSegmentation(bestSegmentation);
        w.setClassification(bestClassification);
        // With directional classification, the chosen class sequence must pass
        // AmorphousMath.isDirectional; this is checked only when assertions are enabled.
        assert constInstance.getDirectionality() != Constants.Directionality.DIRECTIONAL ||
                AmorphousMath.isDirectional(bestClassification);
        if (registerBack) {
            // Registers the new analysis with count +1, matching the -1 removal made in
            // searchInternal.
            this.lexicon.addSegmentation(bestSegmentation, bestClassification, 1, w.getId(), 
                    0, false, null, constInstance);
            transitions.updateSegmentation(bestClassification, 1);
        }
    }

    private void updatePathToThisCell(ViterbiCell[][] viterbi,
            int state, int col, int fromState, int fromCol, int[] morphs, int morphIndex, double bestCost) {
        // The cell gets a full copy of the predecessor's path plus one morph and class. Because it
        // is a copy, later changes to the predecessor cannot reach it.
        viterbi[state][col].segments.clear();
        viterbi[state][col].segments.addAll(viterbi[fromState][fromCol].segments);
        viterbi[state][col].segments.add(morphs[morphIndex]);
        viterbi[state][col].classes.clear();
        viterbi[state][col].classes.addAll(viterbi[fromState][fromCol].classes);
        viterbi[state][col].classes.add(state);
        viterbi[state][col].cost = bestCost;
        // Records the predecessor's class and column as well as the copied lists.
        viterbi[state][col].parentX = fromState;
        viterbi[state][col].parentY = fromCol;
    }

    /**
     * suffixIndex[i] is the number of substrings that start before byte i, that is the sum of (k -
     * t) for t < i.
     */
    private void computeSuffixIndex(int k, int[] suffixIndex) {
        int cumsum = 0;
        for (int i = 0; i < k; i++) {
            suffixIndex[i] = cumsum;
            cumsum += k - i;
        }
    }

    @Override
    public Transitions getTransitions() {
        return this.transitions;
    }

    @Override
    public Lexicon getLexicon() {
        return this.lexicon;
    }

    @Override
    public void deregisterAllWords(Word[] words, boolean useCompensate) throws Exception {
        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }
        for (Word w : words) {
            this.lexicon.removeSegmentation(w.getSegmentation(), w.getClassification(), -1, w.getId(), 
                    false, null);
            this.transitions.updateSegmentation(w.getClassification(), -1);
        }
    }

    @Override
    public void registerAllWords(Word[] words, boolean useCompensate, Set<Integer> ignoreList) throws Exception {
        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }
        for (Word w : words) {
            // A null ignoreList skips nothing; otherwise words whose id is in it are not
            // registered.
            if (ignoreList != null && ignoreList.contains(w.getId())) {
                continue;
            }
            List<Integer> bestSegmentation = w.getSegmentation();
            List<Integer> bestClassification = w.getClassification();
            this.lexicon.addSegmentation(bestSegmentation, bestClassification, 1, w.getId(), 
                    0, false, null, constInstance);
            this.transitions.updateSegmentation(bestClassification, 1);
        }
    }

    /**
     * Delegates to SimulatedAnnealing with its two extra flags fixed to true and false.
     * GreedyLimitedMorphLength also uses this.
     */
    protected static int getStateToEnd(int numStates, int currentState, Constants constants) {
        return SimulatedAnnealing.getStateToEnd(numStates, currentState, constants, true, false);
    }

    @Override
    public void setTransitionObject(Transitions newTransitions) {
        this.transitions = newTransitions;
        // The cost function is re-pointed as well, so costs are read from the same Transitions
        // object that is updated.
        this.costFunction.setTransitions(newTransitions);
    }

    @Override
    public void setLexiconObject(Lexicon newLexicon) {
        this.lexicon = newLexicon;
        this.costFunction.setLexicon(newLexicon);
    }

    @Override
    public void resegmentWord(Word newWord, boolean deregisterBefore, boolean initReseg) {
        // Ignores deregisterBefore and never registers, so only the word's segmentation and
        // classification change.
        this.getViterbiPath(newWord, false, initReseg);
    }

    @Override
    public CostFunction getCostFunction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setGreedy(boolean greedy) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void searchForWordsById(List<Integer> listOfWordsToDeregister, boolean deregisterBefore) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void registerAllWordsById(Word[] words, boolean useCompensate, List<Integer> listOfWordsToDeregister) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
