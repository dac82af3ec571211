package amorphous.algorithm;

import amorphous.Constants;
import amorphous.cost.CostFunction;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the npaths lowest-cost segmentations of each word into morphs, each morph labelled with
 * one of the hidden classes, by keeping several paths per cell of a Viterbi table whose costs are
 * sums of transition and emission costs.
 */
public class NPaths implements SearchAlgorithm {

    public Lexicon lexicon;
    public Transitions transitions;
    private int npaths;
    private Constants constants;
    private CostFunction costFunction;

    public NPaths(Lexicon lexicon, Transitions transitions,
            int npaths, CostFunction costFunction, Constants constants) {
        this.npaths = npaths;
        this.lexicon = lexicon;
        this.transitions = transitions;
        this.constants = constants;

        if (costFunction == null) {
            throw new NullPointerException("Cost function cannot be null");
        }
        this.costFunction = costFunction;
    }

    /*
     * This function does the whole search process without affecting the
     * lexicon or the transitions.
     */
    @Override
    public void searchWithoutDeregistring(int startIndex, int endIndex) throws Exception {
        // With registering off, the word's stored segmentations are replaced, but the lexicon and
        // transitions keep the counts of the old ones and gain none for the new ones.
        searchInternal(startIndex, endIndex, false);
    }

    /*
     * This function does the whole search process including deregistering and
     * registering the paths
     */
    @Override
    public void search(int startIndex, int endIndex) throws Exception {
        searchInternal(startIndex, endIndex, true);
    }

    private void searchInternal(int startIndex, int endIndex, boolean deregister) throws Exception {

        // endIndex is inclusive.
        for (int counter = startIndex; counter <= endIndex; counter++) {

            Word w = constants.wordList[counter];

            // Updating lexicon to not take this word into account
            if (deregister) {
                // Each stored segmentation is removed with its negated probability, so the word's
                // own counts do not feed its new costs; slots never filled are null and skipped.
                for (int i = 0; i < npaths; i++) {
                    if (w.getSegmentation(i) != null) {
                        lexicon.removeSegmentation(w.getSegmentation(i),
                                w.getClassification(i), -w.getSegmentationProb(i), w.getId(), false, null);
                        transitions.updateSegmentation(w.getClassification(i), -w.getSegmentationProb(i));
                    }
                }
            }

            // The same flag decides whether the new paths are registered, so a search that removed
            // the old counts always adds new ones back.
            getViterbiPath(w, deregister, false);
        }
    }

    public void getViterbiPath(Word w, boolean registerBack, boolean initReseg) {

        final int n = constants.numberOfClasses;

        int k = w.getWord().length;

        final int[] morphs = w.getMorphList();

        int f = 0;

        // offset in the morph list of the morphs starting at each letter
        int[] suffixIndex = new int[k];

        // computing the transition costs
        final double[][] trans = costFunction.getTransitionCosts(initReseg);

        // Each row of emissions lines up with the same position in morphs and holds that morph's
        // cost in every class; Viterbi row i is class i + 1.
        double[][] emissions = new double[morphs.length][n];

        for (int m : morphs) {
            for (int i = 0; i < n; i++) {
                emissions[f][i] = costFunction.getEmissionCost(i + 1, m);
            }
            f++;
        }

        // Column c ends after letter c. In column 0 only the start cell [0][0] exists, so the
        // start transition is handled apart from the loop over earlier letters, which begins at 1.
        ViterbiNCell[][] viterbi = new ViterbiNCell[n][k + 1]; // one extra column for
        // boundaries
        // initialization
        viterbi[0][0] = new ViterbiNCell(constants);

        computeSuffixIndex(k, suffixIndex);

        int col = 0;
        int row = 0;

        for (col = 1; col <= k; col++) {
            for (row = 0; row < n; row++) {

                viterbi[row][col] = new ViterbiNCell(constants);

                int morphIndex = suffixIndex[0] + col - 0 - 1;
                // trans is indexed by state, so trans[0][row + 1] opens the word in class row + 1;
                // predecessor row s is read from state s + 1.
                double pathCost = trans[0][row + 1] + emissions[morphIndex][row];
                Path pathParent = viterbi[0][0].getPath(0);
                int pathMorph = morphs[morphIndex];
                int pathState = row + 1;

                viterbi[row][col].addPath(pathMorph, pathState, pathCost, pathParent);

                final int stateToEnd = getStateToEnd(n, row);

                for (int letter = 1; letter < col; letter++) {
                    // Morph covering letters letter..col-1. With k = 4, suffixIndex is {0, 4, 7,
                    // 9}, so letter 1 and col 3 give 4 + 3 - 1 - 1 = 5, the second morph starting
                    // at letter 1.
                    morphIndex = suffixIndex[letter] + col - letter - 1;
                    pathMorph = morphs[morphIndex];

                    // Only predecessor states below stateToEnd are extended.
                    for (int state = 0; state < stateToEnd; state++) {
                        final double transem = trans[state + 1][row + 1] + emissions[morphIndex][row];

                        for (int path = 0; path < npaths; path++) {
                            Path possible = viterbi[state][letter].getPath(path);
                            // Infinite cost marks an empty slot; extending it would only add more
                            // infinite candidates.
                            if (!Double.isInfinite(possible.getCost())) {
                                pathCost = possible.getCost() + transem;
                                pathParent = possible;
                                viterbi[row][col].addPath(pathMorph, pathState, pathCost, pathParent);
                            }

                        }
                    }
                }
            }

        }

        ArrayList<Path> finalPaths = findFinalPaths(n, viterbi, k, trans);

        updateBestPaths(finalPaths, w, registerBack);

    }

