/*
 * Trains one n-paths model on all words, then splits the word list in half and registers each half
 * into its own fresh lexicon and transitions. Each half is packed, turned into bytes with
 * getBytes, rebuilt with fromBytes and added to a single merged pack. getFinalLexicon then gives
 * the lexicon the assertions check, class by class, against both partitions.
 */
package twister;

import static org.junit.jupiter.api.Assertions.assertEquals;

import amorphous.Constants;
import amorphous.RunFiles;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.NPaths;
import amorphous.cost.WeightedCost;
import amorphous.input.InputReader;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelPackTest {

	/**
	 * Two partitions' n-paths counts go through bytes and are merged as the reducer does: each
	 * morph keeps the larger of its two weights, and the rebuilt class sizes add those up.
	 */
	@Test
	void nPathsWeightsSurviveBytesAndMergeToTheLarger(@TempDir Path dir) throws Exception {
		Constants c = new Constants();
		MorphoSegmenting.setCommandLineArgs(RunFiles.args(dir, "-alg", "n", "-paths", "2", "-costfn", "simple",
				"-nclasses", "3"), c);
		InputReader.readInputWords(c.fileName, c);
		Lexicon lex = new Lexicon(3, true, c);
		Transitions trans = new Transitions(3);
		new Initializator(lex, trans, c).init();
		NPaths search = new NPaths(lex, trans, 2, new WeightedCost(lex, trans, c), c);
		search.search(0, c.wordList.length - 1);

		// Integer division puts any odd word in the second half; the 18 words split 9 and 9.
		int half = c.wordList.length / 2;
		Lexicon[] parts = new Lexicon[2];
		ModelPack merged = new ModelPack();
		for (int p = 0; p < 2; p++) {
			parts[p] = new Lexicon(3, true, c);
			Transitions t = new Transitions(3);
			// The same search is repointed at each partition's lexicon and transitions, so
			// registerAllWords counts only that half's words.
			search.setLexiconObject(parts[p]);
			search.setTransitionObject(t);
			search.registerAllWords(p == 0 ? Arrays.copyOfRange(c.wordList, 0, half)
					: Arrays.copyOfRange(c.wordList, half, c.wordList.length), false, null);
			ModelPack sent = new ModelPack(parts[p], t, true, 0, 0);
			sent.setAction(Constants.RETURN_RESULT_ACTION);
			ModelPack received = new ModelPack();
			received.fromBytes(sent.getBytes());
			merged.add(received);
		}

		Lexicon result = merged.getFinalLexicon(lex);
		for (int cls = 1; cls <= 3; cls++) {
			double size = 0;
			for (Morphable m : result.getMorphList(cls)) {
				// A morph missing from one partition counts as weight 0 there.
				Morphable a = parts[0].getMorph(cls, m.getId());
				Morphable b = parts[1].getMorph(cls, m.getId());
				double expected = Math.max(a == null ? 0 : a.getWeight(), b == null ? 0 : b.getWeight());
				assertEquals(expected, m.getWeight(), 1e-12, "weight of morph " + m.getId());
				size += expected;
			}
			// The merged class size must equal the sum of its morphs' merged weights.
			assertEquals(size, result.getClassSize(cls), 1e-9, "size of class " + cls);
		}
	}
}
