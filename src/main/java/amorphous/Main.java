package amorphous;

/**
 * Main class for the Amorphous morphological segmentation program.
 */
public class Main {

    /**
     * All command-line arguments are passed unchanged to Amorphous.main.
     */
    public static void main(String args[]) throws Exception {

        Amorphous.main(args);

    }
}
