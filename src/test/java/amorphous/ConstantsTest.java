/*
 * Checks that getDefenestrationProb takes its values from the file named by keepProbsFileName. A
 * missing file throws a RuntimeException.
 */
package amorphous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstantsTest {

	@Test
	void keepProbabilitiesComeFromTheSetMatrixFile(@TempDir Path dir) throws Exception {
		Constants missing = new Constants();
		missing.keepProbsFileName = dir.resolve("none").toString();
		assertThrows(RuntimeException.class, () -> missing.getDefenestrationProb(0, 0, 1, 1));

		Constants c = new Constants();
		// The file has 60 × 30 = 1800 lines, each holding 0.25, so indices (0, 0, 1, 1) must give
		// 0.25.
		c.keepProbsFileName = Files.write(dir.resolve("matrix"), Collections.nCopies(60 * 30, "0.25")).toString();
		assertEquals(0.25, c.getDefenestrationProb(0, 0, 1, 1));
	}
}
