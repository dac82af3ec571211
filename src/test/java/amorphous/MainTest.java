/*
 * Runs Main end to end twice. The first is an annealing run with the simple cost, whose last
 * recorded MDL cost must fall below its round-0 cost. The second is a unigram run on words with
 * character codes past 127 plus a decomposed accented word.
 */
package amorphous;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@Test
	void simulatedAnnealingRunWritesFinalSegmentation(@TempDir Path dir) throws Exception {
		Main.main(RunFiles.args(dir, "-alg", "s", "-costfn", "simple", "-nclasses", "3", "-t0", "10", "-tf", "1",
				"-alpha", "0.8"));
		Path out = dir.resolve("out");

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		List<Double> costs = RunFiles.costs(RunFiles.only(out, "_MDL_cost"));
		assertTrue(costs.size() > 1, "rounds in the cost file: " + costs);
		// Only the first and last rounds are compared, so intermediate rounds may go up.
		assertTrue(costs.get(costs.size() - 1) < costs.get(0), "cost falls: " + costs);
	}

	@Test
	void unigramRunOnManyCharactersAndDecomposedWords(@TempDir Path dir) throws Exception {
		// 128 Cyrillic letters besides the English ones, and "café" written decomposed
		List<String> words = RunFiles.manyCharacterWords();
		words.add("cafe\u0301");
		words.add("cafe\u0301s");
		Main.main(new String[] { "-file", RunFiles.writeWords(dir, "words.txt", words).toString(), "-lp",
				dir.resolve("out").toString(), "-segprob", "4", "-alg", "s", "-costfn", "unigram", "-nclasses", "3",
				"-t0", "10", "-tf", "1", "-alpha", "0.8" });

		// The expected words are NFC-normalized, so the test expects "cafe" plus a combining acute
		// to come back spelled with the single precomposed letter.
		RunFiles.assertSegmentation(RunFiles.only(dir.resolve("out"), "_segmentation_FINAL"), words.stream()
				.map(w -> Normalizer.normalize(w, Normalizer.Form.NFC)).collect(Collectors.toList()), 3);
	}
}
