/*
 * Scores a whole model (lexicon, emissions and transitions) in bits, replacing the fixed
 * bits-per-symbol lexicon charge of SimpleCost with a prequential cost over each class's
 * per-symbol counts. getCost adds the inherited transition length, computeLexiconCost (symbol
 * counts plus an Elias omega code for each class's size) and the inherited emission cost.
 * costOfAddingMorphToClass supplies the spelling cost that getEmissionCost charges when a morph is
 * new to a class. Incremental costs are not supported, so callers must recompute the full cost
 * after a change.
 */
package amorphous.cost;

import amorphous.Constants;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.State;
import amorphous.model.Transitions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

public class PrequentialCost extends SimpleCost {

    public PrequentialCost(Lexicon lex, Transitions trans, Constants constants) {
        super(lex, trans, constants);
    }

    @Override
    public double getCost() {
        // Each part is printed before summing, so each call also writes three lines to standard
        // output.
        double transitionCost = getTransitionsCodeLength();
        double lexiconCost = computeLexiconCost(lexicon);
        double emissionCost = computeEmissionCostForLexicon(lexicon);
        System.out.println("\tpreq. lex: " + lexiconCost);
        System.out.println("\tpreq. emissions: " + emissionCost);
        System.out.println("\tpreq. trans: " + transitionCost);

        return transitionCost + lexiconCost + emissionCost;
    }

    @Override
    public double getIncrementalCost(int oldClass, int newClass, Morphable m) {
        // Always throws, so search code that relies on incremental deltas cannot use this cost
        // function.
        throw new UnsupportedOperationException("Not supported yet.");

    }

    static void checkIsZero(int v) {
        try {
            // The assert only runs when the JVM has assertions enabled; otherwise this method does
            // nothing for any value.
            assert v == 0;
        } catch (AssertionError ex) {
            System.out.println(v + " is not Zero!");
            throw ex;
        }
    }

    @Override
    protected double costOfAddingMorphToClass(int state, int morphId) {
       
        // Requires the class's symbol map to hold every byte of the morph, since unboxing a
        // missing count at the loop below throws.
        Map<Byte, Integer> currentCharCounts = lexicon.getState(state).getSymbolMap();
        // Counts repeated bytes, e.g. a morph with bytes {3,5,3} gives {3:2, 5:1}.
        Map<Byte,Integer> mapForMorph = Arrays.stream(ArrayUtils.toObject(constants.allMorphs[morphId])).collect(Collectors.toMap(b->b,b->1,(x1,x2)->x1+x2));
        double sumWithPriors = 0;
        // An empty class would make the reduce have no result, so its morph total stays 0 and only
        // the priors are counted.
        if (!lexicon.getMorphList(state).isEmpty()){
         // Each morph adds its length plus one symbol for its ending, matching the end-of-morph
         // count kept per class.
         sumWithPriors = lexicon.getMorphList(state).stream().
                map(m -> m.getLength()+1).reduce(Integer::sum).get();
        }
        // One prior per charset symbol plus one for the end-of-morph symbol.
        sumWithPriors += (constants.customCharsetIndex.length+1)*constants.getPrior();
        // The new morph adds its characters plus its ending, e.g. 4 symbols for a 3-byte morph.
        double addedToSum = constants.allMorphs[morphId].length+1;
        double posPart = AmorphousMath.computeLogGammaChange(sumWithPriors, addedToSum);
        addedToSum = 0;
        for(Byte b : mapForMorph.keySet()) {
            double countWithPrior = currentCharCounts.get(b)+constants.getPrior();
            double added = mapForMorph.get(b);
            addedToSum += AmorphousMath.computeLogGammaChange(countWithPrior, added);
        }
         
        double negPart = addedToSum;
        // The class size stands in for the end-of-morph count, which grows by one when the morph
        // is added.
        double countWithPrior = lexicon.getMorphList(state).size()+constants.getPrior();
        double added = 1;
        addedToSum += AmorphousMath.computeLogGammaChange(countWithPrior, added);
        
        negPart = addedToSum;
        
        // Positive part is the growth of the total; negative part is the growth of each symbol
        // count, including the ending.
        return posPart - negPart;
    }

