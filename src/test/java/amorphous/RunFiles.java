package amorphous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Word lists for test runs and checks of the files a run writes.
 */
public final class RunFiles {

	public static final List<String> WORDS = Arrays.asList("walk", "walked", "walking", "walks", "talk",
			"talked", "talking", "talks", "play", "played", "playing", "plays", "jump", "jumped", "jumps",
			"help", "helped", "helps");

	private RunFiles() {
	}

	public static Path writeWords(Path dir, String name, List<String> words) throws IOException {
		Path file = dir.resolve(name);
		Files.write(file, words, StandardCharsets.UTF_8);
		return file;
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
