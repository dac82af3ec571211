package amorphous.algorithm;

import amorphous.Constants;
import amorphous.MyRandom;
import amorphous.cost.CostFunction;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SimulatedAnnealing implements SearchAlgorithm {

	final private MyRandom RND;
	final private Constants constants;
	private Lexicon lexicon;
	private Transitions transitions;
	final private boolean RANDOM_IN_WINDOW_SIM_ANN = true;
	private CostFunction costFunction;
	private boolean greedy = false;
	private double fadingWindowMultiplier;

	@Override
	public CostFunction getCostFunction() {
		return costFunction;
	}

	public SimulatedAnnealing(Lexicon lexicon, Transitions transitions, CostFunction costFunction, boolean greedy, Constants constants) {
		this.lexicon = lexicon;
		this.transitions = transitions;
		this.constants = constants;
		this.RND = constants.random();

		// Only the cost function is checked for null.
		if (costFunction == null) throw new NullPointerException("Cost function cannot be null");
		this.costFunction = costFunction;
		this.greedy = greedy;
	}

	@Override
	public void search(int startIndex, int endIndex) throws Exception {
		// The multiplier is fixed for the whole call from the temperature at its start. NaN marks
		// it unused; it is only read under the same condition that set it.
		if (constants.isUseFadingWindow() && !greedy) {
			this.fadingWindowMultiplier = AmorphousMath.getFadingWindowMultiplier(constants.getTemperature());
		} else {
			this.fadingWindowMultiplier = Double.NaN;
		}

		if (constants.isWordLevelSimAnn() || constants.isHybridSimAnn()) {
			System.out.println("Word level simAnn factor. Round: " + constants.getIterationNumber() + " , prob=" + constants.getWordLevelSimAnnRandSegProb());
		}

		// Both bounds are inclusive. Words are re-searched and re-registered in wordList order, so
		// later words are scored with earlier words' new counts.
		for (int counter = startIndex; counter <= endIndex; counter++) {
			Word w = constants.wordList[counter];
			//create a new segmentation for the word
			resegmentWord(w, true, false);
		}
	}

	/**
	 * Builds one row per entry of morphs and one column per state 0..K+1, including start and end.
	 */
	private double[][] getEmissionCosts(int[] morphs, int K, Constants constants) {
		double[][] emissions = new double[morphs.length][K + 2/*for start and finish states*/];
		int f = 0;
		// The length cap applies only when maxLengthOfMorph is nonzero and below 15; otherwise
		// every morph gets its real emission costs. The same test guards the look-back and
		// look-ahead limits in both DP passes.
		if (constants.maxLengthOfMorph != 0 && constants.maxLengthOfMorph < 15) {
			for (int m : morphs) {
				if (constants.allMorphs[m].length <= constants.maxLengthOfMorph) {
					for (int i = 0; i < K + 2; i++) {
						emissions[f][i] = costFunction.getEmissionCost(i, m);
					}
				} else {
					emissions[f][0] = Double.POSITIVE_INFINITY;
					// Fills the whole row with +Inf by doubling the copied block. For K + 2 = 6,
					// copies of length 1, 2 and 2 fill slots 1, 2-3 and 4-5. This makes a morph
					// longer than maxLengthOfMorph infinitely costly in every state.
					for (int i = 1; i < K + 2; i = i + i) {
						System.arraycopy(emissions[f], 0, emissions[f], i, (K + 2 - i) < i ? K + 2 - i : i);
					}
				}
				f++;
			}
		} else {
			for (int m : morphs) {
				for (int i = 0; i < K + 2; i++) {
					emissions[f][i] = costFunction.getEmissionCost(i, m);
				}
				f++;
			}
		}
		return emissions;
	}

	public void simAnn2(Word w, boolean printMatrix, boolean initReseg) {
		int K = constants.numberOfClasses;
		int N = w.length();
		int START_STATE = 0;
		int END_STATE = K + 1;
		//get the morph numbers for the word
		int[] morphs = w.getMorphList();

		int[] suffixIndex = new int[N];

		double[][] transitionCosts = costFunction.getTransitionCosts(initReseg);
		assert (transitionCosts.length == K + 2 && transitionCosts[0].length == K + 2);
		double[][] emissionCosts = getEmissionCosts(morphs, K, constants);
		assert emissionCosts[0].length == (K + 2);

		ViterbiCell[][] DPMatrix = new ViterbiCell[K + 2][N + 2/*for start and finish states*/];

		//compute the 2d linear coord for suffix
		computeSuffixIndex(N, suffixIndex);
		List<ViterbiCell> candidates = new ArrayList<ViterbiCell>();

		// Columns are filled left to right, so every predecessor column is complete before it is
		// read.
		for (int col = 0; col < N + 2; col++) {//for each column
			for (int state = 0; state < K + 3; state++) {//loop each state but the last one if stems are not compound

				if (state == K + 2 && !constants.isStemCompound()) {
					continue;
				}

				// Inner states live only in columns 1..N and the end state only in column N + 1.
				// Cells outside that pattern are left as constructed.
				double bestCost = Double.POSITIVE_INFINITY;//initially the lowest cost is +Inf
				DPMatrix[state][col] = new ViterbiCell(state, col);
				//for each state,column assign a new ViterbiCell in the Matrix.

				if (state == START_STATE) {//if we're in the START position
					// The path starts at (0, 0) with cost 0. The -1 segment and class 0 are
					// placeholders that get trimmed. Every other start-row cell is unreachable.
					if (col == 0) {
						DPMatrix[state][col].cost = 0;
						DPMatrix[state][col].classes.add(0);
						//don't use a 0 instead of -1 here .. it'll mess up the original word
						DPMatrix[state][col].segments.add(-1);
					} else {
						DPMatrix[state][col].cost = Double.POSITIVE_INFINITY;
					}
				} else if (((state == END_STATE) == (col == N + 1))//both TRUE or both FALSE
						&& col != 0) //we should not allow returning back inside the lattice
				{
					//for transition to a state different from the first or the last, we do not allow jumps from the STARTING position.
					//we're covering the other states in this loop - states SI, SC1,... INT... E
					//examine all the possible values for distance
					//for each word offset (coord in lattice) that is not start or end

					candidates.clear();

					//Limit value of segment range so that DP does not do boundless look-back
					int fromColStart = 0;
					// Limits look-back to maxLengthOfMorph characters: with a cap of 5 at col 8,
					// fromCol starts at 3. When maxMorphEchelon is false, state 1 is exempt and
					// looks back to column 0, but its over-long morphs still carry +Inf emissions.
					if (constants.maxLengthOfMorph != 0 && constants.maxLengthOfMorph < 15
							&& (constants.maxMorphEchelon == true || state != 1)) {
						fromColStart = Math.max(0, col - constants.maxLengthOfMorph);
					}

					for (int fromCol = fromColStart; fromCol <= col; fromCol++) {
						// Every state except row K + 2 must consume at least one character, so a
						// same-column step is skipped for it. Row K + 2 takes only same-column
						// steps.
						if ((state == K + 2 && fromCol != col) || (state != K + 2 && fromCol == col)) {
							continue;
						}

						// The step into column N + 1 emits no morph and is taken only from column
						// N, so the final morph ends at the word's last character.
						int localMorphIndex;
						if (col == (N + 1) || col == fromCol) {
							localMorphIndex = -1;
						} else {
							localMorphIndex = computeMorphIndex(suffixIndex, fromCol, col);
						}

						//compute the end column state,X , for stems.
						int stateToEnd = getStateToEnd(K, state, constants, greedy, false);

						//compute the start column from state.
						int stateToStart = getStateToStart(K, state, false);

						//for every state
						if (!(state == END_STATE) || fromCol == N) {
							//1 if fromState is sameSide as toState SC|SI|FC|FI

							for (int fromState = stateToStart; fromState < stateToEnd; fromState++) {
								//check that the from and the current state are on the same side

								if ((fromCol == 0) == (fromState == 0)) {
									// transitionCosts is indexed [from][to]. The morph between
									// fromCol and col is emitted by the destination state, the
									// state at the column where the morph ends.
									double cost = DPMatrix[fromState][fromCol].cost + transitionCosts[fromState][state];
									if (localMorphIndex != -1) {
										// add emission penalties
										cost = cost + emissionCosts[localMorphIndex][state];
									}
									if (constants.isUseFadingWindow() && !greedy) {
										// With the fading window, self and backward class
										// transitions are allowed, but their cost is scaled by the
										// multiplier set at the start of search.
										if (fromState >= state) { //tolerated directionality within temperature bounds
											cost = cost * fadingWindowMultiplier;
										}
									}
									if (cost < bestCost) {
										bestCost = cost;
									}
									// jumpCost and jumpMorph are scratch fields on the predecessor
									// cell. They are overwritten for every destination that
									// considers that cell, so selection and path update must run
									// before the next destination cell is processed.
									DPMatrix[fromState][fromCol].jumpCost = cost;
									if (localMorphIndex != -1) {
										DPMatrix[fromState][fromCol].jumpMorph = morphs[localMorphIndex];
									}
									candidates.add(DPMatrix[fromState][fromCol]);
								}
							}

						}
					}
					// When no candidate has a finite cost, the cell keeps its constructed path and
					// cost.
					if (!candidates.isEmpty() && bestCost != Double.POSITIVE_INFINITY) {
						ViterbiCell selectedCell = selectFromValidCell(candidates, bestCost, state, col, true);
						updatePathToThisCell(DPMatrix, state, col, selectedCell);
					}
				}
			}
		}

		//the final cell holds the selected path
		ViterbiCell finalCell = DPMatrix[K + 1][N + 1];
		List<Integer> selectedSegmentation = finalCell.segments;
		List<Integer> selectedClassification = finalCell.classes;
		assert (!constants.isDirectionall() || constants.isUseFadingWindow() || AmorphousMath.isDirectional(selectedClassification));
		// Both lists begin with the start entry (segment -1, class 0) and end with the end-state
		// entry, whose segment is not a morph emitted by the final jump. subList drops both.
		w.setSegmentation(new ArrayList<Integer>(selectedSegmentation.subList(1, selectedSegmentation.size() - 1)));
		w.setClassification(new ArrayList<Integer>(selectedClassification.subList(1, selectedClassification.size() - 1)));
		w.setCost(costFunction.getCostOfWord(w));

		if (printMatrix) {
			printViterbiOrgMode(w, DPMatrix);
		}
	}

	/**
	 * Compute the transposed segmentation.
	 */
	public void simAnnBackwards(Word w, boolean printMatrix, boolean initReseg) {

		int K = constants.numberOfClasses;
		int N = w.length();
		int START_STATE = 0;
		int END_STATE = K + 1;
		//get the morph numbers for the word
		int[] morphs = w.getMorphList();

		int[] suffixIndex = new int[N];

		double[][] transitionCosts = costFunction.getTransitionCosts(initReseg);
		assert (transitionCosts.length == K + 2 && transitionCosts[0].length == K + 2);
		double[][] emissionCosts = getEmissionCosts(morphs, K, constants);
		assert emissionCosts[0].length == (K + 2);

		ViterbiCell[][] DPMatrix = new ViterbiCell[K + 2][N + 2/*for start and finish states*/];

		//compute the 2d linear coord for suffix
		computeSuffixIndex(N, suffixIndex);
		List<ViterbiCell> candidates = new ArrayList<ViterbiCell>();

		// Columns are filled right to left, so every successor column is complete before it is
		// read. The path is built from the end back to (0, 0).
		for (int col = N + 1; col >= 0; col--) {//for each column
			for (int state = K + 1; state >= 0; state--) {//for each state
				double bestCost = Double.POSITIVE_INFINITY;//initially the lowest cost is +Inf
				DPMatrix[state][col] = new ViterbiCell(state, col);
				//for each state,column assign a new ViterbiCell in the Matrix.

				if (state == END_STATE) {//if we're on the last state
					// This is the only reachable end-row cell. After rotation and reversal, its -1
					// segment comes first and its END_STATE class comes last, and both are
					// trimmed.
					if (col == N + 1) {
						DPMatrix[state][col].cost = 0;
						DPMatrix[state][col].classes.add(END_STATE);
						//don't use a 0 instead of -1 here .. it'll mess up the original word
						DPMatrix[state][col].segments.add(-1);
					} else {
						DPMatrix[state][col].cost = Double.POSITIVE_INFINITY;
					}
				} else if ((state == START_STATE) == (col == 0)//both TRUE or both FALSE
						&& col != N + 1) //we should not allow returning back inside the lattice
				{
					//for transition to a state different from the first or the last, we do not allow jumps for the ENDing position.
					//we're covering the other states in this loop - states SI, SC1,... INT... E
					//examine all the possible values for distance
					//for each word offset (coord in lattice) that is not start or end

					candidates.clear();

					//Limit value of segment range so that DP does not do boundless look-ahead
					int fromColEnd = N + 1;
					if (constants.maxLengthOfMorph != 0 && constants.maxLengthOfMorph < 15
							&& (constants.maxMorphEchelon == true || state != K - 1)) {
						// Mirrors the forward limit: with a cap of 5 at col 2, fromCol runs down
						// from 7. When maxMorphEchelon is false, state K - 1 is exempt.
						fromColEnd = Math.min(N + 1, col + constants.maxLengthOfMorph);
					}

					for (int fromCol = fromColEnd; fromCol > col; fromCol--) {

						//compute the end column state,X , for stems.
						int stateToEnd = getStateToEnd(K, state, constants, greedy, true);

						//compute the start column from state.
						int stateToStart = getStateToStart(K, state, true);

						//for every from state
						//1 if fromState is sameSide as toState SC|SI|FC|FI
						if (col != N && (fromCol == N + 1)) {
							continue;
						}
						int localMorphIndex;
						if (fromCol == N + 1) {
							localMorphIndex = -1;
						} else {
							// The morph starts at col and is fromCol - col characters long.
							localMorphIndex = computeMorphIndex(suffixIndex, col, fromCol);
						}

						// fromState runs downward from stateToStart (inclusive) to stateToEnd
						// (exclusive).
						for (int fromState = stateToStart; fromState > stateToEnd; fromState--) {
							//check that the from and the current state are on the same side
							if (!((fromCol == N + 1) == (fromState == END_STATE))) {
								continue;
							}
							// Here state lies left of fromState in the word, so [state][fromState]
							// keeps the [from][to] orientation. The morph between col and fromCol
							// is emitted by fromState, the class at its right end.
							double cost = DPMatrix[fromState][fromCol].cost + transitionCosts[state][fromState];
							if (localMorphIndex != -1) {
								// add emission penalties
								cost = cost + emissionCosts[localMorphIndex][fromState];
							}
							// This message prints once per candidate.
							if (constants.isUseFadingWindow() && !greedy) {
								System.out.println("Fading window is not supported in reverse yet.");
								if (fromState >= state) { //tolerated directionality within temperature bounds
									cost = cost * fadingWindowMultiplier;
								}
							}
							if (cost < bestCost) {
								bestCost = cost;
							}
							DPMatrix[fromState][fromCol].jumpCost = cost;
							if (localMorphIndex != -1) {
								DPMatrix[fromState][fromCol].jumpMorph = morphs[localMorphIndex];
							}
							candidates.add(DPMatrix[fromState][fromCol]);
						}
					}
					if (!candidates.isEmpty() && bestCost != Double.POSITIVE_INFINITY) {
						ViterbiCell selectedCell = selectFromValidCell(candidates, bestCost, state, col, true);
						updatePathToThisCell(DPMatrix, state, col, selectedCell);
					}
				}
			}
		}

		//the final cell holds the selected path
		ViterbiCell finalCell = DPMatrix[0][0];

		//Rotate the segments left by 1 position
		Collections.rotate(finalCell.segments, -1);

		// Before the left rotation above, the backward pass had appended each morph one step after
		// the class that emits it, so the segment list ran one position behind the classes. After
		// rotating and reversing, both lists read: start entry, inner entries in word order, end
		// entry. That is the same layout the forward pass trims.
		List<Integer> selectedSegmentation = finalCell.segments;
		List<Integer> selectedClassification = finalCell.classes;

		//put the elements in their natural order
		Collections.reverse(selectedClassification);
		Collections.reverse(selectedSegmentation);

		if (printMatrix) {
			printViterbiOrgModeReverse(w, DPMatrix);
		}

		assert (!constants.isDirectionall() || constants.isUseFadingWindow() || AmorphousMath.isDirectional(selectedClassification));
		w.setSegmentation(new ArrayList<Integer>(selectedSegmentation.subList(1, selectedSegmentation.size() - 1)));
		w.setClassification(new ArrayList<Integer>(selectedClassification.subList(1, selectedClassification.size() - 1)));
		w.setCost(costFunction.getCostOfWord(w));
	}

	private int computeMorphIndex(int[] suffixIndex, int fromCol, int col) {
		// Morphs are indexed by start offset, then by length. With N = 4, suffixIndex is {0, 4, 7,
		// 9}, so fromCol 1 to col 3 (two characters from offset 1) gives 4 + 3 - 1 - 1 = 5.
		// getMorphList is read in this order and holds N(N+1)/2 entries.
		return suffixIndex[fromCol] + col - fromCol - 1;
	}

	/**
	 * suffixIndex[i] counts the substrings that start before offset i; each offset j contributes k
	 * - j of them.
	 */
	private void computeSuffixIndex(int k, int[] suffixIndex) {
		int cumsum = 0;
		for (int i = 0; i < k; i++) {
			suffixIndex[i] = cumsum;
			cumsum = cumsum + k - i;
		}
	}

	private void updatePathToThisCell(ViterbiCell[][] viterbi, int state, int col, ViterbiCell selectedCell) {
		//get the segmentation and the classification of the predecesssor
		viterbi[state][col].segments.clear();
		viterbi[state][col].segments.addAll(selectedCell.segments);
		viterbi[state][col].segments.add(selectedCell.jumpMorph);

		viterbi[state][col].classes.clear();
		viterbi[state][col].classes.addAll(selectedCell.classes);
		viterbi[state][col].classes.add(state);

		// jumpCost already includes the predecessor cost, the transition, the emission and any
		// fading-window scaling. The path is copied element by element, not shared with the
		// predecessor.
		viterbi[state][col].cost = selectedCell.jumpCost;

		// The parent coordinates are followed only by the debug printers.
		viterbi[state][col].parentX = selectedCell.getState();
		viterbi[state][col].parentY = selectedCell.getColumn();
	}

	private void setJumpCostAndMorph(ViterbiCell[][] viterbi, double newCost, int jumpMorphValue, int rowIndex, int colIndex) {
		viterbi[rowIndex][colIndex].jumpCost = newCost;
		viterbi[rowIndex][colIndex].jumpMorph = jumpMorphValue;
	}

	@Override
	public Transitions getTransitions() {
		return transitions;
	}

	@Override
	public Lexicon getLexicon() {
		return lexicon;
	}

	@Override
	public void deregisterAllWords(Word[] words, boolean useCompensate) throws Exception {
		for (Word w : words) {
			// Mirrors registerWord with count -1.
			lexicon.removeSegmentation(w.getSegmentation(), w.getClassification(), -1, w.getId(), useCompensate, w.getSegmentationWeights(constants));
			transitions.updateSegmentation(w.getClassification(), -1);
		}
	}

	@Override
	public void registerAllWords(Word[] words, boolean useCompensate, Set<Integer> ignoreList) {
		int i = 0;
		for (Word w : words) {
			i++;
			if (w == null) {
				System.err.println("Word " + i + " is null.");
				continue;
			}
			// A null ignoreList registers every word. The counter i is 1-based for the message.
			if (ignoreList != null && ignoreList.contains(w.getId())) {
				continue;
			}
			registerWord(w, useCompensate);
		}
	}

	/**
	 * Compute the state to start from. Without stems: 0 (forward) or numStates + 1 (reverse).
	 * With stems the range depends on the stem options.
	 */
	protected int getStateToStart(int numStates, int currentState, boolean reverse) {
		// Returns the first fromState tried, inclusive: forward loops upward from here, reverse
		// downward. With stems, forward states above stemOptions[0] + stemOptions[1] skip rows
		// 0..stemOptions[0]. Reverse states at or below stemOptions[0] start at stemOptions[0] +
		// stemOptions[1] rather than at the end state.
		if (!constants.isUseStems()) {
			if (reverse) {
				return numStates + 1;
			}
			return 0;
		}
		if (reverse) {
			if (currentState <= constants.getStemOptions()[0]) {
				return constants.getStemOptions()[0] + constants.getStemOptions()[1];
			} else {
				return numStates + 1;
			}
		} else {
			if (currentState > constants.getStemOptions()[0] + constants.getStemOptions()[1]) {
				return constants.getStemOptions()[0] + 1;
			} else {
				return 0;
			}
		}


	}

	/**
	 * Compute state to end with.
	 *
	 * DIRECTIONAL: only the current (all states with the fading window).
	 *
	 * NON_DIRECTIONAL: all states; numStates does not include the end state.
	 *
	 * SEMI_DIRECTIONAL: The compound group.
	 *
	 */
	protected static int getStateToEnd(final int numStates, int currentState, final Constants constants, final boolean greedy, final boolean reverse) {

		// Returns an exclusive bound on fromState. Forward DIRECTIONAL without the fading window
		// admits only fromState < currentState, so classes strictly increase along the path.
		// NON_DIRECTIONAL forward leaves out the end state, and reverse leaves out the start
		// state. SEMI_DIRECTIONAL widens the bound inside the compound group and has no reverse
		// form.
		switch (constants.getDirectionality()) {
			case DIRECTIONAL:
				if (constants.isUseFadingWindow() && !greedy) {
					return reverse ? 0 : numStates + 1;
				} else {
					return currentState;
				}
			case NON_DIRECTIONAL:
				if (reverse) {
					return 0;
				} else {
					return numStates + 1;
				}
			case SEMI_DIRECTIONAL:
				if (reverse) {
					throw new RuntimeException("Not implemented yet. Compound for reverse DP.");
				}
				if (currentState >= constants.getCompoundClassCouns()[0] && currentState <= constants.getCompoundClassCouns()[0] + constants.getCompoundClassCouns()[1]) {
					return constants.getCompoundClassCouns()[0] + constants.getCompoundClassCouns()[1];
				} else {
					return currentState;
				}
		}
		throw new RuntimeException("Invalid configuration for getStateToEnd");
	}

	/**
	 * Probabilistic select the destination cell from a list of valid candidates.
	 *
	 * @param validCells list of valid viterbi cell where a forward transition
	 * can be executed.
	 * @param bestCost lowest transition cost across all valid cells
	 *
	 * @deprecated
	 */
	@Deprecated
	private ViterbiCell selectFromValidCellsRandomInWindow(List<ViterbiCell> validCells, double bestCost, int destState, int destColumn) {
		double r = 0.5D;
		ArrayList<ViterbiCell> inWindow = new ArrayList<ViterbiCell>();
		for (ViterbiCell viterbiCell : validCells) {
			//d_bar = (c_next - c_min)/T
			double d_bar = (viterbiCell.jumpCost - bestCost)/constants.getTemperature();
			//d_hat = exp(-d_bar)
			double d_hat = Math.exp(-1 * d_bar);

			//if d_hat  >= r then allow jump
			if (d_hat >= r) {
				inWindow.add(viterbiCell);
			}
		}
		int randomIndex = constants.random().nextInt(inWindow.size());
		return inWindow.get(randomIndex);
	}

	/**
	 * Propose the best destination out of many valid destinations
	 */
	private ViterbiCell selectFromValidCell(List<ViterbiCell> validCells, double bestCost, int destState, int destColumn, boolean randomInWindow) {
		// A candidate is admitted when exp(-(jumpCost - bestCost) / T) >= r, that is when jumpCost
		// <= bestCost - T * ln(r). For T = 2, a candidate 1.0 above the best has d_hat of about
		// 0.61 and is admitted whenever r <= 0.61. One r is shared by all candidates, so the
		// window is always the cheapest candidates up to a cost cut-off. Temperature must be
		// positive: at zero the best candidate gives 0/0 = NaN, nothing is admitted and nextInt(0)
		// throws.
		double r = RND.nextDouble();
		ViterbiCell selectedCell = null;

		double selected_d_hat = 0D;
		ArrayList<ViterbiCell> inWindow = new ArrayList<ViterbiCell>();
		for (ViterbiCell viterbiCell : validCells) {
			int i = viterbiCell.getState();
			int j = viterbiCell.getColumn();

			// In greedy mode the first candidate within 1e-6 of the best cost wins, so ties go to
			// the earliest candidate in list order.
			if (greedy && Math.abs(bestCost - viterbiCell.jumpCost) < AmorphousMath.EPSILON) {
				return viterbiCell;
			}

			//d_bar = (c_next - c_min)/T
			double d_bar = (viterbiCell.jumpCost - bestCost)/constants.getTemperature();
			//d_hat = exp(-d_bar)
			double d_hat = Math.exp(-1 * d_bar);

			//if d_hat  >= r then allow jump
			if (d_hat >= r) {
				inWindow.add(viterbiCell);
				if (!randomInWindow && (selectedCell == null || d_hat < selected_d_hat)) {
					//check for transition defenestration
					double p = defenestrationProbability(i, j, destState, destColumn);
					boolean defenestrate = RND.nextDouble() <= p;
					if (constants.isDirectionall() && defenestrate) {
						continue;
					}

					selectedCell = viterbiCell;
					selected_d_hat = d_hat;
				}
			}
		}
		if (greedy) {
			System.err.println("Something is wrong here!");
		}

		if (randomInWindow) {
			if (inWindow.isEmpty()) {
				System.out.println("Window size is 0!!");
			}
			// Callers always pass randomInWindow = true, so the result is uniform over the
			// admitted candidates. The best candidate has d_hat = 1, so it is admitted whenever
			// nextDouble stays below 1. A candidate with infinite cost has d_hat = 0 and is
			// admitted only when r is exactly 0.
			selectedCell = inWindow.get(RND.nextInt(inWindow.size()));
		} else if (selectedCell == null) {
			System.err.println("With defenstration turned off this can not happen. ");
			System.exit(-4);
			//could not defenestrate, select a random option
			int selectedIndex = RND.nextInt(validCells.size());
			selectedCell = validCells.get(selectedIndex);
		}
		return selectedCell;
	}

	@Override
	public void setTransitionObject(Transitions trans) {
		transitions = trans;
		// The cost function keeps its own reference, so both must be switched together.
		costFunction.setTransitions(trans);
	}

	@Override
	public void setLexiconObject(Lexicon newLex) {
		lexicon = newLex;
		costFunction.setLexicon(newLex);
	}

	@Override
	public void searchWithoutDeregistring(int start, int end) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void resegmentWord(Word newWord, boolean deregisterBefore, boolean initReseg) throws Exception {
		if (deregisterBefore) {
			lexicon.removeSegmentation(newWord.getSegmentation(), newWord.getClassification(), -1, newWord.getId(), constants.isCompensateOption(), newWord.getSegmentationWeights(constants));
			transitions.updateSegmentation(newWord.getClassification(), -1);
		}

		boolean useWordLevel = false;
		if (constants.isHybridSimAnn()) {
			if (RND.nextBoolean()) {
				useWordLevel = true;
			}
		} else if (constants.isWordLevelSimAnn()) {
			useWordLevel = true;
		}

		boolean doGreedy;
		if (useWordLevel) {
			doGreedy = true;	//allow only the best segmentation per word
			// This branch returns before the registration below.
			if (RND.nextDouble() < constants.getWordLevelSimAnnRandSegProb()) {
				Initializator.createRandomSegmentation(newWord.length(), newWord, newWord.getWord(), RND, constants, lexicon, transitions);
				return;
			}
		} else {
			doGreedy = false;
		}

		// greedy is widened only for this word and restored after the DP, so word-level search
		// always runs greedily.
		boolean savedGreedyStatus = greedy;
		greedy = (doGreedy || greedy);

		if (constants.getDP_Direction() == Constants.DPDirection.FORWARD) {
			simAnn2(newWord, false, initReseg);
		} else if (constants.getDP_Direction() == Constants.DPDirection.BACKWARD) {
			simAnnBackwards(newWord, false, initReseg);
		} else if (constants.getDP_Direction() == Constants.DPDirection.BOTH) {
			if (RND.nextBoolean()) {
				simAnn2(newWord, false, initReseg);
			} else {
				simAnnBackwards(newWord, false, initReseg);
			}
		} else {
			throw new MissingArgumentException("DP Direction missing");
		}
		greedy = savedGreedyStatus;

		//recompute the seg weights when resegmenting.
		if (constants.isCompensateOption()) {
			// Weights are recomputed from the new segmentation before it is added, so the add uses
			// the new weights while the earlier removal used the old ones.
			newWord.calculateSegmentationWeights(newWord.length(), constants.getTemperature(), constants.getIterationNumber(), constants);
		}
		lexicon.addSegmentation(newWord.getSegmentation(), newWord.getClassification(), 1, newWord.getId(), 0, constants.isCompensateOption(), newWord.getSegmentationWeights(constants), constants);
		transitions.updateSegmentation(newWord.getClassification(), 1);
	}

	private void printViterbiOrgMode(Word w, ViterbiCell[][] viterbi) {
		System.out.println("|-");
		System.out.print("||0|");
		//print the word with new Line format []
		int c = 1;
		for (byte b : w.getWord()) {
			System.out.print((c) + "=" + constants.customCharsetIndex[b & 0xFF] + "|");
			c++;
		}
		System.out.println("#|");
		System.out.println("|-");

		//get the path segments - the path ends at the upper right corner
		int state = viterbi.length - 1, col = viterbi[0].length - 1;
		class IntPair {

			int x;
			int y;

			public IntPair(int x, int y) {
				this.x = x;
				this.y = y;
			}

			@Override
			public int hashCode() {
				return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
						append(x).
						append(y).
						toHashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				final IntPair other = (IntPair) obj;
				if (this.x != other.x) {
					return false;
				}
				if (this.y != other.y) {
					return false;
				}
				return true;
			}
		};
		HashSet<IntPair> boldSet = new HashSet<IntPair>();
		// Walks parent links back from the final cell until a coordinate is -1 and marks that path
		// with asterisks in the org-mode table.
		while (state != -1 && col != -1) {
			boldSet.add(new IntPair(state, col));
			int newS, newC;
			newS = viterbi[state][col].parentX;
			newC = viterbi[state][col].parentY;
			state = newS;
			col = newC;
		}

		for (int i = 0; i < viterbi.length; i++) {
			String ss = "" + i;
			if (i == 0) {
				ss = ss + "=S";
			}
			if (i == viterbi.length - 1) {
				ss = ss + "=E";
			}
			System.out.print("|" + ss + "|");
			for (ViterbiCell cell : viterbi[i]) {

				boolean bold = false;
				if (boldSet.contains(new IntPair(cell.getState(), cell.getColumn()))) {
					bold = true;
				}
				if (bold) {
					System.out.print("*");
				}
				if (Double.isInfinite(cell.cost)) {
					System.out.print("n/a");
				} else {
					System.out.print(String.format("%.2f [%d, %d]", cell.cost, cell.parentX, cell.parentY));
				}
				if (bold) {
					System.out.print("*");
				}
				System.out.print("|");
			}
			System.out.println("");
			// A separator row follows the last row of each stem group.
			if (constants.isUseStems() && (i == constants.getStemOptions()[0] || i == (constants.getStemOptions()[0] + constants.getStemOptions()[1]))) {
				System.out.println("|-");
			}
		}
		System.out.println("|-\n");

	}

	/**
	 * Print a reverse viterbi for debug purposes.
	 */
	private void printViterbiOrgModeReverse(Word w, ViterbiCell[][] viterbi) {
		System.out.println("|-");
		System.out.print("||0|");
		//print the word with new Line format []
		int c = 1;
		for (byte b : w.getWord()) {
			System.out.print((c) + "=" + constants.customCharsetIndex[b & 0xFF] + "|");
			c++;
		}
		System.out.println("#|");
		System.out.println("|-");

		//get the path segments - the reverse path ends at the start cell
		int state = 0, col = 0;
		class IntPair {

			int x;
			int y;

			public IntPair(int x, int y) {
				this.x = x;
				this.y = y;
			}

			@Override
			public int hashCode() {
				return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
						append(x).
						append(y).
						toHashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				final IntPair other = (IntPair) obj;
				if (this.x != other.x) {
					return false;
				}
				if (this.y != other.y) {
					return false;
				}
				return true;
			}
		};
		HashSet<IntPair> boldSet = new HashSet<IntPair>();
		while (state != -1 && col != -1) {
			boldSet.add(new IntPair(state, col));
			int newS, newC;
			newS = viterbi[state][col].parentX;
			newC = viterbi[state][col].parentY;
			state = newS;
			col = newC;
		}

		for (int i = 0; i < viterbi.length; i++) {
			String ss = "" + i;
			if (i == 0) {
				ss = ss + "=S";
			}
			if (i == viterbi.length - 1) {
				ss = ss + "=E";
			}
			System.out.print("|" + ss + "|");
			for (ViterbiCell cell : viterbi[i]) {

				boolean bold = false;
				if (boldSet.contains(new IntPair(cell.getState(), cell.getColumn()))) {
					bold = true;
				}
				if (bold) {
					System.out.print("*");
				}
				if (Double.isInfinite(cell.cost)) {
					System.out.print("n/a");
				} else {
					System.out.print(String.format("%.2f [%d, %d]", cell.cost, cell.parentX, cell.parentY));
				}
				if (bold) {
					System.out.print("*");
				}
				System.out.print("|");
			}
			System.out.println("");
			if (constants.isUseStems() && (i == constants.getStemOptions()[0] || i == (constants.getStemOptions()[0] + constants.getStemOptions()[1]))) {
				System.out.println("|-");
			}
		}
		System.out.println("|-\n");

	}

	private void printViterbi(Word w, ViterbiCell[][] viterbi) {
		int classNumber = 1;
		for (byte b : w.getWord()) {
			System.out.print("    \t" + constants.customCharsetIndex[b & 0xFF]);
		}
		System.out.println("");

		for (ViterbiCell[] row : viterbi) {
			System.out.print(String.format("%2d\t", classNumber++));
			for (ViterbiCell cell : row) {
				String s = "null\t";
				if (null != cell) {
					if (Double.isInfinite(cell.cost)) {
						s = "Inf\t";
					} else {
						s = String.format("%1.3f [%d, %d]\t", cell.cost, cell.jumpState, 0);
					}
				}

				System.out.print(s);
			}
			System.out.println("");

		}
	}

	private double defenestrationProbability(int sourceState, int sourceColumn, int destinationState, int destinationColumn) {
		//defenestration is disabled
		return 0;
	}

	@Override
	public void setGreedy(boolean greedy) {
		this.greedy = greedy;
	}

	@Override
	public void searchForWordsById(List<Integer> listOfWordsToDeregister, boolean deregisterBefore) throws Exception {
		// The multiplier is set as in search, from the temperature at the start of this call.
		if (constants.isUseFadingWindow() && !greedy) {
			this.fadingWindowMultiplier = AmorphousMath.getFadingWindowMultiplier(constants.getTemperature());
		} else {
			this.fadingWindowMultiplier = Double.NaN;
		}
		// Duplicate ids collapse, and words are visited in wordList order.
		HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWordsToDeregister);
		for (Word word : constants.wordList) {
			if (wordsSet.contains(word.getId())) {
				resegmentWord(word, deregisterBefore, false);
			}
		}
		System.out.println("Searched for total of " + listOfWordsToDeregister.size() + " words.");
	}

	@Override
	public void registerAllWordsById(Word[] words, boolean useCompensate, List<Integer> listOfWords) {
		HashSet<Integer> wordsSet = new HashSet<Integer>(listOfWords);
		for (Word word : words) {
			if (wordsSet.contains(word.getId())) {
				registerWord(word, useCompensate);
			}
		}
	}

	public void registerWord(Word w, boolean useCompensate) {
		List<Integer> selectedSegmentation = w.getSegmentation();
		List<Integer> selectedClassification = w.getClassification();
		/*
		 * Add the current best segmentation to the lexicon and transition DB
		 */
		lexicon.addSegmentation(selectedSegmentation, selectedClassification, 1, w.getId(), 0, useCompensate, w.getSegmentationWeights(constants), constants);
		transitions.updateSegmentation(selectedClassification, 1);
	}
}