    private ArrayList<Path> findFinalPaths(int n, ViterbiNCell[][] viterbi, int k, double[][] trans) {
        // finding the best boundary paths
        ArrayList<Path> finalPaths = new ArrayList<Path>(npaths + 1);
        for (int i = 0; i < npaths; i++) {
            finalPaths.add(new Path(constants));
        }
        for (int row = 0; row < n; row++) {
            for (int path = 0; path < npaths; path++) {
                Path candidate = viterbi[row][k].getPath(path);
                // State n + 1 of trans is the word end, so this adds the cost of closing the word
                // after class row + 1.
                double pathCost = candidate.getCost() + trans[row + 1][n + 1];

                for (int i = 0; i < npaths; i++) {
                    // The candidate's own cost is overwritten, so the returned paths carry the end
                    // transition as well.
                    candidate.setCost(pathCost);

                    // Keeps the list sorted ascending and exactly npaths long; on a tie the newer
                    // candidate goes first, and infinite placeholders fill any slot no real path
                    // reaches.
                    if (pathCost <= finalPaths.get(i).getCost()) {
                        //this is the new best path => so insert it
                        finalPaths.add(i, candidate);
                        //discard the last path
                        finalPaths.remove(npaths);
                        break;
                    }

                }
            }
        }
        return finalPaths;
    }

    /**
     * Find the best npath paths and set the word accordingly
     */
    private void updateBestPaths(ArrayList<Path> finalPaths, Word w,
            boolean registerBack) {

        // The normalizer is log2 of the sum of 2^-cost over the kept paths.
        double normalizer = sumOfPathProbs(finalPaths);

        for (int i = 0; i < npaths; i++) {

            Path p = finalPaths.get(i);

            // Costs are in bits: cost 3 with normalizer -1 gives 2^-2 = 0.25.
            double segProb = Math.pow(2, -p.getCost() - normalizer);

            List<Integer> currentSeg = new ArrayList<Integer>();
            List<Integer> currentClass = new ArrayList<Integer>();

            boolean notReady = true;
            //Reverse the best path
            Path currentPath = p;
            // Walks parents back to the root, prepending, so morphs and classes come out in word
            // order; the root has no parent and contributes nothing.
            while (notReady == true) {
                if (currentPath.getParent() != null) {
                    currentSeg.add(0, currentPath.getMorph());
                    currentClass.add(0, currentPath.getState());
                    currentPath = currentPath.getParent();
                } else {
                    notReady = false;
                }
            }

            w.setSegmentation(currentSeg, segProb, i);
            w.setClassification(currentClass, segProb, i);
            assert !constants.isDirectionall() || AmorphousMath.isDirectional(currentClass);

            // Probabilities that underflow to zero or the smallest double are stored on the word
            // but not counted.
            if (registerBack && segProb > Double.MIN_VALUE) {
                lexicon.addSegmentation(currentSeg, currentClass, segProb, w.getId(), i, false, null, constants);
                transitions.updateSegmentation(currentClass, segProb);
            }
        }
    }

