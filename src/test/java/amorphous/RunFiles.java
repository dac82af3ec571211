package amorphous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.function.Executable;

/**
 * Word lists for test runs and checks of the files a run writes.
 */
public final class RunFiles {

	public static final List<String> WORDS = Arrays.asList("walk", "walked", "walking", "walks", "talk",
			"talked", "talking", "talks", "play", "played", "playing", "plays", "jump", "jumped", "jumps",
			"help", "helped", "helps");

	private RunFiles() {
	}

	/** WORDS and words of 128 Cyrillic letters, so that character codes pass 127. */
	public static List<String> manyCharacterWords() {
		List<String> words = new ArrayList<>(WORDS);
		for (char c = '\u0410'; c < '\u0490'; c += 4) {
			words.add(new String(new char[] { c, (char) (c + 1), (char) (c + 2), (char) (c + 3) }));
		}
		return words;
	}

	public static Path writeWords(Path dir, String name, List<String> words) throws IOException {
		Path file = dir.resolve(name);
		Files.write(file, words, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Writes WORDS to dir/words.txt; returns the arguments of a run on it that writes to dir/out:
	 * -file, -lp, -segprob 4, then options.
	 */
	public static String[] args(Path dir, String... options) throws IOException {
		List<String> args = new ArrayList<>(Arrays.asList("-file", writeWords(dir, "words.txt", WORDS).toString(),
				"-lp", dir.resolve("out").toString(), "-segprob", "4"));
		args.addAll(Arrays.asList(options));
		return args.toArray(new String[0]);
	}

	/**
	 * A cluster run (twister.MorphoSegmenting, -nummaps 2) on WORDS with nclasses classes and the
	 * given options (at least -costfn); returns its -lp folder. Not with a local run in one class.
	 */
	public static Path clusterRun(Path dir, int nclasses, String... options) throws Exception {
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		List<String> args = new ArrayList<>(Arrays.asList("-alg", "s", "-nclasses", Integer.toString(nclasses), "-t0",
				"10", "-tf", "1", "-alpha", "0.8", "-nummaps", "2"));
		args.addAll(Arrays.asList(options));
		twister.MorphoSegmenting.main(args(dir, args.toArray(new String[0])));
		return dir.resolve("out");
	}

	/** What run prints on System.out. */
	public static String stdout(Executable run) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			run.execute();
		} finally {
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** The one file in dir whose name ends with suffix. */
	public static Path only(Path dir, String suffix) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			List<Path> found = files.filter(p -> p.getFileName().toString().endsWith(suffix))
					.collect(Collectors.toList());
			assertEquals(1, found.size(), "files ending with " + suffix + ": " + found);
			return found.get(0);
		}
	}

	/**
	 * Checks a segmentation file: one line per word, in order, whose morphs spell the word, each
	 * with a class within 1..nclasses. Returns the lines' morph/class parts.
	 */
	public static List<String[]> assertSegmentation(Path segFile, List<String> words, int nclasses)
			throws IOException {
		List<String> lines = Files.readAllLines(segFile, StandardCharsets.UTF_8);
		assertEquals(words.size(), lines.size(), "lines of " + segFile);
		List<String[]> result = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			String[] tokens = lines.get(i).split("\t")[0].trim().split(" ");
			StringBuilder spelled = new StringBuilder();
			for (int t = 0; t < tokens.length; t += 2) {
				spelled.append(tokens[t]);
				int cls = Integer.parseInt(tokens[t + 1]);
				assertTrue(cls >= 1 && cls <= nclasses, "class " + cls + " in " + lines.get(i));
			}
			assertEquals(words.get(i), spelled.toString(), "line " + (i + 1));
			result.add(tokens);
		}
		return result;
	}

	/**
	 * Checks an all-paths segmentation file: per word, in order, npaths lines of morphs spelling
	 * the word with classes within 1..nclasses, whose probabilities add up to 1, then a blank line.
	 */
	public static void assertAllPaths(Path pathsFile, List<String> words, int npaths, int nclasses)
			throws IOException {
		List<String> lines = Files.readAllLines(pathsFile, StandardCharsets.UTF_8);
		assertEquals(words.size() * (npaths + 1), lines.size(), "lines of " + pathsFile);
		for (int w = 0; w < words.size(); w++) {
			double sum = 0;
			for (int p = 0; p < npaths; p++) {
				String line = lines.get(w * (npaths + 1) + p);
				String[] tokens = line.trim().split(" +");
				sum += Double.parseDouble(tokens[tokens.length - 1]);
				StringBuilder spelled = new StringBuilder();
				for (int t = 0; t < tokens.length - 1; t += 2) {
					spelled.append(tokens[t]);
					int cls = Integer.parseInt(tokens[t + 1]);
					assertTrue(cls >= 1 && cls <= nclasses, "class " + cls + " in " + line);
				}
				assertEquals(words.get(w), spelled.toString(), line);
			}
			assertEquals(1.0, sum, 1e-9, "path probabilities of " + words.get(w));
		}
	}

	/** The MDL-cost column of the cost file's round lines. */
	public static List<Double> costs(Path costFile) throws IOException {
		List<Double> costs = new ArrayList<>();
		for (String line : Files.readAllLines(costFile, StandardCharsets.UTF_8)) {
			String[] cols = line.split("\t");
			if (cols.length > 1 && cols[0].matches("\\d+")) {
				costs.add(Double.parseDouble(cols[1]));
			}
		}
		return costs;
	}
}
