/*
 * Builds a model with a two-map cluster run and feeds its charset, morph and final segmentation
 * files to WordSegmenter. It calls WordSegmenter both through main, with standard input swapped,
 * and through segment directly. The first test checks the HTML header and paragraph count, then
 * the text output's morphs, classes and positive cost per word. The second checks that a word of
 * characters past the first 128 is spelled back unchanged.
 */
package amorphous.cgiapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.RunFiles;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordSegmenterTest {

	@Test
	void knownWordsGetTheirCostUnderTheModel(@TempDir Path dir) throws Throwable {
		Path out = RunFiles.clusterRun(dir, 3, "-costfn", "simple");
		// The arguments are the class count, charset file, morph file, segmentation file and an
		// optional fifth "text"; dropping the fifth gives HTML output.
		String[] args = { "3", out.resolve("side-files/charset").toString(), out.resolve("side-files/morphs").toString(),
				RunFiles.only(out, "_segmentation_FINAL").toString(), "text" };

		// HTML (no fifth argument): the CGI header comes first; a double space or an empty line
		// between words is no word
		String html = main(Arrays.copyOf(args, 4), "walked  talks\n\nwalks\n");
		String nl = System.lineSeparator();
		assertTrue(html.startsWith("Content-Type: text/html" + nl + nl), html);
		// Three words give three "<p>" tags, and splitting on them yields one more piece than
		// there are tags.
		assertEquals(3, html.split("<p>").length - 1, html);

		String printed = main(args, "walked talks\n");
		// "walk 2 ed 3 \t7.0195": morphs and classes, then the cost
		Matcher m = Pattern.compile("([a-z]+ \\d+ )+\t(\\S+)").matcher(printed);
		for (String word : new String[] { "walked", "talks" }) {
			assertTrue(m.find(), printed);
			// Removing digits and spaces from the part before the tab must leave exactly the word
			// that was sent.
			assertEquals(word, m.group().split("\t")[0].replaceAll("[\\d ]", ""));
			assertTrue(Double.parseDouble(m.group(2)) > 0, m.group());
		}

		String segmented = new WordSegmenter(args).segment("walked");
		// The cost is the last space-separated token of segment's result.
		assertTrue(Double.parseDouble(segmented.substring(segmented.lastIndexOf(' ') + 1)) > 0, segmented);
	}

	@Test
	void modelWithMoreThan128Characters(@TempDir Path dir) throws Throwable {
		System.setProperty("twister.data.dir", dir.resolve("data").toString());
		Path out = dir.resolve("out");
		twister.MorphoSegmenting.main(new String[] { "-file",
				RunFiles.writeWords(dir, "words.txt", RunFiles.manyCharacterWords()).toString(), "-lp", out.toString(),
				"-segprob", "4", "-alg", "g", "-costfn", "simple", "-nclasses", "3", "-nummaps", "2" });
		String[] args = { "3", out.resolve("side-files/charset").toString(), out.resolve("side-files/morphs").toString(),
				RunFiles.only(out, "_segmentation_FINAL").toString() };

		// These are the first three letters of the last Cyrillic word that manyCharacterWords
		// builds (U+048C to U+048F).
		String segmented = new WordSegmenter(args).segment("\u048c\u048d\u048e");
		// This first drops the trailing whitespace and cost token, then each space-digits class
		// token, which leaves only the morph letters.
		assertEquals("\u048c\u048d\u048e", segmented.split("\\s+\\S+$")[0].replaceAll(" \\d+ ?", ""), segmented);
	}

	/** What WordSegmenter.main prints with input on standard input. */
	private static String main(String[] args, String input) throws Throwable {
		// Standard input is restored in the finally block, so a failing assertion cannot leave the
		// next test reading the byte array.
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			return RunFiles.stdout(() -> WordSegmenter.main(args));
		} finally {
			System.setIn(in);
		}
	}
}
