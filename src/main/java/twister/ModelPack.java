/*
 * Carries model state between Twister steps as a Value. A Lexicon and Transitions are snapshotted
 * into plain arrays, with one list of morph tuples per class. getBytes serializes them, fromBytes
 * reads them back, and getFinalLexicon and getFinalTransition turn them back into objects. The
 * action string written first decides the layout: the deregister action carries only (class index,
 * morph id) pairs, and any other action carries round, temperature, the square transition matrix,
 * class frequencies, the per-class morph tuples and the flags. add sums packs from several workers
 * into one. random and temperatureAlpha are never serialized.
 */
package twister;

import amorphous.Constants;
import amorphous.MyRandom;
import amorphous.model.Lexicon;
import amorphous.model.Morph;
import amorphous.model.MorphWithWeight;
import amorphous.model.Morphable;
import amorphous.model.Transitions;

import cgl.imr.base.SerializationException;
import cgl.imr.base.TwisterException;
import cgl.imr.base.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Serializable model state exchanged between workers: lexicon, transitions,
 * class frequencies, cost and control flags, or a list of morphs to
 * deregister.
 */
public class ModelPack implements Value {
	/**
	 * Outer index is the class. Each tuple holds morph id, frequency, counter and weight, in the
	 * order of first() through fourth().
	 */
	private Vector<Vector<ThreeTuple>> lexVector = null;
	/**
	 * Square matrix. getTransitionObject passes its length minus 2 as the class count, so a 17x17
	 * matrix becomes Transitions(15).
	 */
	private double[][] transition = null;
	/**
	 * Same length as the transition matrix; fromBytes reads one value per row.
	 */
	private double[] classFrequencies = null;
	boolean writeWords;
	/**
	 * Stays -1 until setRound or fromBytes sets it.
	 */
	int round = -1;
	private double temperature = 0;
	private double temperatureAlpha;
	private MyRandom random;
	private double cost;
	private boolean greedyPhase;
	private boolean useFadingWindow;
	/**
	 * Filled and written only for the deregister action.
	 */
	private List<Pair<Integer, Integer>> morphsToDeregister = null;
	/**
	 * Must be set before getBytes. A null action makes writeUTF throw, and that is wrapped into
	 * SerializationException.
	 */
	private String actionName = null;
	private int numWordsDeregistered;
	
	/**
	 * Summed across packs by add and carried as a long in the stream.
	 */
	private long timeCost = 0;

	public int getNumWordsDeregistered() {
		return numWordsDeregistered;
	}

