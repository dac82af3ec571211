package amorphous.classgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.RunFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassGraphTest {

	/**
	 * On the run's own file, and on a copy named for 4 classes, whose unused class 4 has a uniform
	 * row and so the largest possible entropy, log2(5), and a word with a non-Latin-1 character.
	 */
	@Test
	void entropiesStayWithinLog2OfOutcomesAndEveryMorphGetsAnEmission(@TempDir Path dir) throws Throwable {
		Path seg = RunFiles.only(RunFiles.clusterRun(dir, 3, "-costfn", "simple"), "_segmentation_FINAL");
		Path seg4 = Files.copy(seg, dir.resolve("words_classes_4_segmentation_FINAL"));
		// The program writes UTF-8: the second byte of "ą" (0x85) is no line break.
		Files.writeString(seg4, "mąż 1\t1.0\n", StandardOpenOption.APPEND);
		for (int n = 3; n <= 4; n++) {
			String file = (n == 3 ? seg : seg4).toString();
			String printed = RunFiles.stdout(() -> ClassGraph.main(new String[] { file }));
			Matcher m = Pattern.compile("_C ?(\\S+)\tfill=").matcher(printed);
			int states = 0;
			for (; m.find(); states++) {
				double entropy = Double.parseDouble(m.group(1));
				assertTrue(entropy >= 0 && entropy <= Math.log(n + 1) / Math.log(2) + 1e-9, printed);
			}
			assertEquals(n + 2, states, printed);
		}

		// Every morph of a class gets an add-one smoothed emission probability; a class's sum
		// stays below 1
		ModelInfo mod = new ModelInfo(3);
		new ModelReader(seg.toString(), "UTF-8").readModel(mod);
		mod.computeEverything();
		int morphs = 0;
		for (int c = 1; c <= 3; c++) {
			double sum = 0;
			for (MorphInfo m : mod.getStates()[c].getMorphList()) {
				assertTrue(m.getEmissionprobability() > 0, c + ": " + m);
				sum += m.getEmissionprobability();
				morphs++;
			}
			assertTrue(sum < 1, c + ": " + sum);
		}
		assertTrue(morphs > 0);
	}
}
