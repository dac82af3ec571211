/*
 * Runs Main with n-best path searches (plain, annealing and non-directional) on the fixed word
 * list. Each run must produce a valid final segmentation and an all-paths file in which each word
 * has npaths paths whose probabilities add up to 1.
 */
package amorphous;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainNPathsTest {

	private static void run(Path dir, int npaths, String alg) throws Exception {
		// The algorithm string may hold several options, so the whole option string is split on
		// spaces before RunFiles.args puts -file, -lp and -segprob in front.
		Main.main(RunFiles.args(dir, (alg + " -costfn simple -nclasses 3 -paths " + npaths).split(" ")));
		Path out = dir.resolve("out");

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), RunFiles.WORDS, npaths, 3);
	}

	@Test
	void nBestPathsRunWritesAllPaths(@TempDir Path dir) throws Exception {
		run(dir, 2, "-alg n");
	}

	@Test
	void nBestPathsAnnealingRunWritesThreePathsPerWord(@TempDir Path dir) throws Exception {
		run(dir, 3, "-alg ns -t0 10 -tf 1 -alpha 0.8");
	}

	@Test
	void nonDirectionalNBestPathsRun(@TempDir Path dir) throws Exception {
		run(dir, 2, "-alg n -mode nondirectional");
	}
}