	public void setNumWordsDeregistered(int numWordsDeregistered) {
		this.numWordsDeregistered = numWordsDeregistered;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	/**
	 * 
	 * @param lex
	 * @param transitions
	 * @param writeWords
	 *            <code>true</code> if the words must be written to the log file
	 *            or not.
	 * @param temperature
	 *            the current temperature.
	 * @param cost
	 * @throws TwisterException
	 */
	public ModelPack(Lexicon lex, Transitions transitions, boolean writeWords, double temperature, double cost) throws TwisterException {
		// A null lexicon or null transitions leave their arrays null. getBytes reads
		// transition.length, so such a pack can be serialized only with the deregister action. The
		// constructor does not set the action.
		if (lex != null) {
			lexVector = getLexVector(lex);
		}

		if (transitions != null) {
			transition = getTransitionArray(transitions);
			classFrequencies = getClassFrequencies(transitions);
		}

		this.writeWords = writeWords;
		this.temperature = temperature;
		this.cost = cost;
	}

	/**
	 * Empty Constructor for de-serialization
	 */
	public ModelPack() {
	}

	public Transitions getFinalTransition() {
		return getTransitionObject(transition);
	}

	public Lexicon getFinalLexicon(Lexicon baseLexicon) {
		return toLexicon(lexVector, baseLexicon);
	}

	/**
	 * Reads in exactly the order getBytes writes. It fills this existing object, so any field that
	 * is not in the stream keeps its previous value.
	 */
	public void fromBytes(byte[] bytes) throws SerializationException {

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		DataInputStream input = new DataInputStream(byteArrayInputStream);

		try {
			String action = input.readUTF();
			setAction(action);
			
			if(action.equals(Constants.DEREGISTER_WORDS_ACTION)){
				morphsToDeregister = new ArrayList<>();
				int numMorphs = input.readInt();
				for(int i=0;i<numMorphs;i++){
					int classIndex = input.readInt();
					int morphId = input.readInt();
					morphsToDeregister.add(Pair.of(classIndex, morphId));
				}
			}
			
			// Deregister packs end here. Round, matrices, lexicon and flags stay as they were
			// before this call.
			if(action.equals(Constants.DEREGISTER_WORDS_ACTION))
				return; 
				
			round = input.readInt();
			temperature = input.readDouble();
			
			// One dimension sizes the matrix, the class frequency array and the number of class
			// lists.
			int dim = input.readInt();

			transition = new double[dim][dim];

			for (int i = 0; i < dim; i++) {
				for (int j = 0; j < dim; j++) {
					transition[i][j] = input.readDouble();
				}
			}

			classFrequencies = new double[dim];
			for (int i = 0; i < dim; i++) {
				classFrequencies[i] = input.readDouble();
			}

			lexVector = new Vector<>();

			// Each class list is prefixed by its size, followed by that many (int, double, int,
			// double) tuples.
			for (int i = 0; i < dim; i++) {
				int classSize = input.readInt();
				lexVector.add(new Vector<ThreeTuple>());
				for (int d = 0; d < classSize; d++) {
					int index = input.readInt();
					double freq = input.readDouble();
					int count = input.readInt();
					double weight = input.readDouble();
					lexVector.get(lexVector.size()-1).add(new ThreeTuple(index, freq, count, weight));
				}
			}

			writeWords = input.readBoolean();
			cost = input.readDouble();
			greedyPhase = input.readBoolean();
			useFadingWindow = input.readBoolean();
			numWordsDeregistered = input.readInt();
			timeCost = input.readLong();
			
			input.close();
		} catch (IOException ex) {
			throw new SerializationException(ex);
		}
	}

	@Override
	public byte[] getBytes() throws SerializationException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
		
		byte[] bytes = null;
		
		try {
			output.writeUTF(getAction());
			
			if(getAction().equals(Constants.DEREGISTER_WORDS_ACTION)){
				output.writeInt(morphsToDeregister.size());
				for(Pair<Integer, Integer> badMorph: morphsToDeregister){
					output.writeInt(badMorph.getLeft());
					output.writeInt(badMorph.getRight());
				}
			}
			
			if(getAction().equals(Constants.DEREGISTER_WORDS_ACTION)){
				output.flush();
				return byteArrayOutputStream.toByteArray();
			}
			
			output.writeInt(round);
			output.writeDouble(temperature);
			
			// dim is taken from the matrix and then drives the class frequency and lexicon loops
			// too.
			int dim = transition.length;
			output.writeInt(dim);

			for (int i = 0; i < dim; i++) {
				for (int j = 0; j < dim; j++) {
					output.writeDouble(transition[i][j]);
				}
			}

			for (int i = 0; i < dim; i++) {
				output.writeDouble(classFrequencies[i]);
			}

			for (int i = 0; i < dim; i++) {
				Vector<ThreeTuple> v = lexVector.get(i);
				output.writeInt(v.size());

				for (int d = 0; d < v.size(); d++) {
					output.writeInt(v.get(d).first());
					output.writeDouble(v.get(d).second());
					output.writeInt(v.get(d).third());
					output.writeDouble(v.get(d).fourth());
				}
			}

			output.writeBoolean(writeWords);
			output.writeDouble(cost);
			output.writeBoolean(greedyPhase);
			output.writeBoolean(useFadingWindow);
			output.writeInt(numWordsDeregistered);
			
			output.writeLong(timeCost);
			output.flush();
			bytes = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream = null;
			output = null;
		} catch (IOException ex) {
			throw new SerializationException(ex);
		} catch (Exception ex) {
			System.err.println(ex);
			ex.printStackTrace(System.err);
			throw new SerializationException(ex);
		}
		return bytes;
	}

	public static void main(String[] args) throws SerializationException {
	}

	/**
	 * Classes are numbered 0 to lexicon.size()-1, and the morphs in each keep the order
	 * getMorphList gives.
	 */
	private Vector<Vector<ThreeTuple>> getLexVector(Lexicon lexicon) {
		Vector<Vector<ThreeTuple>> result = new Vector<>();
		for (int i = 0; i < lexicon.size(); i++) {
			Vector<ThreeTuple> _class = new Vector<>();
			for (Morphable morph : lexicon.getMorphList(i)) {
				_class.add(new ThreeTuple(morph.getId(), morph.getFrequency(), morph.getCounter(), morph.getWeight()));
			}
			result.add(_class);
		}
		return result;
	}

	/**
	 * The position of each class in lexVector becomes its class index in the new lexicon.
	 */
	private Lexicon toLexicon(Vector<Vector<ThreeTuple>> lexVector, Lexicon baseLexicon) {
		if (baseLexicon == null)
			System.out.println("baseLexicon is null");

		Lexicon lex = new Lexicon(baseLexicon.getNumClasses(), baseLexicon.isNPaths(), baseLexicon.getConstInst());

		int i = 0;
		for (Vector<ThreeTuple> _class : lexVector) {
			for (ThreeTuple morph : _class) {
				Morphable morphable;
				// Only an n-path base lexicon keeps the weight; plain Morph objects drop fourth().
				if (baseLexicon.isNPaths()) {
					morphable = new MorphWithWeight(morph.first(), baseLexicon.getConstInst());
					((MorphWithWeight) morphable).setWeight(morph.fourth());
				} else
					morphable = new Morph(morph.first(), baseLexicon.getConstInst());
				// The frequency is added to a newly made morph, so it ends up equal to the stored
				// value.
				morphable.addFrequency(morph.second());
				morphable.setCounter(morph.third());
				lex.addMorph(morphable, i);
			}
			i++;
		}

		return lex;
	}

