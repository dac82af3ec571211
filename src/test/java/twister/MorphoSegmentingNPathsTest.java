/*
 * Each test passes an -alg string to run, which adds the shared flags and calls main with a temp
 * folder. It then checks the final segmentation and an all-paths file that has two paths per word.
 */
package twister;

import amorphous.RunFiles;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Local (no -nummaps) n-best paths runs of the driver; a run that never stops fails. */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MorphoSegmentingNPathsTest {

	private static void run(Path dir, String alg) throws Exception {
		// The string is split on single spaces, so alg must not contain doubled spaces.
		// RunFiles.args then adds the temp folder paths.
		MorphoSegmenting.main(RunFiles.args(dir, (alg + " -costfn simple -nclasses 3 -paths 2").split(" ")));
		Path out = dir.resolve("out");

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), RunFiles.WORDS, 2, 3);
	}

	@Test
	void nBestPathsRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg n");
	}

	@Test
	void nBestPathsAnnealingRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg ns -t0 10 -tf 1 -alpha 0.8");
	}
}
