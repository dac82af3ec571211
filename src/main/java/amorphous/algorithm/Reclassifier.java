/*
 * Runs one greedy pass that moves morphs between classes. Classes are visited in random order, and
 * so are the morphs within each class. Each morph goes to whichever other class gives the most
 * negative incremental cost from the cost function. A move first shifts the transition weights of
 * every occurrence of the morph and rewrites the stored word classifications, then moves the morph
 * in the lexicon. The pass returns the total cost that the cost function reports afterwards.
 */
package amorphous.algorithm;

import amorphous.Constants;
import amorphous.cost.CostFunction;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Reclassifier {
	private Lexicon lexicon;
	private Transitions transitions; 
    private CostFunction cf;
    private Constants constants;
	
	public Reclassifier(Lexicon lex, Transitions trans, CostFunction cost, Constants constants) {
        lexicon = lex;
        transitions = trans;
        cf = cost;
        this.constants = constants;
    }
	
	public double reclassify(){

        // Randomly order the classes
        List<Integer> classNumbers = new ArrayList<>(this.constants.numberOfClasses);
        for(int i = 0; i < this.constants.numberOfClasses; i++) {
            classNumbers.add(i);
        }

        Collections.shuffle(classNumbers);

        //iterate over classes
        for (Integer C:classNumbers){

            int c = C; // unbox the integer

            List<Morphable> morphList = lexicon.getMorphList(c);

            // The loop walks its own shuffled list of ids and looks each morph up by id, so the
            // order is random and does not depend on the lexicon's list for class c.
            List<Integer> morphIndices = new ArrayList<>(morphList.size());
            for (Morphable m: morphList) {
                morphIndices.add(m.getId());
            }
            Collections.shuffle(morphIndices);

            for (int morphId : morphIndices){
                Morphable m = lexicon.getMorph(c, morphId);
                int bestClass = c;
                // Starting at 0 means a morph moves only when some class gives a strictly negative
                // incremental cost, and the strict < keeps the lowest-numbered class on ties.
                double bestCost = 0;
                //consider mappings to all classes
                for (int d = 0; d<this.constants.numberOfClasses; d++){
                    //get improvement in cost
                    if (d!=c){
                        double increasedCost = cf.getIncrementalCost(c, d, m);
                        if (increasedCost < bestCost){
                            bestCost = increasedCost;
                            bestClass = d;
                        }
                    }
                }

                //if reclassification improves the cost:
                if (bestClass!=c){
                    // Transitions must be updated first, while the word classifications still hold
                    // the old class c at the morph's positions; updateTransitions overwrites them.
                    updateTransitions(m, c, bestClass);
                    lexicon.removeMorph(m, c);
                    lexicon.addMorph(m, bestClass);
                }
            }

        }
        // The total cost is taken once, after every class has been processed.
        return cf.getCost();
    }

    /**
	 * Loop through the context of the morph that has changed classes and update transitions to reflect that change
	 */
	private void updateTransitions(Morphable m, int c, int bestClass) {
			// The word, position and segmentation index lists are read in parallel, one entry per
			// occurrence of the morph.
			for (int j = 0; j<m.getWordIndex().size(); j++){
				int wordIndex = m.getWordIndex().get(j);
				int posIndex = m.getPositionIndex().get(j);
				int segIndex = m.getSegmentationIndex().get(j);
				int s, t;
				// A source state is a class plus 1, with 0 for word start, and numberOfClasses is
				// the word-end target. For example, classification [2,5,1] with the morph at
				// position 0 moving from 2 to 4 gives s=0 and t=5: value is removed from (0,2) and
				// (3,5) and added to (0,4) and (5,5).
				if (posIndex == 0) {
					s = 0;
				}else{
					s = this.constants.wordList[wordIndex].getClassification(segIndex).get(posIndex-1)+1;
				}
				if (posIndex == this.constants.wordList[wordIndex].getClassification(segIndex).size()-1) {
					t = this.constants.numberOfClasses;
				}else{
					t = this.constants.wordList[wordIndex].getClassification(segIndex).get(posIndex+1);
				}
				// Each occurrence is weighted by the probability of the segmentation it appears
				// in.
				double value = this.constants.wordList[wordIndex].getSegmentationProb(segIndex);
				transitions.setTransition(s, c, -value);
				transitions.setTransition(s, bestClass, value);
				transitions.setTransition(c+1, t, -value);
				transitions.setTransition(bestClass+1, t, value);
				// Writing the new class back means a later occurrence in the same segmentation
				// sees bestClass as its neighbour when its s or t is computed.
				this.constants.wordList[wordIndex].getClassification(segIndex).set(posIndex, new Integer(bestClass));
			}
	}
}
