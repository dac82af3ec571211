/*
 * Counts transitions between classes in an (n+2)-square matrix, where index 0 is the start and
 * index n+1 the end, and keeps each row's total in classFrequencies. Segmentations are fed in as
 * class sequences, and each step adds a value to one cell and to its row total.
 * getTransitionFrequencies returns either the live matrix or a randomized copy. In the copy,
 * counts are divided by a normalizer, unseen cells are filled from a Gaussian draw, and results
 * are rounded up with a floor of 1.
 */
package amorphous.model;

import amorphous.MyRandom;
import amorphous.math.AmorphousMath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

public class Transitions implements Serializable{
	
	private double[][] transitionFreqs;
	private int n;
	private double[] classFrequencies;
	
	public Transitions(int numberOfClasses){
		n = numberOfClasses;
		transitionFreqs = new double[n+2][n+2];
		classFrequencies = new double[n+2];
	}
	
	/**
	 * Expects the sequence to begin with 0 (asserted) and adds no end transition, so any end class
	 * must already be the last element.
	 */
	public void updateSegmentationWithEnd(List<Integer> classification, double value){
		assert(classification.get(0) == 0);
		
		for (int i = 1; i < classification.size(); i++) {
			transitionFreqs[classification.get(i - 1)][classification.get(i)] += value;
			classFrequencies[classification.get(i-1)] += value;
		}
	}
	/**
	 * Adds the start and end states itself. For n = 10 and classes [3, 5], cells [0][3], [3][5]
	 * and [5][11] each gain value, as do the totals of rows 0, 3 and 5.
	 */
	public void updateSegmentation(List<Integer> classification, double value){
		int previous = 0;
		
		for (Integer c  : classification) {
			transitionFreqs[previous][c] += value;
			classFrequencies[previous] += value;
			previous = c;
		}
		
		transitionFreqs[previous][n+1] += value;
		classFrequencies[previous] += value;
	}

	
	/**
	 * Replaces the matrix reference without copying and leaves classFrequencies unchanged, so
	 * keeping the row totals in step is up to the caller.
	 */
	public void setTransitionFrequencies(double[][] trans){
		this.transitionFreqs = trans;
	}
	
	public void createInitialTransitions(){
	}
	
	/**
	 * Adds to the cell and its row total rather than overwriting the count.
	 */
	public void setTransition(int fromState, int toState, double value){
		classFrequencies[fromState] += value;
		transitionFreqs[fromState][toState] += value;
	}

	public double[][] copyTransitions(){
		double[][] copy = new double[transitionFreqs.length][transitionFreqs[0].length];
		for (int i = 0; i < transitionFreqs.length; i++) {
			System.arraycopy(transitionFreqs[i], 0, copy[i], 0, transitionFreqs[0].length);
		}
		return copy;
	}
	
	/**
	 * Copies exactly classFrequencies.length values, so newFreqs needs at least n+2 entries.
	 */
	public void setClassFrequencies(double[] newFreqs){
		System.arraycopy(newFreqs, 0, classFrequencies, 0, classFrequencies.length);	
	}
	
	public double[] getclassFrequencies(){
		double[] copy = new double[classFrequencies.length];
		System.arraycopy(classFrequencies, 0, copy, 0, classFrequencies.length);
		return copy;
		
	}
	public double getTransitionFrequency(int state1, int state2){
		return transitionFreqs[state1][state2];
	}
	
	/**
	 * Returns the live matrix, so changes made by the caller alter this object's counts.
	 */
	public double[][] getTransitionFrequencies(){
		return transitionFreqs;
	}
	