	private double[] getClassFrequencies(Transitions transitions) {
		return transitions.getclassFrequencies();
	}

	private double[][] getTransitionArray(Transitions transitions) {
		int dimensions = transitions.getDimensions();
		double[][] result = new double[dimensions][dimensions];

		for (int i = 0; i < dimensions; i++) {
			for (int j = 0; j < dimensions; j++) {
				result[i][j] = transitions.getTransitionFrequency(i, j);
			}
		}

		return result;
	}

	/**
	 * The class frequencies come from this pack's field, not from the argument.
	 */
	private Transitions getTransitionObject(double[][] transition) {
		Transitions transitions = new Transitions(transition.length - 2);

		transitions.setTransitionFrequencies(transition);
		transitions.setClassFrequencies(classFrequencies);

		return transitions;
	}

	/**
	 * Sums another pack into this one. On the first call, this pack takes the other pack's arrays
	 * by reference (so later sums write into them), its deregistered count and its time cost.
	 */
	void add(ModelPack model) throws TwisterException {
		// A null matrix marks the first call.
		if (transition == null) {
			transition = model.transition;
			lexVector = model.lexVector;
			classFrequencies = model.classFrequencies;
			numWordsDeregistered = model.numWordsDeregistered;
			timeCost = model.getTimeCost();
			
			return;
		}
		
		this.numWordsDeregistered += model.numWordsDeregistered;
		
		this.timeCost += model.getTimeCost();

		// Dimension checks run after the counters have already been summed, so a mismatch leaves
		// them changed.
		if (model.transition.length != transition.length) {
			throw new TwisterException("transition matrix dimensions do not match");
		}

		for (int i = 0; i < transition.length; i++) {
			if (model.transition[i].length != transition[i].length) {
				throw new TwisterException("transition matrix dimensions do not match");
			}
			// Assumes both class frequency arrays have as many entries as the matrix has rows.
			classFrequencies[i] += model.classFrequencies[i];
			for (int j = 0; j < transition[i].length; j++) {
				transition[i][j] += model.transition[i][j];
			}
		}
		if (lexVector.size() != model.lexVector.size()) {
			throw new TwisterException("number of classes do not match");
		}

		// merge morphs with the same id by summing frequency and counter and keeping the larger
		// weight, since partitions hold different words
		for (int i = 0; i < lexVector.size(); i++) {
			Vector<ThreeTuple> newLex = model.lexVector.get(i);

			for (ThreeTuple p : newLex) {
				boolean found = false;
				// Linear search per incoming tuple. Removing and re-adding moves the merged tuple
				// to the end of the list, and the break stops iteration over the changed list.
				// Example: existing (7, 2.0, 3, 0.5) plus incoming (7, 1.0, 1, 0.8) gives (7, 3.0,
				// 4, 0.8).
				for (ThreeTuple existing : lexVector.get(i)){
					if(existing.first()==p.first()){
						found = true;
						lexVector.get(i).remove(existing);
						lexVector.get(i).add(new ThreeTuple(p.first(), p.second() + existing.second(), p.third() + existing.third(), Math.max(p.fourth(), existing.fourth())));
						break;
					}
				}
				// Ids not yet in this class are appended as copies.
				if(!found){
					lexVector.get(i).add(new ThreeTuple(p.first(), p.second(), p.third(), p.fourth()));
				}
			}
		}
	}

	boolean isWriteWords() {
		return writeWords;
	}

	public void setWriteWords(boolean b) {
		writeWords = b;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getRound() {
		return round;
	}

	void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	double getTemperature() {
		return temperature;
	}

	void setRandom(MyRandom random) {
		this.random = random;
	}

	MyRandom getRandom() {
		return random;
	}

	public void setGreedyPhase(boolean greedyPhase) {
		this.greedyPhase = greedyPhase;
	}

	boolean getGreedyPhase() {
		return greedyPhase;
	}

	boolean getUseFadingWindow() {
		return useFadingWindow;
	}

	void setUseFadingWindow(boolean useFadingWindow) {
		this.useFadingWindow = useFadingWindow;
	}

	public void setAction(String actionName) {
		this.actionName = actionName;
	}

	String getAction() {
		return actionName;
	}

	List<Pair<Integer, Integer>> getListOfMorphsToDeregister() {
		return morphsToDeregister;
	}

	void setListOfMorphsToDeregister(
			List<Pair<Integer, Integer>> morphsToDeregister) {
		this.morphsToDeregister = morphsToDeregister;
	}

	/**
	 * Both arguments must be non-null, because each one is read straight away.
	 */
	void setLexiconAndTransition(Lexicon lex, Transitions transitions) {
		lexVector = getLexVector(lex);
		this.transition = getTransitionArray(transitions);
		classFrequencies = getClassFrequencies(transitions);
	}

	public long getTimeCost() {
		return timeCost;
	}

	public void setTimeCost(long timeCost) {
		this.timeCost = timeCost;
	}
}