    /**
     * Computes the cumulative sum of k, k-1, k-2, etc. This is useful to find
     * out where the prefix that starts at the i-th letter will be stored. The
     * array has to be passed in for efficiency reasons.
     */
    private void computeSuffixIndex(final int k, final int[] suffixIndex) {
        int cumsum = 0;
        // For k = 3 this fills {0, 3, 5}.
        for (int i = 0; i < k; i++) {
            suffixIndex[i] = cumsum;
            cumsum += k - i;
        }
    }

    private double sumOfPathProbs(ArrayList<Path> finalPaths) {
        double sum = 0.0;
        for (int i = 0; i < npaths; i++) {
            sum += Math.pow(2, -finalPaths.get(i).getCost());
        }
        return AmorphousMath.log2(sum);
    }

    /**
     * @return the transitions
     */
    @Override
    public Transitions getTransitions() {
        return transitions;
    }

    /**
     * @return the lexicon
     */
    @Override
    public Lexicon getLexicon() {
        return lexicon;
    }

    private void shuffle() {
    }

    @Override
    public void deregisterAllWords(Word[] words, boolean useCompensate) throws Exception {
        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }

        for (Word w : words) {

            for (int i = 0; i < npaths; i++) {
                if (w.getSegmentation(i) != null) {
                    lexicon.removeSegmentation(w.getSegmentation(i), w.getClassification(i), -w.getSegmentationProb(i), w.getId(), false, null);
                    transitions.updateSegmentation(w.getClassification(i), -w.getSegmentationProb(i));
                }
            }
        }
    }

    /**
     * Register all the words in the given array with this current search
     * algorithm
     */
    @Override
    public void registerAllWords(Word[] words, boolean useCompensate, Set<Integer> ignoreList) {

        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }

        for (Word w : words) {
            // A null ignoreList registers every word.
            if (ignoreList == null || !ignoreList.contains(w.getId())) {
                for (int i = 0; i < npaths; i++) {
                    List<Integer> currentSeg = w.getSegmentation(i);
                    List<Integer> currentClass = w.getClassification(i);
                    double segProb = w.getSegmentationProb(i);
                    if (segProb > Double.MIN_VALUE) {
                        lexicon.addSegmentation(currentSeg, currentClass, segProb, w.getId(), i, false, null, constants);
                        transitions.updateSegmentation(currentClass, segProb);
                    }
                }
            }

        }

    }

    protected int getStateToEnd(int numStates, int currentState) {
        // The Viterbi table holds only the numStates class rows, without start or end.
        return Math.min(numStates, Greedy.getStateToEnd(numStates, currentState, constants));
    }

    @Override
    public void setTransitionObject(Transitions transitions) {
        this.transitions = transitions;
        costFunction.setTransitions(transitions);
    }

    @Override
    public void setLexiconObject(Lexicon lexicon) {
        this.lexicon = lexicon;
        costFunction.setLexicon(lexicon);
    }

    @Override
    public void resegmentWord(Word newWord, boolean deregisterBefore, boolean initReseg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CostFunction getCostFunction() {
        return costFunction;
    }

    @Override
    public void setGreedy(boolean greedy) {
        // NPaths does not anneal, so there is nothing to switch.
    }

    @Override
    public void searchForWordsById(List<Integer> listOfWordsToDeregister, boolean deregisterBefore) throws Exception {
        // Duplicate ids collapse, and words are visited in wordList order; the new paths are
        // registered.
        HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWordsToDeregister);
        for (Word w : constants.wordList) {
            if (wordsSet.contains(w.getId())) {
                if (deregisterBefore) {
                    deregisterAllWords(new Word[]{w}, false);
                }
                getViterbiPath(w, true, false);
            }
        }
    }

    @Override
    public void registerAllWordsById(Word[] words, boolean useCompensate, List<Integer> listOfWordsToDeregister) {
        HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWordsToDeregister);
        for (Word w : words) {
            if (wordsSet.contains(w.getId())) {
                registerAllWords(new Word[]{w}, useCompensate, null);
            }
        }
    }
}
