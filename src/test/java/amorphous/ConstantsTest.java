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
	void charactersPastPosition127MapBack() {
		Constants c = new Constants();
		c.customCharsetIndex = new char[130];
		for (int i = 0; i < 130; i++) {
			c.customCharsetIndex[i] = (char) ('\u0400' + i);
		}
		c.customCharsetFromIndex();
		byte[] morph = { c.customCharset.get('\u0481'), c.customCharset.get('\u0401') };
		assertEquals("\u0481\u0401", c.byteToString(morph));
		assertEquals("\u0481\u0401", c.morphToString(morph));
	}

	@Test
	void keepProbabilitiesComeFromTheSetMatrixFile(@TempDir Path dir) throws Exception {
		Constants missing = new Constants();
		missing.keepProbsFileName = dir.resolve("none").toString();
		assertThrows(RuntimeException.class, () -> missing.getDefenestrationProb(0, 0, 1, 1));

		Constants c = new Constants();
		c.keepProbsFileName = Files.write(dir.resolve("matrix"), Collections.nCopies(60 * 30, "0.25")).toString();
		assertEquals(0.25, c.getDefenestrationProb(0, 0, 1, 1));
	}
}
