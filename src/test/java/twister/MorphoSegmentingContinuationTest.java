/*
 * Makes one cluster run over RunFiles.WORDS once for the whole class, then checks continuation
 * runs that -load its charset, morphs and final segmentation files. The @BeforeAll method fills
 * the shared static state (load, newWords, EXPANDED), and every test reads that state, so it must
 * run first. Each test builds its flags as the load triple, then its own flags, then the common
 * flags added by run. Each test writes to its own output folder under the shared temp folder.
 */
package twister;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import amorphous.RunFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Continuation runs (-load) on the output of a cluster run; all runs are cluster runs. */
class MorphoSegmentingContinuationTest {

	/**
	 * The static temp folder is shared by the base run and every test, so the loaded files stay in
	 * place for all of them.
	 */
	@TempDir
	static Path dir;
	/**
	 * Holds -load followed by three paths, which are in turn the charset, the morphs and the base
	 * run's final segmentation. Indexes 1 to 3 are the file paths that the first test reads back.
	 */
	static String[] load;
	static Path newWords;
	// "lay" is inside "play", "walks" is already loaded, "zebra" brings new characters
	// and new morphs among the old ones.
	static final List<String> EXPANDED = new ArrayList<>(RunFiles.WORDS);

	@BeforeAll
	static void clusterRun() throws Exception {
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		Path words = RunFiles.writeWords(dir, "words.txt", RunFiles.WORDS);
		Path base = dir.resolve("base");
		run("-alg", "g", "-costfn", "simple", "-file", words.toString(), "-lp", base.toString());
		load = new String[] { "-load", base.resolve("side-files/charset").toString(),
				base.resolve("side-files/morphs").toString(), RunFiles.only(base, "_segmentation_FINAL").toString() };
		newWords = RunFiles.writeWords(dir, "new.txt", Arrays.asList("lay", "walks", "zebra"));
		// Only lay and zebra are added because walks is already in WORDS, so the expected list
		// holds each word once.
		EXPANDED.addAll(Arrays.asList("lay", "zebra"));
	}

	static void run(String... args) {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		// Every run gets these common flags after the caller's own. With -segprob 4 the output
		// names carry prob_25, as the file names in the first test show.
		all.addAll(Arrays.asList("-segprob", "4", "-nclasses", "3", "-nummaps", "2"));
		MorphoSegmenting.main(all.toArray(new String[0]));
	}

	static String[] withLoad(String... args) {
		// The load triple comes first, and run appends the common flags after the caller's flags.
		List<String> all = new ArrayList<>(Arrays.asList(load));
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	@Test
	void newWordsJoinLoadedWordsTwiceLeavingInputsAlone() throws Exception {
		// Snapshots the three loaded files, so the checks can prove that continuing does not
		// rewrite its inputs.
		byte[][] before = new byte[3][];
		for (int i = 0; i < 3; i++) {
			before[i] = Files.readAllBytes(Path.of(load[i + 1]));
		}
		Path out = dir.resolve("cont");
		// Continuing twice into the same folder must give the same result both times, which also
		// holds only if the loaded files stay unchanged.
		for (int time = 0; time < 2; time++) {
			for (String round : new String[] { "0", "FINAL" }) {
				// Removes the files left by the previous pass, so the checks below can only pass
				// on files this pass wrote.
				Files.deleteIfExists(out.resolve("new.txt_Greedy_prob_25_classes_3_directional_segmentation_" + round));
			}
			run(withLoad("-alg", "g", "-costfn", "simple", "-file", newWords.toString(), "-lp", out.toString()));
			// Round 0 shows the loaded segmentations as registered, before any resegmentation.
			RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_0"), EXPANDED, 3);
			RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), EXPANDED, 3);
			for (int i = 0; i < 3; i++) {
				assertArrayEquals(before[i], Files.readAllBytes(Path.of(load[i + 1])), load[i + 1]);
			}
		}
	}

	@Test
	void unigramContinuationWithNewCharacters() throws Exception {
		Path out = dir.resolve("unigram");
		// Uses the unigram cost with annealing flags; the final segmentation must still cover both
		// the loaded words and the new ones.
		run(withLoad("-alg", "s", "-costfn", "unigram", "-t0", "10", "-tf", "1", "-alpha", "0.8", "-file",
				newWords.toString(), "-lp", out.toString()));
		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), EXPANDED, 3);
	}

	@Test
	void nBestPathsContinuation() throws Exception {
		Path out = dir.resolve("npaths");
		run(withLoad("-alg", "n", "-paths", "2", "-costfn", "simple", "-file", newWords.toString(), "-lp",
				out.toString()));
		RunFiles.assertSegmentation(RunFiles.only(out, "_segmentation_FINAL"), EXPANDED, 3);
		// The 2 matches -paths 2 and the 3 matches the -nclasses 3 added by run.
		RunFiles.assertAllPaths(RunFiles.only(out, "_segmentation_all_paths_FINAL"), EXPANDED, 2, 3);
	}

	@Test
	void withoutFileContinuesOnLoadedWords() throws Exception {
		Path out = dir.resolve("nofile");
		// Without -file, only the loaded words are resegmented; the output name starts with
		// existing, and the expected list is WORDS, not EXPANDED.
		run(withLoad("-alg", "g", "-costfn", "simple", "-lp", out.toString()));
		RunFiles.assertSegmentation(RunFiles.only(out, "existing_Greedy_prob_25_classes_3_directional_segmentation_FINAL"),
				RunFiles.WORDS, 3);
	}
}
