/*
 * Prices a model in which each lexicon morph is spelled out character by character under a unigram
 * character model. getCost adds the inherited transition and emission code lengths to a lexicon
 * cost, which sums each morph's spelling cost over the class states. costOfAddingMorphToClass
 * reuses that same per-morph spelling cost, so single additions are priced the same way as the
 * full total.
 */
package amorphous.cost;

import amorphous.Constants;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.List;

public class UnigramCost extends SimpleCost {

    public UnigramCost(Lexicon lex, Transitions trans, Constants constants) {
        super(lex, trans, constants);
    }

    @Override
    public double getCost() {
        double tcost = getTransitionsCodeLength();

        double lexcost = computeLexiconCost(lexicon);
        // Element 0 of the inherited lexicon-and-emissions pair is the simple lexicon cost; it is
        // only printed beside the unigram lexicon cost and does not enter the returned total.
        double scost = super.getLexiconAndEmissionsCodeLength()[0];
        double emitcost = computeEmissionCostForLexicon(lexicon);

        System.out.println("\tunigram. lex: " + lexcost + "\tsimple(" + scost + ")");
        System.out.println("\tunigram. emissions: " + emitcost);
        System.out.println("\tunigram. trans: " + tcost);

        return tcost + lexcost + emitcost;
    }

    @Override
    public double getCostOfWord(Word w) {
        return 0.0;
    }

    @Override
    public double getIncrementalCost(int oldClass, int newClass, Morphable m) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // Unigram-specific functions
    // Underlying method for getCost.
    private double getUnigramClassCost(int stateIndex) {
        double cost = 0;
        List<Morphable> morphs = lexicon.getMorphList(stateIndex);
        for (Morphable morph : morphs) {
            cost += morphCodeLength(morph.getId());
        }
        return cost;
    }


    private double computeLexiconCost(Lexicon lexicon) {
        double cost = 0;

        // State 0 is skipped, and states run up to but not including END_STATE.
        for (int state = 1; state < END_STATE; state++) {
            cost += getUnigramClassCost(state);
        }

        return cost;
    }

    @Override
    protected double costOfAddingMorphToClass(int state, int morphId) {
        // Spelling cost does not depend on the class, so the state argument is ignored.
        return morphCodeLength(morphId);
    }

    // Definition of code length: cost of each character plus the end-of-morph symbol
    private double morphCodeLength(int morphId) {
        double cost = 0;
        // The morph id indexes its byte spelling; each byte's cost is looked up, then one extra
        // symbol is added. For example, a three-byte morph costs its three character costs plus
        // one end cost.
        byte chars[] = constants.allMorphs[morphId];

        for (byte c : chars) {
            cost += constants.getUnigramCost(c);
        }
        try {
            // The index equal to the custom charset size, one past its last index, is priced as
            // the end-of-morph symbol.
            cost += constants.getUnigramCost((byte) constants.customCharsetIndex.length);
        } catch (NullPointerException ex) {
            System.err.println("Something is null here! " + ex.toString());
            throw ex;
        }

        return cost;

    }

    @Override
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants) {
        return new UnigramCost(lexicon, transitions, constants);
    }
}
