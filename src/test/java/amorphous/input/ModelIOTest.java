/*
 * Round-trips a model through ModelIO. A four-class cluster run supplies a segmentation, which
 * readWordsFromSegFile loads into a Constants. A SimulatedAnnealing over a fresh lexicon registers
 * those words, writeModel writes the fixed model files, and main reads them back and prints the
 * words before and after. Reflection first repoints ModelIO's static file-name fields into the
 * temp folder. The second test aims charFile into a folder that does not exist and expects
 * writeModel to throw.
 */
package amorphous.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.Constants;
import amorphous.RunFiles;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.SimpleCost;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelIOTest {

	/** Each line's morphs joined, leaving out the class tokens ("walk ed 1, 4" gives walked). */
	private static List<String> spelled(String text) {
		return Arrays.stream(text.split("\n")).map(l -> l.replaceAll("[\\d, ]", "")).collect(Collectors.toList());
	}

	@Test
	void mainSearchesTheModelWriteModelWrote(@TempDir Path dir) throws Throwable {
		Path out = RunFiles.clusterRun(dir, 4, "-costfn", "simple");
		// main reads the fixed files writeModel writes; both are pointed at the temp folder
		for (String name : new String[] { "charFile", "morphFile", "lexFile", "transFile", "wordsFile" }) {
			Field field = ModelIO.class.getDeclaredField(name);
			field.setAccessible(true);
			// The fields are static, so these paths stay in place for any later code in the same
			// JVM.
			field.set(null, dir.resolve("1." + name).toString());
		}
		Constants c = new Constants();
		ModelIO.readWordsFromSegFile(out.resolve("side-files/charset").toString(),
				out.resolve("side-files/morphs").toString(), RunFiles.only(out, "_segmentation_FINAL").toString(), c);
		// These fill in by hand what a command-line run would set: four classes, both DP
		// directions, directional mode, and bits per symbol as log2 of the charset size plus one.
		// For example, 26 characters give log2(27) ≈ 4.75.
		c.numberOfClasses = 4;
		c.setDP_Direction(Constants.DPDirection.BOTH);
		c.setDirectionality(Constants.Directionality.DIRECTIONAL);
		c.setNumBitsForOneSymbol(Math.log(c.customCharsetIndex.length + 1) / Math.log(2));
		Lexicon lexicon = new Lexicon(4, false, c);
		Transitions transitions = new Transitions(4);
		new Initializator(lexicon, transitions, c).initializeMorphs();
		SimulatedAnnealing alg = new SimulatedAnnealing(lexicon, transitions, new SimpleCost(lexicon, transitions, c),
				true, c);
		alg.registerAllWords(c.wordList, false, null);
		ModelIO.writeModel(lexicon, transitions, alg, c);

		String printed = RunFiles.stdout(() -> ModelIO.main(new String[0]));
		// "Word@" is how a default Object.toString would print a Word, so its absence means every
		// word is printed as text.
		assertFalse(printed.contains("Word@"), printed);
		// The output must have exactly one "After" line. Every word must be spelled somewhere in
		// the block before it, and the block after it must spell the word list exactly, in order.
		String[] beforeAfter = printed.split("\nAfter\n");
		assertEquals(2, beforeAfter.length, printed);
		assertTrue(spelled(beforeAfter[0]).containsAll(RunFiles.WORDS), printed);
		assertEquals(RunFiles.WORDS, spelled(beforeAfter[1].trim()), printed);
	}

	@Test
	void writeModelReportsAFileItCannotWrite(@TempDir Path dir) throws Exception {
		Field field = ModelIO.class.getDeclaredField("charFile");
		field.setAccessible(true);
		field.set(null, dir.resolve("no-such-folder/1.charFile").toString());
		assertThrows(RuntimeException.class, () -> ModelIO.writeModel(null, null, null, new Constants()));
	}
}
