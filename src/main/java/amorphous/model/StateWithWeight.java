/*
 * Keeps one state's morphs in a list ordered by morph id, found by a binary search whose negative
 * result encodes the insert slot. It also keeps two running totals: the frequencies added to the
 * state, and the summed morph weights. increaseMorphCount and decreaseMorphCount create or drop
 * entries as counters change, while addMorph and removeMorph move whole morphs in or out. Each
 * weight change subtracts the morph's old weight from classSize and adds the new one afterwards,
 * so the total stays current without a rescan.
 */
package amorphous.model;

import amorphous.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StateWithWeight implements State {

	private List<Morphable> morphList;         /** list of morphs, sorted by morph id */
	private double classFrequency = 0.0;      /** how much tokens of a class are at all */
	private double classSize = 0.0;           /** how much types from every morph */
	
	public int id;

	public StateWithWeight(int id, Constants constants){
		morphList = new ArrayList<Morphable>();
		this.id = id;
	}
	
	@Override
	public void increaseMorphCount(int morphId, double frequency, int wordIndex, int segIndex, int posIndex, Constants constants) {
		if(frequency < Double.MIN_VALUE){
			System.err.println("Can't be true!");
			System.exit(-3);
		}
		
		if(debug(morphId))
			System.out.println("Adding " + frequency + " from word " + wordIndex);
		
		classFrequency += frequency;

		int index = binarySearch(morphId);
		if (index < 0) {
			if(debug(morphId))
				System.out.println("Adding new value" + morphId + " to "+ this.id + " with freq. " + frequency);
			
			index = -(index + 1); // Translate a negative value to a valid insert position.
			morphList.add(index, new MorphWithWeight(morphId, constants));
		}
		assert(hasMorph(morphId));

		Morphable m = morphList.get(index);
		m.addFrequency(frequency);
		m.addCounter();
		
		// Adding a position can change the morph's weight, so the old weight is taken out first
		// and the new weight added after.
		classSize -= m.getWeight();
		m.addPositionInWord(wordIndex, segIndex, posIndex, constants);
		classSize += m.getWeight();
		
		if(debug(morphId))
			System.out.println("After operation: class size: "	+ classSize + "  classFreq: " + classFrequency() + " morph freq: " + m.getFrequency());
	}

	@Override
	public void decreaseMorphCount(int morphId, double frequency, int wordIndex, Constants constants){
		classFrequency += frequency;
	
		
		int index = binarySearch(morphId);
		if(index<0){
			System.err.println("Something is wrong!");
			System.err.println("The intended morph does not exist in the state!");
			System.err.println("MorphID: "+morphId+", freq: "+frequency+", state: "+this.id+", word Index: "+wordIndex);
			for (Morphable m : morphList) {
				System.out.println("\t-->  " + m.getId());
			}
			System.exit(1);
		}
		try {
			Morphable m = morphList.get(index);		
			if(m.getCounter() == 1){
				classSize -= m.getWeight();	 
				 morphList.remove(index);
				 // Resetting to exactly zero keeps floating-point leftovers from repeated add and
				 // subtract steps from persisting in an empty state.
				 if(morphList.isEmpty()){
					 classSize = 0.0;
					 classFrequency = 0.0;
				 }
			}else{
				m.addFrequency(frequency);
				m.decreaseCounter();
				classSize-= m.getWeight();
				m.removePositionInWord(wordIndex);
				classSize+= m.getWeight();
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			System.err.println("Index: "+index+" MorphId: "+morphId+" frequency: "+frequency+" wordIndex:  "+wordIndex+" classSize: "+classSize+" state id: "+id);
			System.out.println(Double.MIN_VALUE);
			System.exit(-1);
		}
		
	}
	

	@Override
	public void addMorph(Morphable another, Constants c){
		System.out.println("Adding morph");
		Throwable t = new Throwable();
		t.printStackTrace(System.out);
		
		classFrequency += another.getFrequency();
		int index = binarySearch(another.getId());
		if (index < 0) { //new entry
			System.out.println("Not found "+ another.getWeight());
			index = -(index + 1); // Translate a negative value to a valid insert position.
			morphList.add(index, another);
			
			classSize += another.getWeight();
		}else{ //entry already exists
			System.out.println("Found!");
			Morphable m = morphList.get(index);
			m.addFrequency(another.getFrequency());

			classSize -= m.getWeight();
			m.addPositionInWordLists(another);
			classSize += m.getWeight();
		}
	}
	
	@Override
	public void removeMorph(Morphable m, Constants c){
		classFrequency -= m.getFrequency();
	
		classSize -= m.getWeight();	 
		
		int index = binarySearch(m.getId());
		morphList.remove(index);
		if(morphList.isEmpty()){
			classSize = 0.0;
			classFrequency = 0.0;
		}
	}
	
	@Override
	public List<Morphable> getMorphList(){
		return this.morphList;
	}
	
	@Override
	public Morphable getMorph(int morphId){
		int index = binarySearch(morphId);
		if(index<0){
			return null;
		}
		return morphList.get(index);
	}
	
	@Override
	public double classSize() {
		return classSize;
	}

	@Override
	public double classFrequency() {
		return classFrequency;
	}
	

	/**
	 * For ids [3, 7, 9] and id 8, middle 1 (7 < 8) sets lower to 2, then middle 2 (9 > 8) sets
	 * upper to 1. The loop ends and -3 is returned, which callers turn into slot 2.
	 */
	private int binarySearch(int id) {
	      int middle = 0;
	      int lower = 0;
	      int upper = morphList.size() - 1;
	      
	      while ( lower <= upper ) {
	            middle = ( lower + upper ) / 2;
	            if ( morphList.get(middle).getId() == id )
	                  return middle;
	            else if (morphList.get(middle).getId() < id )
	                  lower = middle + 1;
	            else
	                  upper = middle - 1;
	          }

	      return -lower-1; // -(lower + 1), returns an negative value that indicates in which
	            			// position the new entry has to be inserted
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Morphable m :morphList) {
			sb.append(m.getId());
		}
		return sb.toString();
	}

	@Override
	public boolean hasMorph(Integer seg) {
		return binarySearch(seg) >= 0;
	}
	
	private boolean debug(int morphId){
		return false;
	}

	@Override
	public Map<Byte, Integer> getSymbolMap() {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	
}
