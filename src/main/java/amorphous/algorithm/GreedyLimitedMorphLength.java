/*
 * Finds the cheapest segmentation and class sequence for each word with the same Viterbi scheme as
 * Greedy, over all substrings of the word. Unlike Greedy, each Viterbi pass always registers its
 * result, so search is the one complete cycle: remove the old analysis, recompute, add the new
 * one. Many interface methods throw UnsupportedOperationException.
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
public class GreedyLimitedMorphLength implements SearchAlgorithm {

    private Constants constInstance;
    public Lexicon lexicon;
    public Transitions transitions;
    /**
     * Gives the transition and emission costs; this class offers no way to replace it or its
     * models after construction.
     */
    private CostFunction costFunction;

    public GreedyLimitedMorphLength(Lexicon lexicon, Transitions transitions, CostFunction costFunction, Constants consts) {
        this.lexicon = lexicon;
        this.transitions = transitions;
        this.constInstance = consts;
        // Checked at construction because every Viterbi pass relies on it.
        if (costFunction == null) {
            throw new NullPointerException("Cost function cannot be null");
        }
        this.costFunction = costFunction;
    }

    @Override
    public void search(int startIndex, int endIndex) throws Exception {
        // endIndex is inclusive. Each word is removed from both models before its pass, and
        // getViterbiPath adds it back, so counts stay balanced.
        for (int counter = startIndex; counter <= endIndex; counter++) {
            Word w = constInstance.wordList[counter];
            this.lexicon.removeSegmentation(w.getSegmentation(), w.getClassification(), -1, w.getId(), 
                    false, null);
            this.transitions.updateSegmentation(w.getClassification(), -1);
            // The argument is initReseg, passed as false here; it is not a registration flag.
            this.getViterbiPath(w, false);
        }
    }

    /**
     * Implements viterbi algorithm
     *
     * @param w word
     */
    public void getViterbiPath(Word w, boolean initReseg) {
        // n classes, a word of k bytes, and k(k+1)/2 candidate morphs taken from the word's morph
        // list.
        int n = constInstance.numberOfClasses;
        int k = w.getWord().length;
        int[] morphs = w.getMorphList();
        int[] suffixIndex = new int[k];
        // Row 0 of trans is the start, row s+1 is class s, and column n is the transition to the
        // end.
        double[][] trans = this.costFunction.getTransitionCosts(initReseg);
        // Emissions are precomputed for every morph and class, so the dynamic programming does
        // only lookups.
        double emissions[][] = new double[morphs.length][n];
        int f = 0;
        for (int m : morphs) {
            for (int i = 0; i < n; i++) {
                emissions[f][i] = this.costFunction.getEmissionCost(i, m);
            }
            f++;
        }
        // viterbi[state][col] is the best path covering bytes [0, col) whose last morph has class
        // state.
        ViterbiCell[][] viterbi = new ViterbiCell[n][k + 1];
        viterbi[0][0] = new ViterbiCell(0, 0);
        computeSuffixIndex(k, suffixIndex);
        for (int col = 1; col <= k; col++) {
            for (int state = 0; state < n; state++) {
                viterbi[state][col] = new ViterbiCell(state, (col));
                //initialisation, for morph count = 1;
                double bestCost = Double.POSITIVE_INFINITY;
                // The single-morph case: bytes [0, col) as one morph, taken straight from the
                // start.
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
                // Predecessor classes are limited to [0, stateToEnd), computed through
                // Greedy.getStateToEnd.
                int stateToEnd = getStateToEnd(n, state);
                // fromCol always starts at 1, so every earlier boundary is tried whatever the
                // morph length.
                for (int fromCol = indexToBegin; fromCol < col; fromCol++) {
                    // Offset of substring [fromCol, col). For k = 4 (suffixIndex [0, 4, 7, 9]),
                    // fromCol = 2 and col = 4 give 7 + 2 - 1 = 8, the bytes 2..3.
                    morphIndex = (suffixIndex[fromCol] + col - fromCol) - 1;
                    for (int fromState = 0; fromState < stateToEnd; fromState++) {
                        newCost = viterbi[fromState][fromCol].cost
                                + trans[fromState + 1][state]
                                + emissions[morphIndex][state];
                        // A strict comparison keeps the first candidate among equal costs.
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
            // Closes every path with its transition to the end column n and keeps the cheapest
            // full-word path.
            double newCost = viterbi[fromState][k].cost + trans[fromState + 1][n];
            if (newCost < bestCost) {
                bestCost = newCost;
                bestSegmentation = viterbi[fromState][k].segments;
                bestClassification = viterbi[fromState][k].classes;
            }
        }
        // When directionality is on, the winning class sequence must be directional; this runs
        // only with assertions enabled.
        assert !constInstance.isDirectionall() || AmorphousMath.isDirectional(bestClassification);

        w.setSegmentation(bestSegmentation);
        w.setClassification(bestClassification);
        // The result is always registered here with count +1, matching the -1 removal in search.
        this.lexicon.addSegmentation(bestSegmentation, bestClassification, 1, w.getId(), 
                0, false, null, constInstance);
        transitions.updateSegmentation(bestClassification, 1);
    }

    private void updatePathToThisCell(ViterbiCell[][] viterbi,
            int state, int col, int fromState, int fromCol, int[] morphs, int morphIndex, double bestCost) {
        // Replaces the cell's path with a copy of the predecessor's path, then appends the new
        // morph and its class.
        viterbi[state][col].segments.clear();
        viterbi[state][col].segments.addAll(viterbi[fromState][fromCol].segments);
        viterbi[state][col].segments.add(morphs[morphIndex]);
        viterbi[state][col].classes.clear();
        viterbi[state][col].classes.addAll(viterbi[fromState][fromCol].classes);
        viterbi[state][col].classes.add(state);
        viterbi[state][col].cost = bestCost;
    }

    /**
     * Fills suffixIndex[i] with the number of substrings starting before byte i. For k = 3 this
     * gives [0, 3, 5].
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
    public void registerAllWords(Word[] words, boolean useCompensate, Set<Integer> ignoreList) {
        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }
        for (Word w : words) {
            // Words listed in ignoreList are left unregistered; a null list means all are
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

    protected int getStateToEnd(int numStates, int currentState) {
        return Greedy.getStateToEnd(numStates, currentState, constInstance);
    }

    @Override
    public void setTransitionObject(Transitions globalTransitions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLexiconObject(Lexicon globalLex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void searchWithoutDeregistring(int start, int end) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resegmentWord(Word newWord, boolean deregisterBefore, boolean initReseg) {
        throw new UnsupportedOperationException("Not supported yet.");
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
