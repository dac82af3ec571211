package amorphous;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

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
		assertTrue(costs.get(costs.size() - 1) < costs.get(0), "cost falls: " + costs);
	}
}
