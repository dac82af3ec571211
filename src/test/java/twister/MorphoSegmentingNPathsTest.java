package twister;

import amorphous.RunFiles;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Local (no -nummaps) n-best paths runs of the driver; a run that never stops fails. */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MorphoSegmentingNPathsTest {

	private static void run(Path dir, String... alg) throws Exception {
		Path words = RunFiles.writeWords(dir, "words.txt", RunFiles.WORDS);
		Path out = dir.resolve("out");
		String[] args = { "-file", words.toString(), "-lp", out.toString(), "-segprob", "4", "-costfn", "simple",
				"-nclasses", "3", "-paths", "2" };
		String[] all = Arrays.copyOf(alg, alg.length + args.length);
		System.arraycopy(args, 0, all, alg.length, args.length);
		MorphoSegmenting.main(all);

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), RunFiles.WORDS, 2, 3);
	}

	@Test
	void nBestPathsRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg", "n");
	}

	@Test
	void nBestPathsAnnealingRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg", "ns", "-t0", "10", "-tf", "1", "-alpha", "0.8");
	}
}
