/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.config;

/**
 * The local data folder is the system property "twister.data.dir", else the environment variable
 * TWISTER_DATA_DIR, else the system temp folder.
 */
public class TwisterConfigurations {
	private static final TwisterConfigurations INSTANCE = new TwisterConfigurations();

	public static TwisterConfigurations getInstance() {
		return INSTANCE;
	}

	public String getLocalDataDir() {
		String dir = System.getProperty("twister.data.dir", System.getenv("TWISTER_DATA_DIR"));
		return dir != null ? dir : System.getProperty("java.io.tmpdir");
	}
}
