/*
 * Stores one lattice cell, identified by state and column. It holds the best cost so far, with
 * infinity meaning not reached, parent coordinates and a jump cost, morph and state, where -1
 * means none. It also holds the segment and class sequences of the path.
 */
package amorphous.algorithm;

import java.util.ArrayList;
import java.util.List;

public class ViterbiCell implements Comparable {
	
	public double cost = Double.POSITIVE_INFINITY;
	public List<Integer> segments;
	public List<Integer> classes;
	public double jumpCost = Double.POSITIVE_INFINITY;
	public int jumpMorph = -1;
	public int jumpState = -1;

    public int parentX = -1;
    public int parentY = -1;

	
	private int stateInedx;
	private int columnIndex;
	
	private double selectionValue;
    
    
    public ViterbiCell(int state, int column) {
    	segments = new ArrayList<Integer>();
    	classes = new ArrayList<Integer>();
    	this.stateInedx = state;
    	this.columnIndex = column;
    }
	
	@Override
	public String toString() {
		// Prints the cost and the last class, or "-" when no class has been recorded.
		return Double.toString(cost)+":"+(classes.size()>0?classes.get(classes.size()-1):"-");
	}


	@Override
	public int compareTo(Object other) {
		// Every call throws, so sorting cells or placing them in a sorted collection fails at
		// runtime.
		throw new RuntimeException("Is this really being used? In the new implementation there is no need to sort the cells.");
	}
	
	/**
	 * The value is stored and returned unchanged; this class never reads it itself.
	 */
	public void setSelectionValue(double val) {
		selectionValue = val;
	}
	
	public double getSelectionValue() {
		return selectionValue;
	}
	
	/**
	 * @return the stateInedx
	 */
	int getState() {
		return stateInedx;
	}

	/**
	 * @return the columnIndex
	 */
	int getColumn() {
		return columnIndex;
	}

}
