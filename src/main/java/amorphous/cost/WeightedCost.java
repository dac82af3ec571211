/*
 * Computes description lengths in bits for a class-based morph model whose lexicon entries carry
 * weights. getCost sums a lexicon term, an emission term and a transition term from log2Gamma
 * counts. getEmissionCost and getTransitionCosts give per-step prices for scoring one
 * segmentation, which getCostOfWord combines. getIncrementalCost estimates the change from moving
 * one morph between classes as the sum of three deltas. Lexicon and transitions are shared state
 * that the setters can replace; every cost reads whichever models are set at call time.
 */
package amorphous.cost;

import amorphous.Constants;
import amorphous.algorithm.Tuple;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.State;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class WeightedCost implements CostFunction {

    /**
     * Replaceable through setLexicon and setTransitions; constants stays fixed for the object's
     * life.
     */
    private Lexicon lexicon;
    private Transitions transitions;
    private final Constants constants;

    public WeightedCost(Lexicon lex, Transitions trans, Constants constants) {
        lexicon = lex;
        transitions = trans;
        this.constants = constants;
    }

    @Override
    public double getCost() {
        double lexiconLength = 0;
        double transitionsLength = 0;
        double emissionsLength = 0;
        double classSize = 0;
        // Reading log2Gamma(k + 1) as log2 k!, a class holding two length-3 morphs of weight 1 and
        // frequency 1 costs 5*4*2 - log2 2! = 39 lexicon bits and log2(3!) - log2(1!) = 2.58
        // emission bits.
        for (int c = 1; c <= constants.numberOfClasses; c++) {
            List<Morphable> morphs = lexicon.getMorphList(c);
            classSize = lexicon.getClassSize(c);
            if (classSize > 0) {
                for (Morphable m : morphs) {
                    lexiconLength += 5 * (m.getLength() + 1) * m.getWeight();
                    emissionsLength -= AmorphousMath.log2Gamma(m.getFrequency() + 1);
                }
                // Entries are unordered, so the log2 of size! orderings is subtracted.
                lexiconLength -= AmorphousMath.log2Gamma(classSize + 1);
                // These two terms, together with the per-morph factorials, encode the class's
                // frequency counts given its total and its size.
                emissionsLength += AmorphousMath.log2Gamma(lexicon.getClassFrequency(c) + classSize);
                emissionsLength -= AmorphousMath.log2Gamma(classSize);
            }
        }

        // Row 0 is word start and row c leaves class c; column numberOfClasses + 1 is word end, so
        // both bounds are inclusive.
        for (int cfrom = 0; cfrom <= constants.numberOfClasses; cfrom++) {
            double freqsum = 0;
            int stateToStart = 0;
            if (constants.isDirectionall()) {
                stateToStart = cfrom;
            }
            for (int cto = 1; cto <= constants.numberOfClasses + 1; cto++) {
                double freq = transitions.getTransitionFrequency(cfrom, cto);
                freqsum += freq;
                transitionsLength -= AmorphousMath.log2Gamma(freq + 1);
            }
            // Each row pays for its counts given the row total; empty rows still contribute this
            // pair of terms.
            transitionsLength += AmorphousMath.log2Gamma(freqsum + constants.numberOfClasses);
            transitionsLength -= AmorphousMath.log2Gamma(constants.numberOfClasses);
        }
        double codelength = lexiconLength + emissionsLength + transitionsLength;
        System.out.println("Code length: " + lexiconLength + "\t" + emissionsLength + "\t" + transitionsLength);
        return codelength;
    }

    @Override
    public double getEmissionCost(int state, int morphId) {
        State s = lexicon.getState(state);
        Morphable morph = s.getMorph(morphId);
        double cost;
        if (morph == null) {
            // A new morph: prior 1 with the class counted one larger, five bits per character
            // plus the end marker, and log2(size + 1) less for order-free entries.
            cost = -AmorphousMath.log2(1 / (s.classFrequency() + s.classSize() + 1));
            cost += 5 * (constants.allMorphs[morphId].length + 1);
            cost -= AmorphousMath.log2(s.classSize() + 1);
        } else {
            // A known morph pays its smoothed share of the class. For example, frequency 3 in a
            // class with frequency 10 and size 6 gives -log2(4/16) = 2 bits.
            cost = -AmorphousMath.log2((morph.getFrequency() + 1) / (s.classFrequency() + s.classSize()));
        }
        return cost;
    }

    /**
     * Indexed by state, as in SimpleCost: 0 is word start, 1..numberOfClasses are the classes and
     * numberOfClasses + 1 is word end.
     */
    @Override
    public double[][] getTransitionCosts(boolean randomizedBackwardsCost) {
        // The flag, random source and rndtrans are passed straight to transitions, which decide
        // whether and how counts are perturbed.
        double[][] transitionFreqs = transitions.getTransitionFrequencies(randomizedBackwardsCost, constants.random(),
                constants.rndtrans);
        double[] classFrequencies = transitions.getclassFrequencies();
        int n = constants.numberOfClasses;
        double[][] trans = new double[n + 2][n + 2];
        for (int i = 0; i <= n + 1; i++) {
            for (int j = 0; j <= n + 1; j++) {
                // Add-one smoothing over each row's total: a count of 3 in a row totalling 12 with
                // 4 classes costs -log2(4/16) = 2 bits.
                trans[i][j] = -AmorphousMath.log2((transitionFreqs[i][j] + 1) / (classFrequencies[i] + n));
            }
        }
        return trans;
    }

    @Override
    public double getCostOfWord(Word w) {
        List<Integer> classes = w.getClassification();
        List<Integer> segs = w.getSegmentation();
        double[][] transCosts = getTransitionCosts(false);
        // From word start through each class to word end, plus each morph's emission in its class.
        double cost = transCosts[classes.get(classes.size() - 1)][constants.numberOfClasses + 1];
        int previous = 0;
        for (int i = 0; i < classes.size(); i++) {
            cost += transCosts[previous][classes.get(i)] + getEmissionCost(classes.get(i), segs.get(i));
            previous = classes.get(i);
        }
        return cost;
    }

    @Override
    public double getRealCost() {
        return getCost();
    }

    @Override
    public double getIncrementalCost(int oldClass, int newClass, Morphable m) {
        double lexcost = 0;
        double transcost = 0;
        double emitcost = 0;
        // A same-id morph already in the target class means the move merges two entries instead of
        // adding a new one. Each helper receives a zero starting value and returns its own delta.
        Morphable morphInNewClass = lexicon.getMorph(newClass, m.getId());
        boolean duplicate = false;
        if (morphInNewClass != null) {
            duplicate = true;
        }

        lexcost = getIncrementalCostOfLexicon(oldClass, newClass, m, morphInNewClass, lexcost, duplicate);

        transcost = getIncrementalCostOfTransitions(oldClass, newClass, m, transcost);

        emitcost = getIncrementalCostOfEmissions(oldClass, newClass, m, morphInNewClass, emitcost, duplicate);

        return lexcost + transcost + emitcost;

    }

    private double getIncrementalCostOfEmissions(int oldClass, int newClass, Morphable m, Morphable morphInNewClass, double emitcost, boolean duplicate) {
        // delta is how much the target class size grows: the morph's weight, or 0 when a merge
        // keeps an existing entry that is at least as heavy.
        double delta = m.getWeight();
        if (duplicate) {
            // A merge replaces the two separate frequency factorials with one factorial of their
            // sum.
            emitcost -= -AmorphousMath.log2Gamma(m.getFrequency() + 1) + AmorphousMath.log2Gamma(m.getFrequency() + 1 + morphInNewClass.getFrequency()) - AmorphousMath.log2Gamma(morphInNewClass.getFrequency() + 1);
            // Shrinking or growing a class by one entry shifts its log2Gamma(size) term by log2 of
            // the adjacent size. The guards avoid log2 0 when the old class empties or the new one
            // starts empty.
            if (lexicon.getClassSize(oldClass) != 1) {
                emitcost += AmorphousMath.log2(lexicon.getClassSize(oldClass) - 1);
            }
            if (m.getWeight() <= morphInNewClass.getWeight()) {
                delta = 0;
            }
        } else {
            //by default, delta is m.getWeight
            if (lexicon.getClassSize(oldClass) != 1) {
                emitcost -= -AmorphousMath.log2(lexicon.getClassSize(oldClass) - 1);
            }
            if (lexicon.getClassSize(newClass) != 0) {
                emitcost -= AmorphousMath.log2(lexicon.getClassSize(newClass));
            }
        }

        // Each class's log2Gamma(frequency + size) term is recomputed with the morph's frequency
        // and weight taken out of the old class and put into the new class. The old term is simply
        // dropped when the old class holds only this morph.
        emitcost -= AmorphousMath.log2Gamma(lexicon.getClassFrequency(oldClass) + lexicon.getClassSize(oldClass));
        if (lexicon.getClassSize(oldClass) > 1) {
            emitcost += AmorphousMath.log2Gamma(lexicon.getClassFrequency(oldClass) - m.getFrequency() + lexicon.getClassSize(oldClass) - m.getWeight());
        }
        if (lexicon.getClassSize(newClass) > 0) {
            emitcost -= AmorphousMath.log2Gamma(lexicon.getClassFrequency(newClass) + lexicon.getClassSize(newClass));
        }
        emitcost += AmorphousMath.log2Gamma(lexicon.getClassFrequency(newClass) + m.getFrequency() + lexicon.getClassSize(newClass) + delta);
        return emitcost;
    }

    private double getIncrementalCostOfTransitions(int oldClass, int newClass, Morphable m, double transcost) {
        // Counts are copied, so the simulation edits the copy. Margins are decremented and
        // incremented below as occurrences are applied.
        double[][] transitionFreqs = transitions.copyTransitions();
        double[] marginFreqs = transitions.getclassFrequencies();

        // Copies of each affected classification, keyed by word and segmentation index. Several
        // occurrences of the morph in one segmentation therefore see each other's simulated class
        // change.
        TreeMap<Tuple, List<Integer>> mutableClassifications = new TreeMap<>();
        Integer wordIndex = null;
        int segIndex = -1;
        int posIndex = -1;

        Tuple key = null;
        for (int i = 0; i < m.getWordIndex().size(); i++) {
            wordIndex = m.getWordIndex().get(i);
            segIndex = m.getSegmentationIndex().get(i);
            key = new Tuple(wordIndex, segIndex);
            mutableClassifications.put(key, new ArrayList<Integer>(constants.wordList[wordIndex].getClassification(segIndex)));
        }

        for (int i = 0; i < m.getWordIndex().size(); i++) {
            wordIndex = m.getWordIndex().get(i);
            posIndex = m.getPositionIndex().get(i);
            segIndex = m.getSegmentationIndex().get(i);

            key = new Tuple(wordIndex, segIndex);

            // s is the row leaving the preceding element: 0 at word start, otherwise its class
            // plus one. t is the column entering the following element: numberOfClasses at word
            // end, otherwise its class.
            int s;
            if (posIndex == 0) {
                s = 0;
            } else {
                s = mutableClassifications.get(key).get(posIndex - 1) + 1;
            }

            int t;
            if (posIndex == constants.wordList[wordIndex].getClassification(segIndex).size() - 1) {
                t = constants.numberOfClasses;
            } else {
                t = mutableClassifications.get(key).get(posIndex + 1);
            }

            // The neighbours are read before this write; later occurrences in the same
            // segmentation read the new class as their neighbour.
            mutableClassifications.get(key).set(posIndex, newClass);//simulate change

            // Each occurrence counts with its segmentation's probability, not as a whole unit.
            double value = constants.wordList[wordIndex].getSegmentationProb(segIndex);
            // Moves value from cell [s][old] to [s][new] and from [old+1][t] to [new+1][t],
            // pricing the change in each cell's log2 count factorial.
            transcost -= -AmorphousMath.log2Gamma(transitionFreqs[s][oldClass] + 1) + AmorphousMath.log2Gamma(transitionFreqs[s][oldClass] - value + 1) - AmorphousMath.log2Gamma(transitionFreqs[s][newClass] + 1) + AmorphousMath.log2Gamma(transitionFreqs[s][newClass] + value + 1) - AmorphousMath.log2Gamma(transitionFreqs[oldClass + 1][t] + 1) + AmorphousMath.log2Gamma(transitionFreqs[oldClass + 1][t] - value + 1) - AmorphousMath.log2Gamma(transitionFreqs[newClass + 1][t] + 1) + AmorphousMath.log2Gamma(transitionFreqs[newClass + 1][t] + value + 1);

            // Rows old+1 and new+1 change their totals, so their row terms change; row s keeps its
            // total.
            transcost += AmorphousMath.log2Gamma(marginFreqs[oldClass + 1] + constants.numberOfClasses - value) - AmorphousMath.log2Gamma(marginFreqs[oldClass + 1] + constants.numberOfClasses);
            transcost += AmorphousMath.log2Gamma(marginFreqs[newClass + 1] + constants.numberOfClasses + value) - AmorphousMath.log2Gamma(marginFreqs[newClass + 1] + constants.numberOfClasses);

            // The copied counts are updated so the next occurrence is priced against the state
            // after this one.
            transitionFreqs[s][oldClass] -= value;
            transitionFreqs[s][newClass] += value;
            transitionFreqs[oldClass + 1][t] -= value;
            transitionFreqs[newClass + 1][t] += value;

            marginFreqs[oldClass + 1] -= value;
            marginFreqs[newClass + 1] += value;
        }
        return transcost;
    }

    private double getIncrementalCostOfLexicon(int oldClass, int newClass, Morphable m, Morphable morphInNewClass, double lexcost, boolean duplicate) {
        // amountAdded is how much the target class size grows.
        double amountAdded = m.getWeight();
        if (duplicate) {
            // the merged morph keeps the larger of the two weights
            if (m.getWeight() <= morphInNewClass.getWeight()) {
                lexcost -= 5 * (m.getLength() + 1) * m.getWeight(); //remove the chunk from it's given class.
                amountAdded = 0;
            } else {
                lexcost -= 5 * (m.getLength() + 1) * morphInNewClass.getWeight();
                amountAdded = m.getWeight();
            }
        }
        // Moves weight from the old class's size! term to the new one's. With weight 1, an old
        // class of size 1 and a new class of size 4, this gives -log2 0! + log2 1! - log2 5! +
        // log2 4! = -log2 5 ≈ -2.32 bits.
        lexcost -= AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass) + 1 - m.getWeight()) - AmorphousMath.log2Gamma(lexicon.getClassSize(oldClass) + 1)
                + AmorphousMath.log2Gamma(lexicon.getClassSize(newClass) + 1 + amountAdded) - AmorphousMath.log2Gamma(lexicon.getClassSize(newClass) + 1);
        return lexcost;
    }

    @Override
    public void setLexicon(Lexicon _lex) {
        // Later costs read the new lexicon; nothing cached here depends on the old one.
        lexicon = _lex;
    }

    @Override
    public void setTransitions(Transitions _transitions) {
        transitions = _transitions;
    }

    @Override
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants) {
        // Builds an independent instance over the given models.
        return new WeightedCost(lexicon, transitions, constants);
    }
}
