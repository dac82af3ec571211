package amorphous;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainNPathsTest {

	private static void run(Path dir, int npaths, String... alg) throws Exception {
		Path words = RunFiles.writeWords(dir, "words.txt", RunFiles.WORDS);
		Path out = dir.resolve("out");
		String[] args = { "-file", words.toString(), "-lp", out.toString(), "-segprob", "4", "-costfn", "simple",
				"-nclasses", "3", "-paths", Integer.toString(npaths) };
		String[] all = Arrays.copyOf(alg, alg.length + args.length);
		System.arraycopy(args, 0, all, alg.length, args.length);
		Main.main(all);

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), RunFiles.WORDS, npaths, 3);
	}

	@Test
	void nBestPathsRunWritesAllPaths(@TempDir Path dir) throws Exception {
		run(dir, 2, "-alg", "n");
	}

	@Test
	void nBestPathsAnnealingRunWritesThreePathsPerWord(@TempDir Path dir) throws Exception {
		run(dir, 3, "-alg", "ns", "-t0", "10", "-tf", "1", "-alpha", "0.8");
	}
}
