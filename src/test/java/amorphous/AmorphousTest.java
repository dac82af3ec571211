/*
 * Exercises full simulated-annealing runs through Main on the fixed word list. Each test goes
 * through run, which puts a short three-class annealing schedule (t0 10, tf 1, alpha 0.8) ahead of
 * the test's own options, runs Main, and checks that the final segmentation spells every word with
 * classes 1 to 3. The tests then read the run's out folder: the MDL cost file, the lexicon file
 * and the printed class summary. One test first writes its own compensation matrices for the run
 * to read.
 */
package amorphous;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmorphousTest {

	private static Path run(Path dir, String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-alg", "s", "-costfn", "simple", "-nclasses", "3", "-t0",
				"10", "-tf", "1", "-alpha", "0.8"));
		args.addAll(Arrays.asList(options));
		Main.main(RunFiles.args(dir, args.toArray(new String[0])));
		Path out = dir.resolve("out");
		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		return out;
	}

	/** Lines of a lexicon file: "Class c" headers, then "morph count frequency". */
	private static List<String> lexiconLines(Path out) throws Exception {
		return Files.readAllLines(RunFiles.only(out, "_lexicon_FINAL"), StandardCharsets.UTF_8);
	}

	@Test
	void maxIterStopsAndSummaryShowsEachClass(@TempDir Path dir) throws Throwable {
		String printed = RunFiles.stdout(() -> run(dir, "-maxiter", "1"));
		Path out = dir.resolve("out");
		// round 0 and max_iter + 1 search rounds
		assertEquals(3, RunFiles.costs(RunFiles.only(out, "_MDL_cost")).size());

		StringBuilder expected = new StringBuilder();
		int cls = 0;
		int size = 0;
		double freq = 0;
		// Tallies each class block of the lexicon. A "Class c" header closes the block before it,
		// whose morph count and summed third-column frequency become one expected line. A block is
		// recorded only when a later header closes it, and only for classes 1 to 3.
		for (String line : lexiconLines(out)) {
			if (line.startsWith("Class ")) {
				if (cls > 0 && cls <= 3) {
					expected.append(cls).append(" ").append(size).append(" ").append(freq).append("\n");
				}
				cls = Integer.parseInt(line.substring(6).trim());
				size = 0;
				freq = 0;
			} else if (!line.trim().isEmpty()) {
				size++;
				freq += Double.parseDouble(line.trim().split(" ")[2]);
			}
		}
		// Each printed summary match gives the class, ClassSize, ClassFreq and a fourth number
		// that must equal ClassFreq. The size is cast to int so that a printed 5.0 compares as 5
		// against the lexicon count.
		Matcher m = Pattern.compile("(\\d+)\\s+ClassSize: (\\S+)\\s+ClassFreq: (\\S+)\\s+(\\S+)")
				.matcher(printed);
		StringBuilder summary = new StringBuilder();
		while (m.find()) {
			assertEquals(Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), 1e-9, "transition count");
			summary.append(m.group(1)).append(" ").append((int) Double.parseDouble(m.group(2))).append(" ")
					.append(Double.parseDouble(m.group(3))).append("\n");
		}
		// Both strings are built in file and print order, so the classes must also appear in the
		// same order.
		assertEquals(expected.toString(), summary.toString());
	}

	@Test
	void compensationScheduleAdvancesToFullWeights(@TempDir Path dir) throws Exception {
		Path comp = Files.createDirectory(dir.resolve("comp"));
		// The TreeSet keeps each distinct word length once, so the many 4-letter words share one
		// file. For each length it writes three length-by-length matrices, one per class, with
		// entry (i, j) = j - i + 1 on and above the diagonal and 0 below it. For length 2, each
		// class block is "1 2" over "0 1".
		for (int length : new TreeSet<>(RunFiles.WORDS.stream().map(String::length).toList())) {
			StringBuilder matrices = new StringBuilder();
			for (int cls = 0; cls < 3; cls++) {
				for (int i = 0; i < length; i++) {
					for (int j = 0; j < length; j++) {
						matrices.append(j >= i ? j - i + 1 : 0).append(' ');
					}
					matrices.append('\n');
				}
			}
			Files.writeString(comp.resolve("length-" + length + "-classes-3-DIRECTIONAL.compensate"), matrices);
		}
		Path out = run(dir, "-algopt", "compensate", "-compschedule", "linear", "-comppath", comp.toString());
		for (String line : lexiconLines(out)) {
			String[] cols = line.trim().split(" ");
			// Only morph rows have three columns; "Class c" headers split into two and are
			// skipped. After the linear schedule, each morph row must show equal count and
			// frequency.
			if (cols.length == 3) {
				assertEquals(Double.parseDouble(cols[1]), Double.parseDouble(cols[2]), 1e-6, line);
			}
		}
	}

	@Test
	void fadingWindowWithBothDirectionsFinishes(@TempDir Path dir) throws Exception {
		// Only the final-segmentation check inside run applies to this test.
		run(dir, "-fadingwindow");
	}
}
