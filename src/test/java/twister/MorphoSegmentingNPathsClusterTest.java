package twister;

import static org.junit.jupiter.api.Assertions.assertEquals;

import amorphous.RunFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cluster (-nummaps) n-best paths runs of the driver. */
class MorphoSegmentingNPathsClusterTest {

	private static void run(Path dir, String alg) throws Exception {
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		MorphoSegmenting.main(RunFiles.args(dir, (alg + " -costfn simple -nclasses 3 -paths 2 -nummaps 2").split(" ")));
		Path out = dir.resolve("out");

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), RunFiles.WORDS, 2, 3);
		// The final cost, recomputed from the words read back from the mappers, is the best
		// round's; n-paths weights look those words up by id.
		Path costFile = RunFiles.only(out, "_MDL_cost");
		String finalLine = Files.readAllLines(costFile).stream().filter(l -> l.startsWith("FINAL")).findFirst().get();
		assertEquals(Collections.min(RunFiles.costs(costFile)), Double.parseDouble(finalLine.split("\t")[1]), 1e-5);
	}

	@Test
	void nBestPathsClusterRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg n");
	}

	@Test
	void nBestPathsAnnealingClusterRunEnds(@TempDir Path dir) throws Exception {
		run(dir, "-alg ns -t0 10 -tf 1 -alpha 0.8");
	}
}
