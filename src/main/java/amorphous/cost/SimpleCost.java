/*
 * Scores a class-based morph model in bits as the sum of a transition code length, a lexicon code
 * length and an emission code length, each built from AmorphousMath log-gamma terms and a prior
 * from Constants. States are numbered 0 for start, 1 to numberOfClasses for classes and
 * numberOfClasses+1 (END_STATE) for end. getCost and getRealCost compute totals from scratch,
 * while getIncrementalCost estimates the change from moving one morph between classes by updating
 * counts occurrence by occurrence. getTransitionCosts fills a shared per-instance table that
 * getCostOfWord reads, and setLexicon and setTransitions swap the data every method reads.
 */
package amorphous.cost;

import amorphous.Constants;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.State;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class SimpleCost implements CostFunction {

    protected Lexicon lexicon;
    protected Transitions transitions;
    protected final Constants constants;

    /**
     * Square table of numberOfClasses+2 states, overwritten by each getTransitionCosts call and
     * returned directly, so callers share it.
     */
    protected final double[][] transitionProbs;

    protected final int END_STATE;
    protected final int START_STATE = 0;

    public SimpleCost(Lexicon lex, Transitions trans, Constants constants) {
        this.lexicon = lex;
        transitions = trans;
        this.constants = constants;
        this.transitionProbs = new double[constants.numberOfClasses + 2][constants.numberOfClasses + 2];
        END_STATE = constants.numberOfClasses + 1;
    }

    /**
     * TRANSITIONS CODE LENGTH
     *
     * @return L(T)
     */
    public double getTransitionsCodeLength() {

        double transitionsLength = 0.;
        // From-states run from start through the last class; END_STATE has no outgoing
        // transitions.
        for (int cfrom = START_STATE; cfrom < this.END_STATE; cfrom++) {
            double freqsum = 0.;
            double sumOfPriors = 0.;

            int stateToStart = 1;
            int stateToEnd = this.END_STATE;

            // In directional mode without a fading window only forward targets count, e.g. with
            // numberOfClasses 5, state 2 reaches 3 to 6; with stems (n1, n2) = (2, 1), from-states
            // up to 2 stop at 3.
            if (constants.isDirectionall()) {

                if (!constants.isUseFadingWindow()) {
                    stateToStart = cfrom + 1;
                }

                if (constants.isUseStems()) {
                    int n1 = constants.getStemOptions()[0];
                    int n2 = constants.getStemOptions()[1];
                    if (cfrom <= n1) {
                        stateToEnd = n1 + n2;
                    }
                }
            }

            for (int cto = stateToStart; cto <= stateToEnd; cto++) {
                // Start straight to end would be an empty word, so it gets neither a count nor a
                // prior.
                if (cfrom == START_STATE && cto == this.END_STATE) {
                    continue;
                }
                double freq = transitions.getTransitionFrequency(cfrom, cto);
                freqsum += freq;
                sumOfPriors += constants.getPrior();
                // Each target adds a prior-smoothed term for its count; the terms after the loop
                // normalise by the row total.
                transitionsLength -= AmorphousMath.log2Gamma(freq + constants.getPrior());
                transitionsLength += AmorphousMath.log2Gamma(constants.getPrior());
            }

            transitionsLength += AmorphousMath.log2Gamma(freqsum + sumOfPriors);
            transitionsLength -= AmorphousMath.log2Gamma(sumOfPriors);
        }

        return transitionsLength;
    }

    /**
     * LEXICON AND EMISSIONS CODE LENGTHS, using the morph counters
     *
     * @return L(W|L) = L(L) + L(E)
     */
    public double[] getRealLexiconAndEmissionsCodeLength() {

        double classSize = 0., lexiconLength = 0., emissionsLength = 0.;
        System.out.println("Bits per symbol: " + constants.getNumBitsForOneSymbol());

        for (int c = 1; c < this.END_STATE; c++) {

            List<Morphable> morphs = lexicon.getMorphList(c);

            classSize = lexicon.getClassSize(c);
            int sumCounts = 0;

            // Empty classes contribute nothing, so no log-gamma term of zero is ever taken.
            if (classSize > 0) {
                for (Morphable m : morphs) {
                    // Lexicon bits depend only on spelling length, e.g. a 4-symbol morph at 5 bits
                    // per symbol costs 25 bits.
                    lexiconLength += constants.getNumBitsForOneSymbol() * (m.getLength() + 1); // bits for every character in m + 1 extra symbol
                    // Uses each morph's counter, while getLexiconAndEmissionsCodeLength uses
                    // getFrequency and the lexicon's class frequency.
                    emissionsLength -= AmorphousMath.log2Gamma(m.getCounter() + constants.getPrior());
                    emissionsLength += AmorphousMath.log2Gamma(constants.getPrior());
                    sumCounts += m.getCounter();
                }
                emissionsLength += AmorphousMath.log2Gamma(sumCounts + classSize * constants.getPrior());
                emissionsLength -= AmorphousMath.log2Gamma(classSize * constants.getPrior());
                // A term that depends only on the class size, subtracted once per non-empty class.
                emissionsLength -= AmorphousMath.log2Gamma(classSize + 1);
            }
        }
        return new double[]{lexiconLength, emissionsLength};
    }

    /**
     * LEXICON AND EMISSIONS CODE LENGTHS
     *
     * @return L(W|L) = L(L) + L(E)
     */
    public double[] getLexiconAndEmissionsCodeLength() {

        double classSize = 0., lexiconLength = 0., emissionsLength = 0.;
        System.out.println("Bits per symbol: " + constants.getNumBitsForOneSymbol());

        for (int c = 1; c < this.END_STATE; c++) {

            List<Morphable> morphs = lexicon.getMorphList(c);

            classSize = lexicon.getClassSize(c);

            if (classSize > 0) {
                for (Morphable m : morphs) {
                    lexiconLength += constants.getNumBitsForOneSymbol() * (m.getLength() + 1); // bits for every character in m + 1 extra symbol
                    emissionsLength -= AmorphousMath.log2Gamma(m.getFrequency() + constants.getPrior());
                    emissionsLength += AmorphousMath.log2Gamma(constants.getPrior());
                }
                // The class total comes from the lexicon rather than from summing the morphs in
                // this loop.
                emissionsLength += AmorphousMath.log2Gamma(lexicon.getClassFrequency(c) + classSize * constants.getPrior());
                emissionsLength -= AmorphousMath.log2Gamma(classSize * constants.getPrior());
                emissionsLength -= AmorphousMath.log2Gamma(classSize + 1);

            }

        }

        return new double[]{lexiconLength, emissionsLength};

    }

    /**
     *
     * @return codelength updated (= globalcost)
     */
    @Override
    public double getCost() {

        // calculate cost of lexicon entries, transitions, and corpus encoding
        double[] lexEmitCost = getLexiconAndEmissionsCodeLength();
        double lexiconLength = lexEmitCost[0], emissionsLength = lexEmitCost[1];
        double transitionsLength = getTransitionsCodeLength();

        return lexiconLength + emissionsLength + transitionsLength;
    }

    @Override
    public double getIncrementalCost(int oldClass, int newClass, Morphable m) {

        double lexcost = 0., transcost = 0., emitcost = 0.;
        // check whether there is a morph with the same surface form in the target class already
        Morphable morphInNewClass = lexicon.getMorph(newClass, m.getId());
        boolean duplicate = false;
        if (morphInNewClass != null) {
            duplicate = true;
        }

        lexcost = getIncrementalCostOfLexicon(oldClass, newClass, m, lexcost, duplicate);
        transcost = getIncrementalCostOfTransitions(oldClass, newClass, m, transcost);
        emitcost = getIncrementalCostOfEmissions(oldClass, newClass, m, morphInNewClass, emitcost, duplicate);

        return lexcost + transcost + emitcost;
    }

    /*  Here is assumed that moving of m only affects:
    the transitions of the word -pairs where m occurs
    the emissions costs of lexicon entries where m occurs */
    /**
     *
     * @return delta L(E)
     */
    private double getIncrementalCostOfEmissions(int oldClass, int newClass, Morphable m, Morphable morphInNewClass, double emitcost, boolean duplicate) {
        // calculate the contribution of emissions to the increase
        int delta = 0;
        // Merging removes m's separate frequency term and the target's, replacing them with one
        // term for the combined frequency.
        if (duplicate) {
            emitcost -= (-AmorphousMath.log2Gamma(m.getFrequency() + 1) + AmorphousMath.log2Gamma(m.getFrequency() + 1 + morphInNewClass.getFrequency()) - AmorphousMath.log2Gamma(morphInNewClass.getFrequency() + 1));
            if (lexicon.getClassSize(oldClass) != 1) { // if the class contains just the m before the moving then relating gamma would give log 1 = 0 and the left term not needed include
                emitcost += AmorphousMath.log2(lexicon.getClassSize(oldClass) - 1);
            }
        } else {
            if (lexicon.getClassSize(oldClass) != 1) { // if the class contains just the m before the moving then relating gamma would give log 1 = 0 and the left term not needed include
                emitcost -= -AmorphousMath.log2(lexicon.getClassSize(oldClass) - 1);
            }

            if (lexicon.getClassSize(newClass) != 0) { // if the class contains no one before the moving then relating gamma would give log 0 = 0 and the left term not needed include
                emitcost -= AmorphousMath.log2(lexicon.getClassSize(newClass));
            }
            // Only a non-merging move adds an entry to the new class, so its size term grows by
            // one.
            delta = 1;
        }
        // The old class's normaliser uses frequency plus size, which matches the full-cost terms
        // when the prior is 1.
        emitcost -= AmorphousMath.log2Gamma(lexicon.getClassFrequency(oldClass) + lexicon.getClassSize(oldClass));
        // A class emptied by the move keeps no term, as in the full cost where empty classes are
        // skipped.
        if (lexicon.getClassSize(oldClass) > 1) {
            emitcost += AmorphousMath.log2Gamma(lexicon.getClassFrequency(oldClass) - m.getFrequency() + lexicon.getClassSize(oldClass) - 1);
        }

        // An empty target had no term to remove; the added term covers m's frequency and the size
        // after the move.
        if (lexicon.getClassSize(newClass) > 0) {
            emitcost -= AmorphousMath.log2Gamma(lexicon.getClassFrequency(newClass) + lexicon.getClassSize(newClass));
        }
        emitcost += AmorphousMath.log2Gamma(lexicon.getClassFrequency(newClass) + m.getFrequency() + lexicon.getClassSize(newClass) + delta);

        return emitcost;
    }

    /**
     *
     * @return delta L(T)
     */
    private double getIncrementalCostOfTransitions(int oldClass, int newClass, Morphable m, double transcost) {
        // make working copy of transition matrices
        double[][] transitionFreqs = transitions.copyTransitions();
        // Both arrays are updated in the loop below so each later occurrence of m is scored
        // against counts that include the earlier moves.
        double[] marginFreqs = transitions.getclassFrequencies();

        // Determine the classes and positions of entries refering to the same transitions...
        TreeMap<Integer, List<Integer>> mutableClassifications = new TreeMap<>();
        Integer wordIndex = null;
        int posIndex = -1;
        // Each word containing m gets an editable classification, so a second occurrence in the
        // same word sees the first one's new class.
        for (int i = 0; i < m.getWordIndex().size(); i++) {
            wordIndex = m.getWordIndex().get(i);
            mutableClassifications.put(wordIndex, new ArrayList<>(constants.wordList[wordIndex].getClassification()));
        }

        /*  calculate the contribution of transitions to the increase */
        for (int i = 0; i < m.getWordIndex().size(); i++) {
            wordIndex = m.getWordIndex().get(i);
            posIndex = m.getPositionIndex().get(i);

            int s, t;

            // Rows are offset by one with row 0 the word start; columns are class ids with
            // numberOfClasses as the word end, e.g. classification [2,0,1] with m at position 1
            // gives s = 3 and t = 1.
            if (posIndex == 0) { // word-initial position
                s = 0;
            } else {
                s = mutableClassifications.get(wordIndex).get(posIndex - 1) + 1;
            }
            if (posIndex == constants.wordList[wordIndex].getClassification().size() - 1) { // word-final position
                t = constants.numberOfClasses;
            } else {
                t = mutableClassifications.get(wordIndex).get(posIndex + 1);
            }
            // Records the move before the next occurrence so its neighbour lookup uses the new
            // class.
            mutableClassifications.get(wordIndex).set(posIndex, newClass);
            //The old ones of the terms are first subtracted and then aded those (new ones)
            transcost -= (-Math.log(transitionFreqs[s][oldClass]) / Math.log(2) + Math.log(transitionFreqs[s][newClass] + 1) / Math.log(2)
                    - Math.log(transitionFreqs[oldClass + 1][t]) / Math.log(2) + Math.log(transitionFreqs[newClass + 1][t] + 1) / Math.log(2));

            // Math.log of a zero count gives infinity, so this prints the word, positions and
            // matrix for diagnosis and leaves the cost as it is.
            if (Double.isInfinite(transcost)) {
                System.out.println();
                System.out.println(i);
                System.out.println("wordIndex: " + wordIndex);
                System.out.println("Segmentation of this word: " + constants.wordList[wordIndex].getSegmentation().toString());
                System.out.println("Classification of this word: " + constants.wordList[wordIndex].getClassification().toString());
                System.out.println("morph's word index: " + m.getWordIndex().toString());
                System.out.println("morphs position index: " + m.getPositionIndex().toString());
                System.out.println(transitionFreqs[s][oldClass] + " " + (transitionFreqs[s][newClass] + 1) + " " + transitionFreqs[oldClass + 1][t] + " " + (transitionFreqs[newClass + 1][t] + 1));
                System.out.println("Morphs name and new class: " + m + " " + newClass);
                System.out.println("tr 1: " + transcost);
                System.out.println("s " + s + " t " + t + " oldClass " + oldClass + " newClass " + newClass);
                for (int j = 0; j < constants.numberOfClasses + 1; j++)
                {
                    System.out.println(Arrays.toString(transitionFreqs[j]));
                }
                System.out.println();
            }
            // Row totals change too: the old class's outgoing row loses one and the new class's
            // gains one.
            transcost -= Math.log(marginFreqs[oldClass + 1] + constants.numberOfClasses - 1) / Math.log(2);
            transcost += Math.log(marginFreqs[newClass + 1] + constants.numberOfClasses) / Math.log(2);
            /* updating the transition matrix with the consequences of moving the morph */
            transitionFreqs[s][oldClass] -= 1;
            transitionFreqs[s][newClass] += 1;
            transitionFreqs[oldClass + 1][t] -= 1;
            transitionFreqs[newClass + 1][t] += 1;

            marginFreqs[oldClass + 1] -= 1;
            marginFreqs[newClass + 1] += 1;
        }

        return transcost;
    }

    /**
     * When a morph jumps from one class to another lexicon cost changes this
     * is: delta L(L)
     */
    private double getIncrementalCostOfLexicon(int oldClass, int newClass, Morphable m, double lexcost, boolean duplicate) {
        // lexicon entry of m will be lost
        // related costs are:
        // 1. num bits to code this morph

        if (duplicate) {
            // A merged morph's entry disappears, so its spelling bits are saved as well as the old
            // class's size term.
            lexcost -= constants.getNumBitsForOneSymbol() * (m.getLength() + 1); // bits for every character in m + 1 extra symbol
            lexcost -= AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass)) - AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass) + 1);
        } else {
            // A non-merging move keeps the same spelling bits and only shifts one entry's size
            // term from the old class to the new one.
            lexcost -= AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass)) - AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass) + 1);
            // lexicon entry of m will be appended to new class
            lexcost -= AmorphousMath.log2Gamma(lexicon.getClassSize(newClass) + 2) - AmorphousMath.log2Gamma(lexicon.getClassSize(newClass) + 1);

        }
        return lexcost;
    }

    @Override
    public void setLexicon(Lexicon _lex) {
        lexicon = _lex;
    }

    @Override
    public void setTransitions(Transitions _transitions) {
        transitions = _transitions;
    }

    @Override
    public double getEmissionCost(int state, int morphId) {
        State s = lexicon.getState(state);
        Morphable morph = s.getMorph(morphId);
        double cost;
        // Unlike the prequential variant, a new morph here also gets a -log2(size+1) credit
        // alongside its spelling bits.
        if (morph == null) { // add morph to class
            cost = -AmorphousMath.log2(constants.getPrior() / (s.classFrequency() + (s.classSize() + 1) * constants.getPrior()));
            cost += costOfAddingMorphToClass(state, morphId);
            cost -= AmorphousMath.log2(s.classSize() + 1);
        } else {
            double d = morph.getFrequency() + constants.getPrior();
            cost = -AmorphousMath.log2(d / (s.classFrequency() + s.classSize() * constants.getPrior()));
        }
        return cost;
    }

    @Override
    public double[][] getTransitionCosts(boolean randomizedBackwardsCost) {

        // The randomized flag, the shared random source and rndtrans go to Transitions, which
        // decides the frequencies returned.
        double[][] transitionFreqs = transitions.getTransitionFrequencies(randomizedBackwardsCost, constants.random(),
                constants.rndtrans);
        double[] classFrequencies = transitions.getclassFrequencies();
        int n = constants.numberOfClasses;
        for (int i = 0; i < transitionFreqs.length; i++) {
            for (int j = 0; j < transitionFreqs[0].length; j++) {
                // Each cell is -log2((f + prior) / (row total + n·prior)), with n the number of
                // classes, not the table width.
                this.transitionProbs[i][j] = -AmorphousMath.log2((transitionFreqs[i][j] + constants.getPrior()) / (classFrequencies[i] + n * constants.getPrior()));
            }
        }
        return transitionProbs;
    }

    @Override
    public double getCostOfWord(Word w) {
        List<Integer> classes = w.getClassification();
        List<Integer> segs = w.getSegmentation();
        // Rebuilds the whole transition table on every call and uses the unrandomized frequencies.
        double[][] transCosts = this.getTransitionCosts(false);
        double transitionCost = 0;
        double emissionCost = 0;
        // Needs a non-empty classification, since the first class is read directly.
        transitionCost += transCosts[START_STATE][classes.get(0)];
        for (int i = 0; i < classes.size() - 1; i++) {
            transitionCost += transCosts[classes.get(i)][classes.get(i + 1)];
            // Segmentation entries serve as morph ids, paired with the class at the same position.
            emissionCost += this.getEmissionCost(classes.get(i), segs.get(i));
        }
        emissionCost += this.getEmissionCost(classes.get(classes.size() - 1), segs.get(segs.size() - 1));
        // E.g. classes [1,3] cost start→1, 1→3 and 3→END_STATE plus one emission for each morph.
        transitionCost += transCosts[classes.get(classes.size() - 1)][constants.numberOfClasses + 1];
        return transitionCost + emissionCost;
    }

    protected double computeEmissionCostForLexicon(Lexicon lexicon) {
        double emitCost = 0.0;
        for (int c = 1; c < this.END_STATE; c++) {
            List<Morphable> morphs = lexicon.getMorphList(c);
            // An empty class yields an empty count array for computeCost.
            Double[] counts = new Double[morphs.size()];
            List<Double> l = morphs.stream().map(m -> m.getFrequency()).collect(Collectors.toList());
            counts = l.toArray(counts);
            emitCost += AmorphousMath.computeCost(ArrayUtils.toPrimitive(counts), constants.getPrior());
        }
        return emitCost;
    }

    protected double costOfAddingMorphToClass(int state, int morphId) {
        // Spelling charge: bits per symbol times characters plus one ending, e.g. 5 bits for a
        // 3-byte morph gives 20.
        return constants.getNumBitsForOneSymbol() * (constants.allMorphs[morphId].length + 1);
    }

    @Override
    public double getRealCost() {

        // calculate cost of lexicon entries, transitions, and corpus encoding
        double[] lexEmitCost = this.getRealLexiconAndEmissionsCodeLength();
        double lexiconLength = lexEmitCost[0], emissionsLength = lexEmitCost[1];

        double transitionsLength = this.getTransitionsCodeLength();

        return lexiconLength + emissionsLength + transitionsLength;
    }

    @Override
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants) {
        // Builds a fresh instance from the arguments; none of this instance's state, such as the
        // transition table, is shared with it.
        return new SimpleCost(lexicon, transitions, constants);
    }

}
