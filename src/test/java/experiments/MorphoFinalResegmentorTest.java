/*
 * Runs a 15-class prequential cluster run, then points MorphoFinalResegmentor's static file names
 * at its output. The morph and class to test are the first two tokens of the first segmentation
 * line. main must report a positive count of words of that kind, list them from Word 0 on, and
 * print a finite cost difference.
 */
package experiments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import amorphous.RunFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MorphoFinalResegmentorTest {

	@Test
	void resegmentsTheWordsOfOneMorphAndReportsTheCostDifference(@TempDir Path dir) throws Throwable {
		// main's stem options 2, 6, 7 make 15 classes
		Path out = RunFiles.clusterRun(dir, 15, "-costfn", "prequential", "-stems", "2", "6", "7");
		Path seg = RunFiles.only(out, "_segmentation_FINAL");
		// Each segmentation line begins "morph class", so token 0 is a morph and token 1 is its
		// class.
		String[] first = Files.readAllLines(seg).get(0).split(" ");
		MorphoFinalResegmentor.charIndexFileName = out.resolve("side-files/charset").toString();
		MorphoFinalResegmentor.morphFileName = out.resolve("side-files/morphs").toString();
		MorphoFinalResegmentor.segFileName = seg.toString();
		// words.txt is the input list that RunFiles.args wrote into dir for the cluster run.
		MorphoFinalResegmentor.fileName = dir.resolve("words.txt").toString();
		MorphoFinalResegmentor.numberOfClasses = 15;
		MorphoFinalResegmentor.morphToTest = first[0];
		MorphoFinalResegmentor.classToTest = Integer.parseInt(first[1]);

		String printed = RunFiles.stdout(() -> MorphoFinalResegmentor.main(new String[0]));
		Matcher words = Pattern.compile("There are (\\d+) words of this kind").matcher(printed);
		assertTrue(words.find() && Integer.parseInt(words.group(1)) > 0, printed);
		assertTrue(printed.contains("\tWord 0: "), printed);
		Matcher difference = Pattern.compile("Cost difference: (\\S+)").matcher(printed);
		assertTrue(difference.find() && Double.isFinite(Double.parseDouble(difference.group(1))), printed);
	}
}
