/*
 * Reads a binary run configuration written with Java serialization into a fresh Constants
 * instance, then builds the lexicon, the cost function and the search algorithm from it. Items are
 * read in a fixed order, and optional blocks are present only when an earlier flag or enum value
 * calls for them, so the writer has to emit exactly the same sequence. The algorithm name read
 * first decides whether a path count follows, whether the lexicon uses weighted morphs, and which
 * algorithm is built. The getters return null or zero until readConfig has run.
 */
package twister;

import amorphous.Constants;
import amorphous.algorithm.NPaths;
import amorphous.algorithm.NPathsSimAnn;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.CostFunction;
import amorphous.cost.PrequentialCost;
import amorphous.cost.SimpleCost;
import amorphous.cost.UnigramCost;
import amorphous.cost.WeightedCost;
import amorphous.input.ModelIO;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import cgl.imr.base.TwisterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Holds what readConfig produces; the setters let callers replace any part afterwards.
 */
public class ConfigReader {
	private Constants constInstance;
	private Lexicon lexicon;
	private Transitions transitions;
	private SearchAlgorithm algorithm;
	private int numClasses;
	private String finalWordsFileName;
	
	public int getNumClasses() {
		return numClasses;
	}
	public void setNumClasses(int numClasses) {
		this.numClasses = numClasses;
	}
	public String getFinalWordsFileName() {
		return finalWordsFileName;
	}
	public void setFinalWordsFileName(String finalWordsFileName) {
		this.finalWordsFileName = finalWordsFileName;
	}
	public Constants getConstants() {
		return constInstance;
	}
	public void setConstants(Constants constants) {
		this.constInstance = constants;
	}
	public Lexicon getLexicon() {
		return lexicon;
	}
	public void setLexicon(Lexicon lexicon) {
		this.lexicon = lexicon;
	}
	public Transitions getTransitions() {
		return transitions;
	}
	public void setTransitions(Transitions transitions) {
		this.transitions = transitions;
	}
			

