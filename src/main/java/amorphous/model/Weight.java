/*
 * Tracks, for one word, which segmentation paths have been counted (a 0/1 flag per path) and the
 * sum of their segmentation probabilities. A path's probability is added only when its flag first
 * turns on, so repeats through addWeight or mergeWeights never count it twice.
 */
package amorphous.model;

import amorphous.Constants;

import java.io.Serializable;

public class Weight implements Serializable {
	private byte[] segIndex;
	private double weight;
	private int wordId;
	private Constants constants;
	
	public Weight(int wordId, int segId, Constants constants) {
		this.constants = constants;
		this.wordId = wordId;

		segIndex = new byte[constants.npaths];
		segIndex[segId] = 1;
		weight = constants.wordList[wordId].getSegmentationProb(segId);
	}
	
	public double getWeight() {
		return weight;
	}
	
	public void addWeight(int segId) {
		if (segIndex[segId] != 1) {
			weight += constants.wordList[wordId].getSegmentationProb(segId);
			segIndex[segId] = 1;
		}
	}
	
	/**
	 * Merging weights from a different word exits with status -1.
	 */
	public void mergeWeights(Weight another) {
		if (wordId != another.wordId) {
			System.err.println("Trying to merge weights of two different words");
			System.exit(-1);
		}
		for (int i = 0; i < segIndex.length; i++){
			if ((segIndex[i] == 0) & (another.segIndex[i] == 1)) {
				weight += constants.wordList[wordId].getSegmentationProb(i);
				segIndex[i] = 1;
			}
		}
	}
	
	public int getWordId() {
		return wordId;
	}
	
	@Override
	public String toString() {		
		return Integer.toString(wordId) + " " + Double.toString(weight);
	}
}