	/**
	 * Works on a copy that is assumed square. "row" and "col" use per-row or per-column
	 * statistics; any other direction, null included, uses one set for the whole matrix. The
	 * normalizer is freqsum / (freqsum + mean * num_empty). For example, freqsum 10 and mean *
	 * num_empty 10 give 0.5, so a count of 3 becomes ceil(6.0) = 6.
	 */
	public double[][] getTransitionFrequencies(boolean randomizedBackwardsCost, MyRandom rnd, String direction) {
		if (!randomizedBackwardsCost) {
			return transitionFreqs;
		}
		double[][] transitionFreqs = new double[this.transitionFreqs.length][this.transitionFreqs.length];
		for (int i = 0; i < this.transitionFreqs.length; i++) {
			System.arraycopy(this.transitionFreqs[i], 0, transitionFreqs[i], 0, this.transitionFreqs.length);
		}
		if ("row".equals(direction)) {
			double[] mean = new double[this.transitionFreqs.length];
			double[] std = new double[this.transitionFreqs.length];
			double[] normalizer = new double[this.transitionFreqs.length];
			// 1st step, calculate means and stdevs
			for (int row = 0; row < this.transitionFreqs.length; row++) {
				double[] temp = AmorphousMath.getMeanAndStd(transitionFreqs[row], true);
				mean[row] = temp[0];
				std[row] = temp[1];
				DoubleStream ds = DoubleStream.of(transitionFreqs[row]);
				// Row mode counts cells below 1.0 as empty; the column and whole-matrix modes
				// count only exact zeros.
				long num_empty = ds.filter(value -> value<1.0).count();
				ds = DoubleStream.of(transitionFreqs[row]);
				double freqsum = ds.sum();
				normalizer[row] = freqsum / (freqsum + mean[row]*num_empty);
			}
			// 2nd step, randomize cost
			for (int row = 0; row < this.transitionFreqs.length; row++) {
				for (int col = 0; col < this.transitionFreqs.length; col++) {
					if (transitionFreqs[row][col] == 0) {
						// An unseen cell draws a value from the row's Gaussian, which is then
						// scaled like observed counts and rounded up.
						transitionFreqs[row][col] = Math.ceil(rnd.nextGaussian(mean[row], std[row])/normalizer[row]);
					} else {
						transitionFreqs[row][col] = Math.ceil(transitionFreqs[row][col]/normalizer[row]);
					}
					// An all-zero row gives NaN here (0/0 normalizer, no mean), which becomes 1 too.
					if (!(transitionFreqs[row][col]>=1)) {
						transitionFreqs[row][col] = 1; // don't make transitions which did not occur the biggest penalty out there
					}
				}
			}
		} else if ("col".equals(direction)) {
			double[] mean = new double[this.transitionFreqs.length];
			double[] std = new double[this.transitionFreqs.length];
			double[] normalizer = new double[this.transitionFreqs.length];
			// 1st step, calculate means and stdevs
			for (int col = 0; col < this.transitionFreqs.length; col++) {
				// Copies column col into a temporary array so the same statistics helper used for
				// rows applies.
				double[] tempFreq = new double[this.transitionFreqs.length];
				for (int row = 0; row < this.transitionFreqs.length; row++) {
					tempFreq[row] = transitionFreqs[row][col];
				}
				double[] temp = AmorphousMath.getMeanAndStd(tempFreq, true);
				mean[col] = temp[0];
				std[col] = temp[1];
				DoubleStream ds = DoubleStream.of(tempFreq);
				long num_empty = ds.filter(value -> value==0.0).count();
				ds = DoubleStream.of(tempFreq);
				double freqsum = ds.sum();
				normalizer[col] = freqsum / (freqsum + mean[col]*num_empty);
			}
			// 2nd step, randomize cost
			for (int row = 0; row < this.transitionFreqs.length; row++) {
				for (int col = 0; col < this.transitionFreqs.length; col++) {
					if (transitionFreqs[row][col] == 0.0) {
						transitionFreqs[row][col] = Math.ceil(rnd.nextGaussian(mean[col], std[col])/normalizer[col]);
					} else {
						transitionFreqs[row][col] = Math.ceil(transitionFreqs[row][col]/normalizer[col]);
					}
					// An all-zero column gives NaN here (0/0 normalizer, no mean), which becomes 1 too.
					if (!(transitionFreqs[row][col]>=1)) {
						transitionFreqs[row][col] = 1; // don't make transitions which did not occur the biggest penalty out there
					}
				}
			}
		} else {
			// Flattens row by row, with cell [row][col] at row*size+col, so one mean, deviation
			// and normalizer cover every cell.
			double[] tempFreq = new double[this.transitionFreqs.length*this.transitionFreqs.length];
			for (int row = 0; row < this.transitionFreqs.length; row++) {
				for (int col = 0; col < this.transitionFreqs.length; col++) {
					tempFreq[row*this.transitionFreqs.length+col] = transitionFreqs[row][col];
				}
			}
			double[] temp = AmorphousMath.getMeanAndStd(tempFreq, true);
			double mean = temp[0];
			double std = temp[1];
			DoubleStream ds = DoubleStream.of(tempFreq);
			long num_empty = ds.filter(value -> value==0.0).count();
			ds = DoubleStream.of(tempFreq);
			double freqsum = ds.sum();
			double normalizer = freqsum / (freqsum + mean*num_empty);
			for (int row = 0; row < this.transitionFreqs.length; row++) {
				for (int col = 0; col < this.transitionFreqs.length; col++) {
					if (transitionFreqs[row][col] == 0.0) {
						transitionFreqs[row][col] = Math.ceil(rnd.nextGaussian(mean, std)/normalizer);
					} else {
						transitionFreqs[row][col] = Math.ceil(transitionFreqs[row][col]/normalizer);
					}
					if (transitionFreqs[row][col]<1) {
						transitionFreqs[row][col] = 1; // don't make transitions which did not occur the biggest penalty out there
					}
				}
			}	
		}
		return transitionFreqs;
	}
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<n+2;i++){
			sb.append(Arrays.toString(transitionFreqs[i]));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Adds the other matrix cell by cell; trans must be at least as large in each dimension, and
	 * classFrequencies is not updated.
	 */
	public void addTransitionObject(Transitions trans) {
		for (int i=0; i<transitionFreqs.length; i++) {
            for (int j=0; j<transitionFreqs[i].length;j++) {
                transitionFreqs[i][j] += trans.transitionFreqs[i][j];
            }
        }
	}
	
	public int getDimensions() {
		return transitionFreqs.length;
	}

}
