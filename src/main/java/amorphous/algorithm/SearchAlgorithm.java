package amorphous.algorithm;

import amorphous.cost.CostFunction;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Extends Serializable, so every implementation and the objects it holds must themselves be
 * serializable for a search state to be written out.
 */
public interface SearchAlgorithm extends Serializable{

	public void search(int numberOfRuns, int maxRunsNoImprovement) throws Exception;
	public void searchWithoutDeregistring(int numberOfRuns, int maxRunsNoImprovement) throws Exception;
	public Transitions getTransitions();
	public Lexicon getLexicon();
	public void deregisterAllWords(Word[] input, boolean greedy) throws Exception;
	public void registerAllWords(Word[] input, boolean initialize, Set<Integer> wordExceptions) throws Exception;
	public void setTransitionObject(Transitions t);
	public void setLexiconObject(Lexicon l);
	public void resegmentWord(Word w, boolean greedy, boolean deregistered) throws Exception;
	public void setGreedy(boolean g);
	public CostFunction getCostFunction();
	public void searchForWordsById(List<Integer> moditifedWords, boolean greedy) throws Exception;
    /**
     * Unlike the other methods that change state, this one declares no checked exception.
     */
    public void registerAllWordsById(Word[] wordList, boolean greedy, List<Integer> idReassignmentList);

}
