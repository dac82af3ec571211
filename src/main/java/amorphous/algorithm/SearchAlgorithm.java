/*
 * Defines the contract a segmentation search implements. It covers searching ranges of word
 * indices with or without first deregistering them, and registering or deregistering whole word
 * lists, optionally with compensation. It also covers resegmenting single words and exposing or
 * replacing the lexicon, transitions and cost function. Implementations must be Serializable.
 */
package amorphous.algorithm;

import amorphous.cost.CostFunction;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public interface SearchAlgorithm extends Serializable{

	public void search(int startIndex, int endIndex) throws Exception;
	public void searchWithoutDeregistring(int startIndex, int endIndex) throws Exception;
	public Transitions getTransitions();
	public Lexicon getLexicon();
	public void deregisterAllWords(Word[] input, boolean useCompensate) throws Exception;
	public void registerAllWords(Word[] input, boolean useCompensate, Set<Integer> wordExceptions) throws Exception;
	public void setTransitionObject(Transitions t);
	public void setLexiconObject(Lexicon l);
	public void resegmentWord(Word w, boolean deregisterBefore, boolean initReseg) throws Exception;
	public void setGreedy(boolean g);
	public CostFunction getCostFunction();
	public void searchForWordsById(List<Integer> moditifedWords, boolean deregisterBefore) throws Exception;
    /**
     * Unlike the other registration and search methods, this one declares no checked exception.
     */
    public void registerAllWordsById(Word[] wordList, boolean useCompensate, List<Integer> idReassignmentList);

}
