/*
 * Builds one model from the fixed word list: a lexicon, transitions and a WeightedCost shared by
 * an NPaths search and a greedy NPathsSimAnn. NPaths searches all words first. For each word, the
 * two path probabilities left by NPaths's Viterbi pass must then match those left by the annealing
 * pass.
 */
package amorphous.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import amorphous.Constants;
import amorphous.RunFiles;
import amorphous.cost.WeightedCost;
import amorphous.input.InputReader;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import twister.MorphoSegmenting;

class NPathsSimAnnTest {

	/** With the greedy flag (T = 0) the annealing search keeps exactly the n best paths NPaths finds. */
	@Test
	void greedyThresholdKeepsTheNBestPaths(@TempDir Path dir) throws Exception {
		Constants c = new Constants();
		MorphoSegmenting.setCommandLineArgs(RunFiles.args(dir, "-alg", "ns", "-paths", "2", "-costfn", "simple",
				"-nclasses", "3", "-t0", "1000", "-tf", "1", "-alpha", "0.8"), c);
		InputReader.readInputWords(c.fileName, c);
		Lexicon lex = new Lexicon(3, true, c);
		Transitions trans = new Transitions(3);
		new Initializator(lex, trans, c).init();
		WeightedCost cost = new WeightedCost(lex, trans, c);
		NPaths best = new NPaths(lex, trans, 2, cost, c);
		NPathsSimAnn annealing = new NPathsSimAnn(lex, trans, 2, cost, c);
		annealing.setGreedy(true);
		// The search trains lex and trans before any per-word comparison, and both searches read
		// that same state.
		best.search(0, c.wordList.length - 1);

		for (Word w : c.wordList) {
			// The word is deregistered once, before both Viterbi passes, so the two passes see the
			// model in the same state.
			best.deregisterAllWords(new Word[] { w }, false);
			best.getViterbiPath(w, false, false);
			// The probabilities are copied here because the annealing call writes into the same
			// Word, and the asserts read it afterwards.
			double[] expected = { w.getSegmentationProb(0), w.getSegmentationProb(1) };
			annealing.getViterbiPath(w, false);
			assertEquals(expected[0], w.getSegmentationProb(0), 1e-9, w.wordString(c));
			assertEquals(expected[1], w.getSegmentationProb(1), 1e-9, w.wordString(c));
		}
	}
}
