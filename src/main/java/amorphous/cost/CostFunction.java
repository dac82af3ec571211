package amorphous.cost;

import amorphous.Constants;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.word.Word;

/**
 * Defines the cost function that is to be used.
 * Implement this interface to create your own cost function.
 */
public interface CostFunction {

    /**
     * Returns the total code length of the data.
     *
     * @return  Total code length of the data.
     */
    public double getCost();

    public double getCostOfWord(Word w);

    public double getIncrementalCost(int oldClass, int newClass, Morphable m);

    public double getEmissionCost(int state, int mId);

    public double[][] getTransitionCosts(boolean randWeightTransitionProbs);

    /**
     * Together with setTransitions, this points an existing cost object at another lexicon or
     * transition model.
     */
    public void setLexicon(Lexicon _lex);

    public void setTransitions(Transitions _transitions);

    public double getRealCost();

    /**
     * Called on an existing instance to build another one over the given lexicon, transitions and
     * constants.
     */
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants);

}
