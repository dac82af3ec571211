/*
 * Re-segments each word by a randomized N-best Viterbi search and registers the result. search
 * first removes the word's current segmentations from the lexicon and transitions, then
 * getViterbiPath fills a table of class rows by letter columns. For each cell, the cost of jumping
 * into it is written onto each predecessor Path as jumpCost and jumpMorph. A random threshold at
 * or above the nth best cost then admits candidates, and up to npaths of them are drawn to become
 * the cell's paths. The last column adds the word-end transition, and updateBestPaths turns the
 * drawn complete paths into normalized probabilities that are stored on the Word and registered
 * back.
 */
package amorphous.algorithm;

import amorphous.Constants;
import amorphous.MyRandom;
import amorphous.cost.CostFunction;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NPathsSimAnn implements SearchAlgorithm {

    public Lexicon lexicon;
    public Transitions transitions;
    /**
     * Number of segmentations kept per word and looped over when deregistering, registering and
     * normalizing; the per-cell and final draws use constants.npaths instead.
     */
    private int npaths;
    private Constants constants;
    private CostFunction costFunction;
    /**
     * When true, draws take the cheapest candidates and the temperature counts as 0, so the search
     * is deterministic.
     */
    private boolean greedy = false;

    public NPathsSimAnn(Lexicon lexicon, Transitions transitions,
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

    @Override
    public void searchWithoutDeregistring(int startIndex, int endIndex) {
        throw new UnsupportedOperationException("Not implemented yet!");
    }

    /*
     * This function does the whole search process including deregistering and
     * registering the paths
     */
    @Override
    public void search(int startIndex, int endIndex) throws Exception {

        // endIndex is inclusive, and words are taken from constants.wordList by position.
        for (int counter = startIndex; counter <= endIndex; counter++) {
            Word w = constants.wordList[counter];

            // Updating lexicon to not take this word into account
            for (int i = 0; i < npaths; i++) {
                // Slots with no segmentation yet, such as before the first registration, are
                // skipped.
                if (w.getSegmentation(i) != null) {
                    lexicon.removeSegmentation(w.getSegmentation(i),
                            w.getClassification(i), -w.getSegmentationProb(i), w.getId(), false, null);
                    transitions.updateSegmentation(w.getClassification(i), -w.getSegmentationProb(i));
                }
            }

            // getViterbiPath registers the newly drawn paths itself, so the word ends up counted
            // once again.
            getViterbiPath(w, false);
        }
    }

    /**
     * initReseg is passed on only to getTransitionCosts; all new paths are registered at the end.
     */
    public void getViterbiPath(Word w, boolean initReseg) {

        final int n = constants.numberOfClasses;

        int k = w.getWord().length;

        final int[] morphs = w.getMorphList();

        // Running row index into emissions, kept in step with the order of morphs.
        int f = 0;

        // offset in the morph list of the morphs starting at each letter
        int[] suffixIndex = new int[k];

        // computing the transition costs
        final double[][] trans = costFunction.getTransitionCosts(initReseg);

        // Viterbi row i is class i + 1.
        double[][] emissions = new double[morphs.length][n];

        for (int m : morphs) {
            for (int i = 0; i < n; i++) {
                emissions[f][i] = costFunction.getEmissionCost(i + 1, m);
            }
            f++;
        }

        ViterbiNCell[][] viterbi = new ViterbiNCell[n][k + 1]; //one extra column for boundaries
        /* initialization */
        viterbi[0][0] = new ViterbiNCell(constants);

        // For k = 3 this gives [0, 3, 5]; the morph from letter 1 up to column 3 is at 3 + 3 - 1 -
        // 1 = 4.
        computeSuffixIndex(k, suffixIndex);

        MyRandom random = constants.random();
        // Reused for every cell and cleared after each one, so candidates never leak between
        // cells.
        List<Path> validCells = new ArrayList<Path>(n * k + 1);
        // Holds the lowest candidate costs for the current cell; as a set, equal costs count once.
        TreeSet<Double> probSet = new TreeSet<Double>();

        for (int col = 1; col <= k; col++) {
            for (int row = 0; row < n; row++) {

                viterbi[row][col] = new ViterbiNCell(constants);

                // The prefix ending at col taken as one morph, opening the word directly in class
                // row + 1.
                int morphIndex = suffixIndex[0] + col - 0 - 1;
                double pathCost = trans[0][row + 1] + emissions[morphIndex][row];

                //to hold the n lowest path costs
                probSet.clear();
                probSet.add(pathCost);
                double nthBestCost = pathCost;

                // The start path is the parent for opening the word; its jump values are
                // overwritten for every cell.
                Path pathParent = viterbi[0][0].getPath(0);
                int pathMorph = morphs[morphIndex];

                pathParent.setJumpCost(pathCost);
                pathParent.setJumpMorph(pathMorph);

                // Limits which predecessor rows may transition into this row.
                final int stateToEnd = getStateToEnd(n, row);

                for (int letter = 1; letter < col; letter++) {
                    // The morph covering letters letter up to col - 1.
                    morphIndex = suffixIndex[letter] + col - letter - 1;
                    pathMorph = morphs[morphIndex];

                    for (int state = 0; state < stateToEnd; state++) {
                        final double transem = trans[state + 1][row + 1] + emissions[morphIndex][row];
                        for (int path = 0; path < npaths; path++) {
                            Path possible = viterbi[state][letter].getPath(path);
                            // Slots with infinite cost hold no path and are not scored.
                            if (!Double.isInfinite(possible.getCost())) {
                                pathCost = possible.getCost() + transem;

                                pathParent = possible;

                                // Until npaths costs are held each candidate enters; afterwards
                                // only a cheaper one replaces the largest. With npaths = 2 and {5,
                                // 7}, a cost of 6 gives {5, 6} and nthBestCost 6.
                                if (probSet.size() < constants.npaths) {
                                    probSet.add(pathCost);
                                    nthBestCost = probSet.last();
                                } else if (pathCost < probSet.last()) {
                                    //this path has lower cost than the nth best cost so far
                                    probSet.add(pathCost);
                                    probSet.pollLast();
                                    nthBestCost = probSet.last();
                                }

                                // Jump values sit on the predecessor itself, so a Path shared by
                                // several cells only holds the values for the cell being scored
                                // now.
                                pathParent.setJumpCost(pathCost);
                                pathParent.setJumpMorph(pathMorph);
                            }
                        }
                    }
                }

                // col and stateToEnd are passed as the column and row limits, so the scan covers
                // exactly the paths just scored.
                ComputeDifferenceAndAddValidCells(random, nthBestCost, col, stateToEnd, viterbi, validCells);

                // Must run before the next cell is scored, because that scoring overwrites the
                // jump values read here.
                updatePathToThisCell(viterbi, row, col, validCells, random);

                validCells.clear();
            }
        }

        //find npaths in the last column
        probSet.clear();
        // Stays infinite only if no cost is added to probSet.
        double nthBestCost = Double.POSITIVE_INFINITY;
        for (int row = 0; row < n; row++) {
            for (int path = 0; path < npaths; path++) {
                // Here jumpCost is the full path cost including the end transition, while cost
                // keeps the value without it.
                Path pathParent = viterbi[row][k].getPath(path);
                // Adds the end transition, read from state n + 1 of trans.
                double pathCost = pathParent.getCost() + trans[row + 1][n + 1];
                pathParent.setJumpCost(pathCost);

                if (probSet.size() < constants.npaths) {
                    probSet.add(pathCost);
                    nthBestCost = probSet.last();
                } else if (pathCost < probSet.last()) {
                    //this path has lower cost than the nth best cost so far
                    probSet.add(pathCost);
                    probSet.pollLast();
                    nthBestCost = probSet.last();
                }

            }
        }

        // Final candidates come only from column k, the end of the word.
        ComputeDifferenceAndAddValidCellsLastColumn(random, nthBestCost, k, n, viterbi, validCells);

        // validCells is emptied by the draws and cleared afterwards for the next word.
        updateBestPaths(validCells, w, random);

        validCells.clear();

    }

    private void ComputeDifferenceAndAddValidCells(MyRandom random, double nthBestCost, int k, int n, ViterbiNCell[][] viterbi, List<Path> validCells) {

        // u lies in (0, 1], so -log2(u) is at least 0 and the threshold never drops below
        // nthBestCost.
        double r = random.nextDouble();
        if (r == 0.0) {
            //assign a small positive value if r=0
            r += 1e-10;
        }

        // r = nthBestCost - log2(u) * T; u = 0.5, T = 2, nthBestCost = 10 give r = 12. Paths
        // whose jumpCost is at most r become candidates, so the n best always do; in the greedy
        // phase T counts as 0.
        r = nthBestCost - AmorphousMath.log2(r) * (greedy ? 0 : constants.getTemperature());

        // Opening the word with a single morph is a candidate like any other.
        if (viterbi[0][0].getPath(0).getJumpCost() <= r) {
            validCells.add(viterbi[0][0].getPath(0));
        }

        /* fill */
        for (int colIndex = 1; colIndex < k; colIndex++) {

            // Only rows below stateToEnd and columns before the current one were scored for this
            // cell.
            for (int rowIndex = 0; rowIndex < n; rowIndex++) {

                for (int pathIndex = 0; pathIndex < constants.npaths; pathIndex++) {
                    if (viterbi[rowIndex][colIndex].getPath(pathIndex).getJumpCost() <= r) {
                        validCells.add(viterbi[rowIndex][colIndex].getPath(pathIndex));
                    }
                }
            }
        }
    }

    /**
     * Unlike the per-cell scan, only column k is read, all n rows are included and the start path
     * is not.
     */
    private void ComputeDifferenceAndAddValidCellsLastColumn(MyRandom random, double nthBestCost, int k, int n, ViterbiNCell[][] viterbi, List<Path> validCells) {
        double r = random.nextDouble();
        if (r == 0.0) {
            //assign a small positive value if r=0
            r += 1e-10;
        }

        r = nthBestCost - AmorphousMath.log2(r) * (greedy ? 0 : constants.getTemperature());
        // validCells is already empty here
        for (int i = 0; i < n; i++) {
            for (int pathIndex = 0; pathIndex < constants.npaths; pathIndex++) {
                if (viterbi[i][k].getPath(pathIndex).getJumpCost() <= r) {
                    validCells.add(viterbi[i][k].getPath(pathIndex));
                }
            }
        }
    }

    private void updatePathToThisCell(ViterbiNCell[][] viterbi, int state, int col, List<Path> validCells, MyRandom random) {
        // Draws up to constants.npaths candidates without replacement. With fewer candidates the
        // cell gets fewer paths, and each new path's cost is the candidate's jump cost. In the
        // greedy phase ties with the nth best cost can let in more candidates, so the cheapest
        // are taken instead.
        if (greedy) {
            Collections.sort(validCells);
        }
        for (int pathIndex = 0; pathIndex < constants.npaths; pathIndex++) {
            if (validCells.size() > 0) { //pick a random remaining valid cell
                final int selected = greedy ? 0 : random.nextInt(validCells.size());
                final Path selectedCell = validCells.get(selected);
                validCells.remove(selected);

                // The candidate becomes the parent; the new path takes the morph it jumped with,
                // class state + 1, and the jump cost as its cost.
                viterbi[state][col].addPath(selectedCell.getJumpMorph(), state + 1, selectedCell.getJumpCost(), selectedCell);
            }
        }
    }

    /**
     * Draws constants.npaths complete paths without replacement, then sorts them so index 0 has
     * the lowest jump cost.
     */
    private void updateBestPaths(List<Path> validCells, Word w, MyRandom random) {
        ArrayList<Path> finalPaths = new ArrayList<Path>();
        if (greedy) {
            Collections.sort(validCells);
        }
        for (int pathIndex = 0; pathIndex < constants.npaths; pathIndex++) {
            final int selected = greedy ? 0 : random.nextInt(validCells.size());
            finalPaths.add(validCells.get(selected));
            validCells.remove(selected);
        }
        // Orders by jumpCost through Path.compareTo.
        Collections.sort(finalPaths);

        //Normalize the probabilities
        double normalizer = sumOfPathProbs(finalPaths);

        for (int i = 0; i < npaths; i++) {

            Path p = finalPaths.get(i);

            // With final costs 1 and 2 the sum is 0.75 and the normalizer is about -0.415, giving
            // 0.667 and 0.333, which add up to 1.
            double segProb = Math.pow(2, -p.getJumpCost() - normalizer);

            List<Integer> currentSeg = new ArrayList<Integer>();
            List<Integer> currentClass = new ArrayList<Integer>();

            boolean notReady = true;

            //Reverse the best path
            Path currentPath = p;
            // Walks back from the end path, prepending each morph and class; the start path, whose
            // parent is null, is not included.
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
            // Checked only when assertions are enabled.
            assert !constants.isDirectionall() || AmorphousMath.isDirectional(currentClass);
            w.setClassification(currentClass, segProb, i);

            // Probabilities that have underflowed to 0 or to the smallest positive double are not
            // registered.
            if (segProb > Double.MIN_VALUE) {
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
        for (int i = 0; i < k; i++) {
            suffixIndex[i] = cumsum;
            cumsum += k - i;
        }
    }

    /**
     * Returns log2 of the sum of 2^-jumpCost over the first npaths paths, used to scale them into
     * probabilities.
     */
    private double sumOfPathProbs(ArrayList<Path> finalPaths) {
        double sum = 0.0;
        for (int i = 0; i < npaths; i++) {
            sum += Math.pow(2, -finalPaths.get(i).getJumpCost());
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
        // Only the plain form of deregistration is supported.
        if (useCompensate) {
            throw new RuntimeException("Compensate option is not compatible with the algorithm type you selected.");
        }

        for (Word w : words) {

            for (int i = 0; i < npaths; i++) {
                // Removal passes the negated stored probability, undoing what registration added.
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
            // A null ignoreList skips no word.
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

    /**
     * Prints each cell's row and column on its own line, followed by the cell or "Null" without a
     * line break.
     */
    private static void printViterbi(ViterbiNCell[][] viterbi) {
        int i = 0, j = 0;
        for (ViterbiNCell[] row : viterbi) {
            j = 0;
            for (ViterbiNCell cell : row) {
                System.out.println(i + ", " + j + ": ");
                ++j;
                if (cell == null) {
                    System.out.print("Null");
                } else {
                    System.out.print(cell);
                }
            }
            ++i;
        }
    }

    @Override
    public void setTransitionObject(Transitions transitions) {
        // The cost function gets the same object, so costs come from the transitions that are
        // updated.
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
        // Affects the thresholds and draws from the next search on.
        this.greedy = greedy;
    }

    @Override
    public void searchForWordsById(List<Integer> listOfWordsToDeregister, boolean deregisterBefore) throws Exception {
        // Duplicate ids collapse, and words are visited in wordList order; the new paths are
        // registered.
        HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWordsToDeregister);
        // Both the deregistration and the registration in getViterbiPath change the shared lexicon
        // and transitions before the next listed word is searched.
        for (Word w : constants.wordList) {
            if (wordsSet.contains(w.getId())) {
                if (deregisterBefore) {
                    deregisterAllWords(new Word[]{w}, false);
                }
                getViterbiPath(w, false);
            }
        }
    }

    @Override
    public void registerAllWordsById(Word[] words, boolean useCompensate, List<Integer> listOfWordsToDeregister) {
        // Each matching word is registered alone, with no ignore list.
        HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWordsToDeregister);
        for (Word w : words) {
            if (wordsSet.contains(w.getId())) {
                registerAllWords(new Word[]{w}, useCompensate, null);
            }
        }
    }
}
