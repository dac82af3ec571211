/*
 * Drives MorphoSegmenting through run, which sets twister.data.dir first so that partition files
 * land under dir/data. The first test rebuilds the first partition's model from its config and
 * sends a MorphoMapTask resegmentation models whose stated cost is either a few ulps or a full 1
 * away from the recomputed cost. The second tallies the bulk-pass lines a run prints. The third
 * compares a bulk resegmentation with a per-word one at near-zero temperature.
 */
package twister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.Constants;
import amorphous.RunFiles;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.SimpleCost;
import amorphous.input.InputReader;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.word.Word;

import cgl.imr.base.TwisterException;
import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.MapperConf;
import cgl.imr.data.file.FileData;
import cgl.imr.types.BytesValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster runs: the map tasks' cost function and cost check, the counts they report, and the bulk
 * pass's resegmentation.
 */
class MorphoMapTaskTest {

	private static void run(Path dir, String... opts) throws Exception {
		// The property must be set before main, since the first test looks for morpho-data0 under
		// this folder.
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		MorphoSegmenting.main(RunFiles.args(dir, opts));
	}

	@Test
	void greedyRunWithPrequentialCostAndTheMapperCostCheck(@TempDir Path dir) throws Exception {
		run(dir, "-alg", "g", "-costfn", "prequential", "-nclasses", "3", "-nummaps", "2");
		RunFiles.assertSegmentation(RunFiles.only(dir.resolve("out"), "_segmentation_FINAL"), RunFiles.WORDS, 3);

		// A model of this run's first partition, sent with its cost a few ulps off (as a sum in
		// another order gives) passes the mapper's check; a cost off by 1 fails it.
		String part;
		// Files.walk searches nested folders. Path.endsWith matches whole name elements, so a file
		// named morpho-data10 would not match.
		try (Stream<Path> files = Files.walk(dir.resolve("data"))) {
			part = files.filter(p -> p.endsWith("morpho-data0")).findFirst().get().toString();
		}
		ConfigReader config = new ConfigReader();
		// The config supplies the algorithm, class count and words of this partition, so the cost
		// below is computed from the same words the mapper configures from.
		config.readConfig(part);
		SearchAlgorithm algorithm = config.getAlgorithm();
		Lexicon lexicon = new Lexicon(config.getNumClasses(), false, config.getConstants());
		Transitions transitions = new Transitions(config.getNumClasses());
		algorithm.setLexiconObject(lexicon);
		algorithm.setTransitionObject(transitions);
		algorithm.registerAllWords(config.getConstants().wordList, false, null);
		double cost = algorithm.getCostFunction().getCost();

		MorphoMapTask mapper = new MorphoMapTask();
		mapper.configure(new JobConf("test"), new MapperConf(new FileData(part)));
		// The collector discards everything. The mapper must throw TwisterException when the
		// stated cost is 1 too high, and accept a cost 4 ulps high; near 600, 4 ulps is about
		// 4.5e-13.
		assertThrows(TwisterException.class, () -> mapper.map((k, v) -> {}, null, reseg(lexicon, transitions, cost + 1)));
		mapper.map((k, v) -> {}, null, reseg(lexicon, transitions, cost + 4 * Math.ulp(cost)));
	}

	private static BytesValue reseg(Lexicon lexicon, Transitions transitions, double cost) throws Exception {
		// The cost goes in as the last constructor argument. The tests below show the mapper
		// compares it under RESEG_WORDS_ACTION.
		ModelPack model = new ModelPack(lexicon, transitions, false, 1, cost);
		model.setAction(Constants.RESEG_WORDS_ACTION);
		return new BytesValue(model.getBytes());
	}

	@Test
	void bulkSummaryCountsEveryMappersBadWordsAndMapperTimeIsSummed(@TempDir Path dir) throws Throwable {
		String log = "";
		// Bulk passes are drawn at random each round, so a run may end before one is drawn.
		for (int i = 0; i < 3 && !log.contains("Bulk summary"); i++) {
			// Each attempt gets its own folder, so the single-file lookups of a later run do not
			// see an earlier run's output.
			Path runDir = Files.createDirectory(dir.resolve("run" + i));
			log = RunFiles.stdout(() -> run(runDir, "-alg", "s", "-costfn", "simple", "-nclasses", "3", "-t0", "10",
					"-tf", "1", "-alpha", "0.8", "-bulkdereg", "-bulkprob", "0.5", "-bulkubound", "3", "-bulklbound",
					"6", "-fadingwindow", "-nummaps", "1"));
		}
		// There are three alternatives: per-mapper "Discovered n bad words" lines, a summary's
		// badWords=n, and average mapper times. Only the group that matched is non-null.
		Matcher m = Pattern.compile("Discovered (\\d+) bad words|badWords=(\\d+)|Average mapper time: (\\d+)")
				.matcher(log);
		int discovered = 0, summaries = 0, badWords = 0;
		long time = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				discovered += Integer.parseInt(m.group(1));
			} else if (m.group(2) != null) {
				// A summary must equal the discovered counts since the previous summary; for
				// example, mappers reporting 2 and 3 need badWords=5. The tally then restarts from
				// zero.
				assertEquals(discovered, Integer.parseInt(m.group(2)), "bulk summary " + (summaries + 1));
				badWords += discovered;
				discovered = 0;
				summaries++;
			} else {
				// Times are summed over every printed average, and only the total must be above
				// zero.
				time += Long.parseLong(m.group(3));
			}
		}
		assertTrue(summaries > 0 && badWords > 0, summaries + " bulk summaries, " + badWords + " bad words");
		assertTrue(time > 0, "summed average mapper times");
	}

	/**
	 * The bulk pass (searchForWordsById on a fresh algorithm) prices backward steps with the fading
	 * window at the current temperature: near zero it finds the directional best path.
	 */
	@Test
	void bulkResegmentationWithFadingWindowFindsTheDirectionalBest(@TempDir Path dir) throws Exception {
		Constants c = new Constants();
		MorphoSegmenting.setCommandLineArgs(RunFiles.args(dir, "-alg", "s", "-costfn", "simple", "-nclasses", "3",
				"-t0", "10", "-tf", "1", "-alpha", "0.8", "-fadingwindow", "-dpdir", "forward", "-nummaps", "2"), c);
		InputReader.readInputWords(c.fileName, c);
		Lexicon lex = new Lexicon(3, false, c);
		Transitions trans = new Transitions(3);
		new Initializator(lex, trans, c).init();
		SimpleCost cost = new SimpleCost(lex, trans, c);
		// best and bulk share lex, trans and cost, and differ only in the fourth constructor
		// argument.
		SimulatedAnnealing best = new SimulatedAnnealing(lex, trans, cost, true, c);
		SimulatedAnnealing bulk = new SimulatedAnnealing(lex, trans, cost, false, c);
		// Set once before the loop, so both searches run at the same near-zero temperature.
		c.setTemperature(1e-6);
		for (Word w : c.wordList) {
			best.resegmentWord(w, true, false);
			// The cost after the directional resegmentation is the reference. bulk then resegments
			// the same word by id and must land within 1e-6 of it.
			double expected = w.getCost();
			bulk.searchForWordsById(List.of(w.getId()), true);
			assertEquals(expected, w.getCost(), 1e-6, w.wordString(c));
		}
	}
}