	public SearchAlgorithm getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(SearchAlgorithm algorithm) {
		this.algorithm = algorithm;
	}
	/**
	 * Primitive reads (readDouble, readInt, readBoolean, readUTF) and readObject share one
	 * ObjectInputStream, so every item must come in the type and position it was written. An
	 * unknown enum name makes valueOf throw IllegalArgumentException.
	 */
	public void readConfig(String fileName) throws IOException, FileNotFoundException, ClassNotFoundException, TwisterException {
		// A new Constants is made on every call, so calling again replaces earlier settings
		// instead of merging with them.
		constInstance = new Constants();
		try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(fileName)))) {
			
			String algorithmName = (String) stream.readObject();
			
			Constants.CostFunctionID costFunctionId = Constants.CostFunctionID.valueOf((String)stream.readObject()); 
			constInstance.setCostFunctionID(costFunctionId);
			
			// Only names starting with "n" ("n", "ns") carry an Integer path count; the same
			// prefix test at the lexicon constructor switches it to n-path mode.
			if(algorithmName.startsWith("n"))
				constInstance.npaths = (Integer)stream.readObject();
			
			constInstance.setInitialTemperature(stream.readDouble());
			constInstance.temperatureLimit = stream.readDouble();
			constInstance.alpha = stream.readDouble();
			
			// The first boolean is the word-level annealing flag, and the hybrid flag follows it
			// in both branches. Only when the flag is true do a schedule name and two ints follow.
			if(stream.readBoolean()){
				constInstance.setHybridSimAnn(stream.readBoolean());
				constInstance.setWordLevelSimAnn(true);
				constInstance.setWordLevelSimAnnSchedule(Constants.WordLevelSimAnnSchedule.valueOf(stream.readUTF()));
				constInstance.segmentationProb = stream.readInt();
				constInstance.maxLengthOfMorph = stream.readInt();
			}else{			
				constInstance.setHybridSimAnn(stream.readBoolean());
				constInstance.setWordLevelSimAnn(false);
			}
			System.out.println("W simann: "+ constInstance.isWordLevelSimAnn());
			System.out.println("Hybrid: " + constInstance.isHybridSimAnn());
			// Directionality picks the next optional block. SEMI_DIRECTIONAL is followed by three
			// ints of compound class counts. DIRECTIONAL is followed by a stem flag and, if it is
			// true, three stem ints. Any other value adds nothing.
			constInstance.setDirectionality(Constants.Directionality.valueOf((String)stream.readObject()));
			if(constInstance.getDirectionality() == Constants.Directionality.SEMI_DIRECTIONAL){
				int first = stream.readInt(); 
				int second = stream.readInt();
				int third = stream.readInt();
				constInstance.setCompoundClassCouns(first, second, third);
			}
			
			if(constInstance.getDirectionality() == Constants.Directionality.DIRECTIONAL){
				boolean useStems = stream.readBoolean();
				if(useStems){
					constInstance.setUseStems(true);
					int first = stream.readInt(); 
					int second = stream.readInt();
					int third = stream.readInt();
					System.out.println("Using stems: "+first+", "+second+", "+third);
					constInstance.setStemOptions(first, second, third);
				}
			}
			
			System.out.println("Setting directioanlity to " + constInstance.getDirectionality());
			constInstance.setDP_Direction(Constants.DPDirection.valueOf((String)stream.readObject()));
			
			System.out.println("Set DP direction to " + constInstance.getDP_Direction().name());
			
			constInstance.setCompensateOption(stream.readBoolean());
			if(constInstance.isCompensateOption()){
				// The schedule name comes before the path in the stream.
				String scheduleStr = (String)stream.readObject();
				String compensatePath = (String)stream.readObject();
				constInstance.setCompensateSchedule(Constants.CompensationSchedule.valueOf(scheduleStr));
				constInstance.setCompensatePath(compensatePath);
			}
			
			// Kept in this reader and copied into the constants below.
			numClasses = stream.readInt();
			constInstance.setNumBitsForOneSymbol(stream.readDouble());

			// The unigram cost array is in the stream only when the cost function id is UNIGRAM.
			if(constInstance.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM){
				double [] costs = (double[])stream.readObject();
				constInstance.setUnigramCosts(costs);
				System.out.println("Unigram costs read.");
			}
			
			constInstance.numberOfClasses = numClasses;
			
			// This overwrites any maxLengthOfMorph read in the word-level annealing block above.
			constInstance.maxLengthOfMorph = stream.readInt();
			constInstance.maxMorphEchelon = stream.readBoolean();
			
			System.out.println("Max Morph: " + constInstance.maxLengthOfMorph);
			System.out.println("Echelon: " + constInstance.maxMorphEchelon);
			
			// Both files are loaded into constInstance at this point, so they must be readable
			// while the configuration is being read.
			String charIndexFileName = (String)stream.readObject();
			ModelIO.readCharIndex(charIndexFileName, constInstance);
			String morphFileName = (String)stream.readObject();
			ModelIO.readMorphList(morphFileName, constInstance);

			// Only stored here; it is not opened.
			finalWordsFileName = (String)stream.readObject();
			
			Word [] words = (Word[])stream.readObject();
			
			// The lexicon is built from the constants filled in so far.
			Lexicon lexicon = new Lexicon(numClasses, algorithmName.startsWith("n"), constInstance);

			CostFunction costFunction;
			
			// "g" uses SimpleCost whatever the cost function id, as the driver does.
			if(costFunctionId == Constants.CostFunctionID.SIMPLE || algorithmName.equals("g")){
				// Each cost function receives null transitions.
				costFunction = new SimpleCost(lexicon, null, constInstance);
				System.out.println("Using SimpleCost");
			}else if(costFunctionId == Constants.CostFunctionID.PREQUENTIAL){
				costFunction = new PrequentialCost(lexicon, null, constInstance);
				System.out.println("Using prequential");
			}else if(costFunctionId == Constants.CostFunctionID.UNIGRAM){
				costFunction = new UnigramCost(lexicon, null, constInstance);
				System.out.println("Using unigram");
			}else{
				throw new TwisterException("Invalid cost function");
			}
			
			// "g" passes true and "s" passes false as the boolean argument; "n" and "ns" use
			// WeightedCost whatever the cost function id. Any other name throws, but only after the
			// whole file has been read.
			if(algorithmName.equals("g")){ 
				algorithm = new SimulatedAnnealing(null, null, costFunction, true, constInstance);
			}else if(algorithmName.equals("s")){
				algorithm = new SimulatedAnnealing(null, null, costFunction, false, constInstance);
			}else if(algorithmName.equals("n")){
				algorithm = new NPaths(null, null, constInstance.npaths, new WeightedCost(lexicon, null, constInstance), constInstance);
			}else if(algorithmName.equals("ns")){
				algorithm = new NPathsSimAnn(null, null, constInstance.npaths, new WeightedCost(lexicon, null, constInstance), constInstance);
			}
			else{
				throw new RuntimeException("Invalid algorithm identifer, the value should be one of g, s, n, ns");
			}
			
			// The words are attached only after the algorithm has been built.
			constInstance.wordList = words;
			
			if(constInstance.wordList != null){
				// Every word's id is replaced by its array position, 0 to length-1.
				for(int i=0;i<constInstance.wordList.length;i++){
					constInstance.wordList[i].setId(i);
				}
			}
			
			if(constInstance.wordList == null)
				System.out.println("Read null words");
			else
				System.out.println("Read " + constInstance.wordList.length + "words.");
			algorithm.setLexiconObject(lexicon);
		}
		
	}
}
