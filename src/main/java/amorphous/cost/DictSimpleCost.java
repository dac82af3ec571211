/*
 * Computes a code length for a morph lexicon from three parts. The first is the cost of spelling
 * each distinct morph once in an entropy-coded dictionary of bytes plus end markers. The second is
 * the cost of telling which entries each class uses, and the third is the transition and emission
 * costs taken from SimpleCost. getCost2 gives the spelling cost when a morph listed under several
 * classes is spelled each time. Only getCost, getCost2, the setters and the factory work; the
 * other CostFunction methods throw UnsupportedOperationException.
 */
package amorphous.cost;

import amorphous.Constants;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Implementation of compression cost that takes into account that one letter
 * only takes the space it takes in the lexicon once, whereas simple cost may
 * count the same letter several times
 */
public class DictSimpleCost implements CostFunction {
	
	private Lexicon lexicon;
	private Transitions transitions;
	private Constants constants;
	
	
	public DictSimpleCost(Lexicon lex, Transitions trans, Constants constants) {
		lexicon = lex;
		transitions = trans;
		this.constants = constants;
	}
	
	public double getCost2() {
		long totalSymbols = 0;
		
		Hashtable<Integer, Double> freqs = new Hashtable<Integer, Double>(32);
		// Key -1 counts end-of-entry markers, one per morph spelled, and is printed as '$'.
		freqs.put(-1, 0.0); // for amount of lines in dictionary
		
		for (int c = 0; c < constants.numberOfClasses; ++c) {
			for (Morphable m : lexicon.getMorphList(c)) {
				for (byte b : constants.allMorphs[m.getId()]) {
                    ++totalSymbols;
                    double prevFreq = 0;
                    if (freqs.containsKey((int) b)) {
                        prevFreq = freqs.get( (int) b);
                    }
                    freqs.put((int) b, prevFreq + 1);
                }
                freqs.put(-1, freqs.get(-1) + 1);
                // The marker counts as a symbol too, so a 4-byte morph adds 5 to the total.
                ++totalSymbols;
			}
		}
		
		for (int b : freqs.keySet()) { //Show symbol, count and probability
			char ch;
			if (b == -1) {
				ch='$';
			} else {
				// Keys are signed byte values; masking with 0xFF turns, for example, -61 into
				// index 195 of the charset table.
				ch = constants.customCharsetIndex[b & 0xFF];
			}
			System.out.println(ch+ "\t" 
				+ freqs.get(b) + "\t"
				+(freqs.get(b)/totalSymbols));
		}
		
		//Transform to code lengths
		for (int b: freqs.keySet()) {
			// Each count becomes its code length -log2(count/total), so 5 of 20 symbols gives 2
			// bits, which the next loop charges per occurrence.
			freqs.put(b, -Math.log(freqs.get(b)/totalSymbols)/Math.log(2));
		}
		
		// Compute lexicon cost when coding everything with duplicates
		double lexCost = 0;
		for (int c = 0; c < constants.numberOfClasses; ++c) {
			for (Morphable m: lexicon.getMorphList(c)) {
				for (byte b: constants.allMorphs[m.getId()]) {
					lexCost += freqs.get((int) b);
				}
				lexCost += freqs.get(-1);
			}
		}
		System.out.println("Coding everything with duplicates using prob.: " + lexCost);
		System.out.println("Number of symbols: " + totalSymbols);
		return lexCost;

	}

