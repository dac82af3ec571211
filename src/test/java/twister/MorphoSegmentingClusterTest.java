/*
 * Runs the morph segmentation driver end to end as a cluster run (-nummaps 2), where the stub
 * framework runs every map and reduce task in this JVM. Each test points the system property
 * twister.data.dir at its own temp folder before calling main, because the stub
 * TwisterConfigurations reads that property to decide where the partition files go. The first test
 * checks the final segmentation, the cost file, the side files and the partition folder. The
 * second checks that input in ISO-8859-1 is read correctly, and the third checks that the reduce
 * task rejects an unreadable model.
 */
package twister;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.RunFiles;

import cgl.imr.base.TwisterException;
import cgl.imr.types.BytesValue;
import cgl.imr.types.StringKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MorphoSegmentingClusterTest {

	@Test
	void clusterRunWritesSideFilesAndFinalSegmentation(@TempDir Path dir) throws Exception {
		// This must be set before main, since the partition files are placed under this folder and
		// the last check in this test lists it.
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		MorphoSegmenting.main(RunFiles.args(dir, "-alg", "s", "-costfn", "simple", "-nclasses", "3", "-t0", "10",
				"-tf", "1", "-alpha", "0.8", "-nummaps", "2"));
		Path out = dir.resolve("out");

		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), RunFiles.WORDS, 3);
		List<Double> costs = RunFiles.costs(RunFiles.only(out, "_MDL_cost"));
		// The cost file has to hold more than one value, so the run went past its first entry.
		assertTrue(costs.size() > 1, "rounds in the cost file: " + costs);
		Path side = out.resolve("side-files");
		// Both side files must exist, because a continuation run loads them with -load.
		assertTrue(Files.exists(side.resolve("charset")) && Files.exists(side.resolve("morphs")));
		try (var files = Files.list(side)) {
			assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("final_words_1_round_")));
		}
		// The partition folder must be non-empty after the run, so the mappers really were fed
		// from files under twister.data.dir.
		assertFalse(Files.list(dir.resolve("data")).findAny().isEmpty(), "partition folder made");
	}

	@Test
	void clusterRunReadsTheInputInTheGivenEncoding(@TempDir Path dir) throws Exception {
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		List<String> words = new ArrayList<>(RunFiles.WORDS);
		// ISO-8859-1 writes ä and ö as single bytes, which are not valid UTF-8 on their own, so
		// these words only come out right if -encoding is honoured.
		words.addAll(List.of("käy", "kävi", "syö", "söi"));
		Path file = dir.resolve("latin1.txt");
		Files.write(file, words, StandardCharsets.ISO_8859_1);
		MorphoSegmenting.main(new String[] { "-file", file.toString(), "-encoding", "ISO-8859-1", "-lp",
				dir.resolve("out").toString(), "-segprob", "4", "-alg", "g", "-costfn", "simple", "-nclasses", "3",
				"-nummaps", "2" });
		// The output files stay in UTF-8.
		RunFiles.assertSegmentation(RunFiles.only(dir.resolve("out"), "_segmentation_FINAL"), words, 3);
	}

	@Test
	void reduceFailsOnAModelItCannotRead() {
		// An empty byte array cannot hold a model, so reduce must throw TwisterException instead
		// of returning; the collector ignores anything passed to it.
		assertThrows(TwisterException.class, () -> new MorphoReduceTask().reduce((k, v) -> {
		}, new StringKey("model"), List.of(new BytesValue(new byte[0]))));
	}
}
