/*
 * After a three-class, two-map cluster run, finds the highest round among the side files named
 * final_words_0_round_N. collectWords must gather exactly the word list from the two workers'
 * files of that round, in any order. main, run on the same folder, worker count and round, must
 * write a valid segmentation next to the folder.
 */
package twister;

import static org.junit.jupiter.api.Assertions.assertEquals;

import amorphous.Constants;
import amorphous.RunFiles;
import amorphous.word.Word;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MorphoFinalSegmentationTest {

	@Test
	void collectWordsGathersTheWorkersFinalWords(@TempDir Path dir) throws Exception {
		Path side = RunFiles.clusterRun(dir, 3, "-costfn", "simple").resolve("side-files");
		int lastRound;
		try (Stream<Path> files = Files.list(side)) {
			// The round is the number after the last underscore, so final_words_0_round_12 gives
			// 12. getAsInt throws if no such file exists.
			lastRound = files.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("final_words_0_round_"))
					.mapToInt(n -> Integer.parseInt(n.substring(n.lastIndexOf('_') + 1))).max().getAsInt();
		}
		Constants constants = new Constants();
		Word[] words = MorphoFinalSegmentation.collectWords(side.toString(), 2, Integer.toString(lastRound), constants);

		// Sorting both sides makes the check independent of the order the words are collected in.
		String[] collected = Arrays.stream(words).map(w -> w.wordString(constants)).sorted().toArray(String[]::new);
		assertEquals(RunFiles.WORDS.stream().sorted().toList(), Arrays.asList(collected));

		// main takes the folder, worker count and round from its arguments and writes the
		// segmentation beside the folder.
		MorphoFinalSegmentation.main(new String[] { side.toString(), "2", Integer.toString(lastRound) });
		// The expected name carries the stems 2,6,7 prefix, and classes are allowed up to 15 even
		// though the run used 3.
		RunFiles.assertSegmentation(RunFiles.only(side.getParent(), "stems_2,6,7__segmentation_" + lastRound),
				RunFiles.WORDS, 15);
	}
}