    /**
     * Calculates and returns the total cost of the data.
     *
     * @return Total code length of the data.
     */
    @Override
    public double getCost() {
        PrintStream out = System.out;

        double dictCodeLength = 0;
        double lexCodeLength = 0;
        double transitonsCodeLength = 0;
		double emissionsCodeLength = 0;

        // Holds the morph ids already spelled, so a morph listed in several classes adds its bytes
        // to the counts only once.
        HashSet<Integer> coded = new HashSet<Integer>();

        Hashtable<Integer, Double> freqs = new Hashtable<Integer, Double>(32);
        int totalSymbols = 0;

        freqs.put(-1, 0.0); // for amount of lines in dictionary

        for (int c = 0; c < constants.numberOfClasses; ++c) {
            for (Morphable m : lexicon.getMorphList(c)) {
                if (coded.contains(m.getId())) {
                    continue;
                }
                for (byte b : constants.allMorphs[m.getId()]) {
                    ++totalSymbols;
                    double prevFreq = 0;
                    if (freqs.containsKey((int) b)) {
                        prevFreq = freqs.get( (int) b);
                    }
                    freqs.put((int) b, prevFreq + 1);

                }
                freqs.put(-1, freqs.get(-1) + 1);
                ++totalSymbols;
                coded.add(m.getId());

            }
        }

        // Printed for inspection only; the table does not change the returned cost.
        for (int b : freqs.keySet()) { //Show symbol, count and codelength for symbol
            char ch;
            if (b == -1) {
                ch = '$';
            } else {
                ch = constants.customCharsetIndex[b & 0xFF];
            }
            out.println(ch + "\t" + freqs.get(b) + "\t"
                    + (-Math.log(freqs.get(b) / totalSymbols) / Math.log(2)));
        }


        // Compute lexicon cost when coding everything with probabilities
		// for each symbol
        double maxFreq = -1;
        for (int b : freqs.keySet()) {
            if (freqs.get(b) > maxFreq) {
                maxFreq = freqs.get(b);
            }

            double costForSymbol;
            costForSymbol = -Math.log(freqs.get(b) / totalSymbols) / Math.log(2);
            // Summing count times -log2(count/total) over all symbols gives the Shannon code
            // length of the whole dictionary; counts 2 and 2 out of 4 cost 4 bits.
            dictCodeLength += freqs.get(b) * costForSymbol;

        }

        // A largest count of 100 needs 7 bits, and 7 in turn needs 3 bits. So the header adds 3+1
        // and then 3 bits, and then 7 bits for each key in freqs, markers included.
        int numBitsForLength = (int) Math.ceil(Math.log(maxFreq) / Math.log(2));

        int numBitsForNumBitsForLength = (int) Math.ceil(Math.log(numBitsForLength) / Math.log(2));

        // unary coded length of bits needed for length
        dictCodeLength += numBitsForNumBitsForLength + 1;
        // length coded with bits
        dictCodeLength += numBitsForNumBitsForLength;
        // one length entry per line in dictionary
        dictCodeLength += freqs.keySet().size() * numBitsForLength;

        // class information plus choice of each class's morphs among all coded morphs
        lexCodeLength = (constants.numberOfClasses ) * Math.log(coded.size() + 1) / Math.log(2);
        int n, k;
        for (int c = 0; c < constants.numberOfClasses; ++c) {
            // Every morph in a class was added to coded above, so n is at least k when a class's
            // ids are distinct, and n - k + 1 stays positive.
            n = coded.size();
            k = lexicon.getMorphList(c).size();
            lexCodeLength += AmorphousMath.log2Gamma(n + 1) - AmorphousMath.log2Gamma(k + 1) - AmorphousMath.log2Gamma(n - k + 1);
        }

        SimpleCost simpleCost = new SimpleCost(lexicon, transitions, constants);
        transitonsCodeLength = simpleCost.getTransitionsCodeLength();
        // Only element 1, the emission part, is kept from SimpleCost; the lexicon part is replaced
        // by the dictionary and lexicon lengths computed above.
        emissionsCodeLength = simpleCost.getLexiconAndEmissionsCodeLength()[1];

        return dictCodeLength + lexCodeLength + transitonsCodeLength + emissionsCodeLength;

	}


    @Override
    public double getIncrementalCost(int oldClass, int newClass, Morphable m){
        throw new UnsupportedOperationException("Not supported yet.");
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
    public double getEmissionCost(int state, int mId){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double[][] getTransitionCosts(boolean randWeightTransitionProbs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getCostOfWord(Word w){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getRealCost() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CostFunction CostFunctionFactory(Lexicon lexicon, Transitions transitions, Constants constants) {
        // Builds a new instance from the given arguments; this instance's own fields are not used.
        return new DictSimpleCost(lexicon, transitions, constants);
    }
}
