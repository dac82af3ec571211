package amorphous.cgiapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.RunFiles;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordSegmenterTest {

	@Test
	void knownWordsGetTheirCostUnderTheModel(@TempDir Path dir) throws Throwable {
		Path out = RunFiles.clusterRun(dir, 3, "-costfn", "simple");
		String[] args = { "3", out.resolve("side-files/charset").toString(), out.resolve("side-files/morphs").toString(),
				RunFiles.only(out, "_segmentation_FINAL").toString(), "text" };
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("walked talks\n".getBytes(StandardCharsets.UTF_8)));
		String printed;
		try {
			printed = RunFiles.stdout(() -> WordSegmenter.main(args));
		} finally {
			System.setIn(in);
		}
		// "walk 2 ed 3 \t7.0195": morphs and classes, then the cost
		Matcher m = Pattern.compile("([a-z]+ \\d+ )+\t(\\S+)").matcher(printed);
		for (String word : new String[] { "walked", "talks" }) {
			assertTrue(m.find(), printed);
			assertEquals(word, m.group().split("\t")[0].replaceAll("[\\d ]", ""));
			assertTrue(Double.parseDouble(m.group(2)) > 0, m.group());
		}

		String segmented = new WordSegmenter(args).segment("walked");
		assertTrue(Double.parseDouble(segmented.substring(segmented.lastIndexOf(' ') + 1)) > 0, segmented);
	}
}
