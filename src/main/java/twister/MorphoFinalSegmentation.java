/*
 * Rebuilds a final segmentation offline from per-worker word files. collectWords loads the
 * character index and morph list from a directory, reads each worker's word file for one
 * iteration, and concatenates the words. main fixes the model settings in code, adds every word to
 * a fresh lexicon and transitions, prints the SimpleCost, and writes a segmentation file one
 * directory above the input.
 */
package twister;

import amorphous.Constants;
import amorphous.cost.CostFunction;
import amorphous.cost.SimpleCost;
import amorphous.input.ModelIO;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.output.LogWriter;
import amorphous.word.Word;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MorphoFinalSegmentation {

    /**
     * Returns every word from the worker files in worker order, starting with worker 0. It also
     * fills the character index, morph list and bits per symbol in the given constants.
     */
    public static amorphous.word.Word[] collectWords(String address, int numWorkers, String iteration,
            Constants constants)
            throws IOException, ClassNotFoundException {
        String directory = address;
        if (!directory.endsWith("/"))
            directory += "/";

        // For iteration "40" and worker 2, this gives "final_words_2_round_40".
        String pattern = "final_words_WORKER_round_ITERATION";
        pattern = pattern.replace("ITERATION", iteration);

        String charSetFileName = directory + "charset";
        String morphsFileName = directory + "morphs";

        ModelIO.readCharIndex(charSetFileName, constants);
        ModelIO.readMorphList(morphsFileName, constants);

        // Bits per symbol is log2 of charset size plus 1. For example, 31 characters gives
        // log2(32) = 5.
        constants.setNumBitsForOneSymbol(Math.log(1 + constants.customCharsetIndex.length) / Math.log(2));

        ArrayList<Word> allWords = new ArrayList<>();

        Word[] words;
        File file;

        // Workers are numbered 0 to numWorkers-1, with one file for each.
        for (int i = 0; i < numWorkers; i++) {
            String fileName = directory + pattern.replace("WORKER", Integer.toString(i));
            file = new File(fileName);
            words = ModelIO.readWords(fileName);
            allWords.addAll(Arrays.asList(words));
            System.out.println(i + " done!");
        }
        System.out.println(allWords.size() + " words read!");
        Word[] arr = new Word[allWords.size()];
        return allWords.toArray(arr);
    }

    /**
     * args[0] is the directory, args[1] the worker count and args[2] the iteration.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {

        String[] defaultArgs = {
                "/home/example-user/runs/logs/side-files/",
                "117", "1562" };

        // Without command-line arguments the defaults are used: directory, worker count and
        // iteration.
        if (args.length == 0)
            args = defaultArgs;
        ConfigReader configReader = new ConfigReader();

        Constants constants = new Constants();
        // Settings are fixed here instead of being read through ConfigReader: directional with
        // stems (2, 6, 7), simple cost, no compensation and 15 classes.
        constants.setDirectionality(Constants.Directionality.DIRECTIONAL);
        constants.setCompensateOption(false);
        constants.setCostFunctionID(Constants.CostFunctionID.SIMPLE);
        constants.setStemOptions(2, 6, 7);
        constants.setUseStems(true);
        constants.numberOfClasses = 15;
        constants.wordList = collectWords(args[0], Integer.parseInt(args[1]), args[2], constants);
        String directory = args[0];

        if (!directory.endsWith("/"))
            directory += "/";

        // The 15 here and at the lexicon must agree with numberOfClasses set above.
        Transitions transitions = new Transitions(15);
        Lexicon lex = new Lexicon(15, false, constants);

        for (Word w : constants.wordList) {
            // Each word is added once with weight 1.0, using the classification stored in the
            // word.
            lex.addSegmentation(w.getSegmentation(), w.getClassification(), 1.0, w.getId(), 0, false, null, constants);
            transitions.updateSegmentation(w.getClassification(), 1.0);
        }

        CostFunction cf = new SimpleCost(lex, transitions, constants);

        System.out.println(cf.getCost());

        // The output goes one level above the input directory, and its name ends with the
        // iteration argument.
        String outputFile = directory
                + "../finnish-data-80K.utf8_SimAnn_prob_20_classes_15_temp_1000.0_alpha_0.995_limit_0.4_directional_stems_2,6,7__segmentation_"
                + args[2];
        LogWriter.printSegmentationFile(outputFile, constants);

        String lexOutputFile = directory
                + "../finnish-data-80K.utf8_SimAnn_prob_20_classes_15_temp_1000.0_alpha_0.995_limit_0.04_directional_stems_2,6,7__lexicon_"
                + args[2] + ".fromside";
    }
}
