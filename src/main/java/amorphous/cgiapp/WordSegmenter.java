/*
 * Loads a saved segmentation model and segments words with it. main runs a stdin loop that prints
 * plain text or CGI HTML; the constructor plus segment serve programmatic callers. Both paths read
 * the segmentation files, set fixed model settings, initialize morphs, build a SimpleCost and a
 * SimulatedAnnealing, register every loaded word and fill a dictionary of known words with their
 * costs. For an unknown word, every substring gets a morph index, with new ones appended to the
 * shared morph table, and the word is resegmented and then cached. All state is static, so
 * building an instance replaces what main or an earlier instance set up.
 */
package amorphous.cgiapp;

import amorphous.Constants;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.CostFunction;
import amorphous.cost.SimpleCost;
import amorphous.input.ModelIO;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WordSegmenter {

	private static String charIndexFileName ;
	private static String morphFileName ;
	private static String segFileName ;
	private static int numberOfClasses ;
	/**
	 * Passed to every Lexicon built here; nothing in this class changes it.
	 */
	private static boolean npaths = false;
	private static String format;
	
	private static HashMap<String, Word> dictionary;
	private static SearchAlgorithm algorithm;
	private static Constants constInstance;
	
	public static void main(String args[]) {
		try {
			// The assert runs only with assertions enabled; otherwise too few arguments fail with
			// ArrayIndexOutOfBoundsException, which the catch below prints.
			assert (args.length >= 4) : "Incorrect number of arguments";
			
			numberOfClasses = Integer.parseInt(args[0]);
			charIndexFileName = args[1];
			morphFileName = args[2];
			segFileName = args[3];
			
			// With no fifth argument format stays null, and output is HTML; only the exact value
			// "text" selects plain output.
			if(args.length > 4)
				format = args[4];
			
			// A CGI header, ended by the blank line that follows it, must come before anything else
			// is printed, and only once.
			if(!"text".equals(format)) {
				System.out.println("Content-Type: text/html");
				System.out.println("");
				System.out.println("<title>Segmentation based on model</title>");
			}
			
			constInstance = new Constants();

			System.out.println("Loading existing segmentations....");
			// The later steps read customCharsetIndex and wordList from constInstance, after this
			// call.
			ModelIO.readWordsFromSegFile(charIndexFileName, morphFileName, segFileName, constInstance);
			
			//default forward-backward algorithm
	
			constInstance.setDP_Direction(Constants.DPDirection.BOTH);
			
			constInstance.numberOfClasses = numberOfClasses;
			constInstance.segmentationProb = 5;
			constInstance.setDirectionality(Constants.Directionality.NON_DIRECTIONAL);
			
			//set the number of bits to encode an edge symbol
			constInstance.setNumBitsForOneSymbol(Math.log(constInstance.customCharsetIndex.length +1)/Math.log(2));
			
			Lexicon lexicon = new Lexicon(numberOfClasses, npaths, constInstance);
			Transitions transitions = new Transitions(numberOfClasses);
			
			Initializator initializator = new Initializator(lexicon, transitions, constInstance);
			// Morphs are initialized before the cost function is built and before any word is
			// registered.
			initializator.initializeMorphs();
	
			CostFunction costFunction = new SimpleCost(lexicon, transitions, constInstance);
		
			algorithm = new SimulatedAnnealing(lexicon, transitions, costFunction, true, constInstance);
			
			// All loaded words are registered with no compensation and no excluded words.
			algorithm.registerAllWords(constInstance.wordList, false, null);
			
			dictionary = new HashMap<String, Word>();
			for(Word word : constInstance.wordList) {
				dictionary.put(word.wordString(constInstance), word);
				// Each word's cost is taken after every word has been registered, so it reflects
				// the full model.
				word.setCost(costFunction.getCostOfWord(word));
			}
			System.out.println("Loading complete!");
			
			BufferedReader reader = new  BufferedReader(new InputStreamReader(System.in));
			// The loop ends when readLine returns null at end of input, or when an exception reaches
			// the catch below.
			while(true) {
				System.out.print("> ");
		        String inputString = reader.readLine();
				if(inputString == null)
					break;
				ArrayList<Word> wordList = new ArrayList<Word>();
				
				// Splits on each single space or newline; the empty tokens of repeated spaces or an
				// empty line are skipped.
				for(String word_str : inputString.split(" |\n")) {
					if(word_str.isEmpty())
						continue;
					
					// An unseen word gets its substring morph list, is resegmented without
					// deregistering, and is cached, so repeats reuse that result.
					Word newWord = dictionary.getOrDefault(word_str,
							new Word(word_str, 1, constInstance));
					if(!dictionary.containsKey(word_str)) {
						setWordMorph(newWord, constInstance);
						algorithm.resegmentWord(newWord, false, false);
						dictionary.put(word_str, newWord);
					}
					wordList.add(newWord);
					
				}
				if("text".equals(format))
					stringOutput(wordList, constInstance);
				else htmlOutput(wordList, constInstance);
				
			}
		
		}catch(Exception ex) {
			// Any exception ends the session, and its stack trace goes to stdout, where a CGI
			// client will see it.
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Performs the same setup as main but prints no CGI header, and it overwrites the static
	 * state.
	 */
	public WordSegmenter(String[] args) throws Exception, IOException, FileNotFoundException, ClassNotFoundException {

			assert (args.length >= 4) : "Incorrect number of arguments";
			
			numberOfClasses = Integer.parseInt(args[0]);
			charIndexFileName = args[1];
			morphFileName = args[2];
			segFileName = args[3];
			
			constInstance = new Constants();

			System.out.println("Loading existing segmentations....");
			ModelIO.readWordsFromSegFile(charIndexFileName, morphFileName, segFileName, constInstance);
			
			//forward-backward algorithm
			constInstance.setDP_Direction(Constants.DPDirection.BOTH);
			
			constInstance.numberOfClasses = numberOfClasses;
			constInstance.segmentationProb = 5;
			constInstance.setDirectionality(Constants.Directionality.NON_DIRECTIONAL);
			
			//set the number of bits to encode an edge symbol
			constInstance.setNumBitsForOneSymbol(Math.log(constInstance.customCharsetIndex.length +1)/Math.log(2));
			
			Lexicon lexicon = new Lexicon(numberOfClasses, npaths, constInstance);
			Transitions transitions = new Transitions(numberOfClasses);
			
			Initializator initializator = new Initializator(lexicon, transitions, constInstance);
			initializator.initializeMorphs();
	
			CostFunction costFunction = new SimpleCost(lexicon, transitions, constInstance);
		
			algorithm = new SimulatedAnnealing (lexicon, transitions, costFunction, true, constInstance);
			
			algorithm.registerAllWords(constInstance.wordList, false, null);
			
			dictionary = new HashMap<String, Word>();
			for(Word word : constInstance.wordList) {
				dictionary.put(word.wordString(constInstance), word);
				word.setCost(costFunction.getCostOfWord(word));
			}
			System.out.println("Loading complete!");
			

	}
	
	/**
	 * Results keep the input order and length.
	 */
	public String[] segment(String words[]) throws Exception
	{
		String[] results = new String[words.length];
		for(int i = 0; i < words.length; i++)
			results[i] = segment(words[i]);
		return results;
	}
	
	public String segment(String word_str) throws Exception {
		Word newWord = dictionary.getOrDefault(word_str,
				new Word(word_str, 1, constInstance));
		if(!dictionary.containsKey(word_str)) {
			setWordMorph(newWord, constInstance);
			algorithm.resegmentWord(newWord, false, false);
			dictionary.put(word_str, newWord);
		}
		String result = "";
		List<Integer> classification = newWord.getClassification();
		List<Integer> segmentation = newWord.getSegmentation();
		
		// Classification and segmentation are parallel lists. A word split into "un" with class 2
		// and "do" with class 0 yields "un 2 do 0 " followed by five spaces and the cost to four
		// decimals, using the default locale.
		for (int i = 0; i < classification.size(); i++) {
			for(Byte b : constInstance.allMorphs[segmentation.get(i)])
	    		result += constInstance.customCharsetIndex[b & 0xFF];
	    	
			result += " ";
	    	result += Integer.toString(classification.get(i));
	    	result += " ";
		}
		result += String.format("     %.4f", newWord.getCost());
		return result;
	}
	
	private static void stringOutput(ArrayList<Word> wordList, Constants constInstance) {
		for (Word newWord : wordList) {
			List<Integer> classification = newWord.getClassification();
			List<Integer> segmentation = newWord.getSegmentation();
			
			for (int i = 0; i < classification.size(); i++) {
				for(Byte b : constInstance.allMorphs[segmentation.get(i)])
		    		System.out.print(constInstance.customCharsetIndex[b & 0xFF]);
		    	
		    	System.out.print(" ");
		    	System.out.print(Integer.toString(classification.get(i)));
		    	System.out.print(" ");
			}
			// A tab separates the morphs from the cost.
			System.out.println(String.format("	%.4f", newWord.getCost()));
		}
	}
	
	private static void htmlOutput(ArrayList<Word> wordList, Constants constInstance) {
		// The CGI header and title are printed once, by main.
		System.out.println("<h1>Segmentations:</h1>");
		for (Word newWord : wordList) {
			System.out.println("<p>");
			// The word text and morph characters come from input and the loaded model, so each is
			// escaped before it is written into HTML.
			System.out.println(escapeHtml(newWord.wordString(constInstance)));
			List<Integer> classification = newWord.getClassification();
			List<Integer> segmentation = newWord.getSegmentation();
			
			for (int i = 0; i < classification.size(); i++) {
				for(Byte b : constInstance.allMorphs[segmentation.get(i)])
		    		System.out.print(escapeHtml(String.valueOf(constInstance.customCharsetIndex[b & 0xFF])));
		    	
		    	System.out.print(" ");
		    	System.out.print(Integer.toString(classification.get(i)));
		    	System.out.print(" ");
			}	
			System.out.print(String.format("	%.4f", newWord.getCost()));
			System.out.print("\n");
			System.out.println("</p>");
		}
	}
	
	/**
	 * Replaces the five HTML special characters; for example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	// Collects the morph index of every substring of the word, adding unknown substrings to the morph list
	private static void setWordMorph(Word w, Constants constInstance) {
        byte[] word = w.getWord();
        int wordLength = w.length();
        int position = -1;
        // A word of length n has n(n+1)/2 substrings. Length 3 gives 6 entries in the order (0,1),
        // (0,2), (0,3), (1,2), (1,3), (2,3).
        int[] morphList = new int[wordLength * (wordLength + 1) / 2];
        int counter = 0;
        byte[] subword = null;
        for (int i = 0; i < wordLength; i++)
            for (int j = i + 1; j < wordLength + 1; j++) {
                subword = new byte[j - i];
                System.arraycopy(word, i, subword, 0, subword.length);
                position = Initializator.binarySearch(subword, constInstance);
                // A negative search result means the substring is not in the table yet, so it is
                // appended.
                if (position < 0) {
                    position = updateAllMorph(subword, constInstance);
                }
                morphList[counter] = position;
                counter++;
            }
        w.setMorphList(morphList);
    }
	
	/**
	 * Each call copies the whole morph table into a list, appends a copy of the subword and
	 * rebuilds the array. It returns the old allMorphsCount as the new index, then sets the count
	 * to the new size and adds the subword to the trie.
	 */
	private static int updateAllMorph(byte[] subword, Constants constInstance) {
        ArrayList<byte[]> morphBytesList = new ArrayList<byte[]>();
        morphBytesList.addAll(Arrays.asList(constInstance.allMorphs));
        int morphIdx = constInstance.allMorphsCount;
        morphBytesList.add(Arrays.copyOf(subword, subword.length));
        byte[][] morphBytes = new byte[morphBytesList.size()][];
        morphBytesList.toArray(morphBytes);
        constInstance.allMorphsCount = morphBytesList.size();
        constInstance.setAllMorphs(morphBytes);
        constInstance.trie.addWord(subword);
        return morphIdx;
    }

}