    @Override
    public double getEmissionCost(int state, int morphId) {
        State s = lexicon.getState(state);
        Morphable morph = s.getMorph(morphId);
        double cost;
        // A new morph pays for one prior share of a class grown by one, plus its spelling; e.g.
        // prior 1, class frequency 10, size 4 gives log2 15 ≈ 3.91 bits before the spelling.
        if (morph == null) { // add morph to class
            cost = -AmorphousMath.log2(constants.getPrior() / (s.classFrequency() + (s.classSize() + 1) * constants.getPrior()));
            cost += costOfAddingMorphToClass(state, morphId);
        } else {
            // E.g. frequency 3, prior 1, class frequency 10, size 4 gives -log2(4/14) ≈ 1.81 bits.
            double d = morph.getFrequency() + constants.getPrior();
            cost = -AmorphousMath.log2(d / (s.classFrequency() + s.classSize() * constants.getPrior()));
        }
        return cost;
    }

    @Override
    public void setLexicon(Lexicon _lex) {
        lexicon = _lex;
    }

    @Override
    public void setTransitions(Transitions _transitions) {
        transitions = _transitions;
    }

    @Deprecated
    Map<Byte, Integer> getCharCountMapForClass(int state) {
        // The end-of-morph symbol takes the index just past the charset.
        Byte endOfMorphIndex = (byte) constants.customCharsetIndex.length;
        List<Morphable> morphs = lexicon.getMorphList(state);
        List<Byte[]> x = morphs.stream().map(m -> ArrayUtils.toObject(constants.allMorphs[m.getId()])).collect(Collectors.toList());
        HashMap<Byte, Integer> classCount = new HashMap<>();
        // initialize all values to zero:
        IntStream.rangeClosed(0, constants.customCharsetIndex.length).forEach(
                n -> {
                    classCount.put((byte) n, 0);
                }
        );
        // fill the map
        for (Byte[] bs : x) {
            Map<Byte, Integer> mb = Arrays.stream(bs).collect(
                    Collectors.toMap(b -> b, b -> 1, (x1, x2) -> x1 + x2)
            );
            mb.forEach((k, v) -> {
                classCount.merge(k, v, Integer::sum);
            });
            // last chacracter is the morph ending count
            classCount.put(endOfMorphIndex, classCount.get(endOfMorphIndex) + 1
            );
        }
        // the following lines are for checking only
        lexicon.getState(state).getSymbolMap().forEach(
                (k, v) -> checkMapValue(classCount, k, v)
        );
        // After the consistency checks it always throws, so it never returns the map.
        throw new RuntimeException("Do not use this method, unless you want to waste cpu time!");
    }

    double computePrequentialCostForClass(int state) {
        Map<Byte, Integer> classCount = lexicon.getState(state).getSymbolMap();
        int classSize = lexicon.getMorphList(state).size();
        assert classCount.size() == constants.customCharsetIndex.length + 1;
        double classLexCost = computePrequentialCostForMap(classCount);
        // Elias omega codes only positive integers, hence the +1 so an empty class still has a
        // code.
        double costOfCodingSize = AmorphousMath.computeEliasOmegaLength(classSize + 1);
        System.out.println("Size code length: " + costOfCodingSize);
        return classLexCost + costOfCodingSize;
    }

    /**
     * The lexicon cost is the sum of the prequential costs over the classes
     *
     * @param lexicon
     * @return
     */
    protected double computeLexiconCost(Lexicon lexicon) {
        double lexCost = 0.0;

        // Skips state 0 and END_STATE, which are the start and end states rather than morph
        // classes.
        for (int c = 1; c < END_STATE; c++) {
            lexCost += computePrequentialCostForClass(c);
        } // for c

        return lexCost;

    }

    private double computePrequentialCostForMap(Map<Byte, Integer> classCount) {

        Integer[] countsWrapper = new Integer[classCount.size()];
        countsWrapper = classCount.values().toArray(countsWrapper);
        // Each map entry, end-of-morph included, becomes one count for AmorphousMath.computeCost.
        return AmorphousMath.computeCost(countsWrapper, constants.getPrior());
    }

    private void checkMapValue(HashMap<Byte, Integer> classCount, Byte k, Integer v) {
        try {
            assert Objects.equals(classCount.get(k), v);
        } catch (AssertionError ex) {
            System.err.println("Values don't match: " + k + ", " + v + " :: "
                    + classCount.get(k));
            throw ex;
        }
    }

    @Override
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants) {
        // Builds a fresh instance from the arguments; none of this instance's fields are carried
        // over.
        return new PrequentialCost(lexicon, transitions, constants);
    }

}
