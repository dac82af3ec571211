package amorphous;

import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.trie.Trie;
import amorphous.word.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global constant values for the system.
 */
public class Constants {

    public static final String DEFAULT_TEMPERATURE = "1000";
    public static final String DEFAULT_ALPHA = "0.995";
    public static final String DEFAULT_ALGORITHM_MODE = "directional";
    // Action to perform bulk deregistration
    public static final String BULK_RESEGMENT_ACTION = "BulkDeregistration";
    /**
     * These action names are static and not final, so reassigning one changes it for all users.
     */
    public static String DEREGISTER_WORDS_ACTION = "D";
    public static String RESEG_WORDS_ACTION = "Reseg";
    public static String RETURN_RESULT_ACTION = "retres";
    public static String JUST_READ_MODEL_ACTION = "justread";
    public static String RESET_ACTION = "reset";
    public int BULK_DEREGISTRATION_AFFIX_LBOUND; // lower bound for affix length for bulk deregistration
    public int BULK_DEREGISTRATION_STEM_UBOUND; // upper bound for single-morph stem length for bulk deregistration
    // probability for stem removal in a single class
    public double BULK_DEREGISTRATION_MORPH_REMOVAL_PROB;
    public String logPath = null;
    /**
     * This is static, so a change applies to every Constants instance.
     */
    public static CompensationFormula COMPENSATION_FORMULA = CompensationFormula.MIN_DEVIDED_BY_COUNT;
    /**
     * Whether or not to do word level simulated annealing
     */
    private boolean isWordLevelSimAnnSet;
    private Constants.WordLevelSimAnnSchedule wordLevelSimAnnSchedule;
    private boolean debugMode;
    private boolean hybridSimAnn;
    /**
     * Paths to trained models to use. This is either {@code null} or an array
     * of size 3.
     */
    private String[] existingModelPaths;
    /**
     * Whether the stem compounding option is enabled
     */
    private boolean stemCompoundOptionEnabled = false;
    /**
     * A value of -1 marks the field as not yet set; see getNumBitsForOneSymbol.
     */
    private double numberOfBitsPerSymbol = -1;
    public int BEST_COST_REP_LIMIT = 5;
    /**
     * Three compounding class options; an entry of {@code -1} means that no
     * option was specified for it.
     */
    private int[] compoundingClassOptions = {-1, -1, -1};
    /**
     * This has three entries, all -1 until setStemOptions is called.
     */
    private int[] stemOptions = {-1, -1, -1};
    /**
     * whether or not to allow stem to behave separately than other classes
     */
    private boolean useStems = false;
    /**
     * Current ID of cost function to use.
     */
    private CostFunctionID costfunctionid;
    private double[] unigramCosts;
    /**
     * Whether or not to use the fading window option
     */
    private boolean fading_window_option;
    public double tempLimitForFadingWindow = 0.1;
    private boolean useCompensateOption;
    private int iterationNumber;
    private CompensationSchedule compensateSchedule = null;
    private String compensatePath = null;
    private boolean bulkDeregOption;
    private boolean sanityCheck = false;
    public int numberOfClasses;
    /**
     * The list of words to segment in each iteration
     */
    public    Word[] wordList;
    /** The list of resegmented words so far */
    public    Word[] newWordList;
    public int segmentationProb;
    public Map<Character, Byte> customCharset;
    public char[] customCharsetIndex;
    public String encoding = "UTF-8";
    public String fileName;
    public String outputFileName;
    public String morphFileName;
    public String mdlCostFileName;
    public byte[][] allMorphs;
    public int maxLengthOfMorph = 15;
    public boolean maxMorphEchelon = false;
    public int max_iter = Integer.MAX_VALUE;
    public int allMorphsCount;
    private double temperature;
    private double initialTemperature;
    public double alpha;
    public double temperatureLimit = 0.001;
    public String algorithmName;
    public int npaths;
    private DPDirection direction; // direction of the sampling
    public String rndtrans = "row";
    private double[][] keepProbs = null;
    /**
     * The 60 by 30 matrix file that getDefenestrationProb reads on its first call.
     */
    public String keepProbsFileName = "/home/jdoe/Desktop/utils/pascal/matrix";
    private Directionality directionality;
    /**
     * Each instance gets its own time-seeded generator unless setRandom replaces it.
     */
    private MyRandom randomObject = new MyRandom();
    public Trie trie;

    public boolean isWordLevelSimAnn() {
        return this.isWordLevelSimAnnSet;
    }

    public double getWordLevelSimAnnRandSegProb() {
        return AmorphousMath.getWordLevelSimAnnRandSegProb(this);
    }

    public void setWordLevelSimAnn(boolean b) {
        this.isWordLevelSimAnnSet = b;
    }

    public void setWordLevelSimAnnSchedule(Constants.WordLevelSimAnnSchedule schedule) {
        this.wordLevelSimAnnSchedule = schedule;
    }

    public Constants.WordLevelSimAnnSchedule getWordLevelSimAnnSchedule() {
        return this.wordLevelSimAnnSchedule;
    }

    public void setDebugMode(boolean dMode) {
        debugMode = dMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setHybridSimAnn(boolean b) {
        this.hybridSimAnn = b;
    }

    public boolean isHybridSimAnn() {
        return this.hybridSimAnn;
    }

    public void setExistingModelPaths(String[] optionValue) {
        // The length check only runs when assertions are enabled with -ea.
        assert optionValue == null || optionValue.length == 3;
        this.existingModelPaths = optionValue;
    }

    /**
     * Get the paths to any input models to be used as the initial state, or
     * {@code null}
     *
     * @return the paths to any input models to be used as the initial state, or
     * {@code null}
     */
    public String[] getExistingModelPaths() {
        return existingModelPaths;
    }

    /**
     * Set the 'enable stem compounding' feature.
     *
     * @param b value for the option
     */
    public void setStemCompound(boolean b) {
        stemCompoundOptionEnabled = b;
    }

    public boolean isStemCompound() {
        return stemCompoundOptionEnabled;
    }

    /**
     * Each byte is read as an unsigned code (0 to 255) and used as an index into customCharsetIndex,
     * so positions above 127, stored as negative bytes, map back to their characters.
     */
    public String byteToString(byte[] b) {
        StringBuilder buffer = new StringBuilder(b.length);
        for (byte by : b) {
            buffer.append(customCharsetIndex[by & 0xFF]);
        }
        return buffer.toString();
    }

    /**
     * Gets the current direction of Gibbs Sampling.
     *
     * @return the direction of the current round of Gibbs Sampling
     */
    public DPDirection getDP_Direction() {
        return direction;
    }

    public void setDP_Direction(DPDirection direction) {
        this.direction = direction;
    }

    /**
     * Read a {@code Constants} instance from the specified
     * {@code ObjectInputStream}
     *
     * @param stream {@code ObjectInputStream} to read from
     * @return a new {@code Constants} instance
     * @throws IOException if there an error reading from the stream
     * @throws ClassNotFoundException if there was a problem finding the correct
     * class when deserializing a model file
     */
    public static Constants readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // A stream object that is not a Constants raises ClassCastException here.
        return (Constants) stream.readObject();
    }

    public void setCompoundClassCouns(int n1, int n2, int n3) {
        // The array is overwritten in place and always keeps exactly three entries.
        this.compoundingClassOptions[0] = n1;
        this.compoundingClassOptions[1] = n2;
        this.compoundingClassOptions[2] = n3;
    }

    /**
     * Get the compounding class options.
     *
     * This is an array with 3 elements. A value for an entry of {@code -1}
     * indicates that no option was specified for that entry.
     *
     * @return the {@code int[]} of compounding class options
     */
    public int[] getCompoundClassCouns() {
        // This returns the live array, so changes made by the caller alter the stored options.
        return this.compoundingClassOptions;
    }

    public void setUseStems(boolean _useStems) {
        this.useStems = _useStems;
    }

    public boolean isUseStems() {
        return useStems;
    }

    public void setStemOptions(int n1, int n2, int n3) {
        this.stemOptions[0] = n1;
        this.stemOptions[1] = n2;
        this.stemOptions[2] = n3;
    }

    public int[] getStemOptions() {
        // This returns the live array; changes made through it alter the stored stem options.
        return this.stemOptions;
    }

    public void setAllMorphs(byte[][] morphBytes) {
        this.allMorphs = morphBytes;
    }

    public void setUnigramCosts(double[] _unigramCosts) {
        System.err.println("Setting unigram costs in constants.");
        this.unigramCosts = _unigramCosts;
    }

    /**
     * Set the fading window option
     *
     * @param useFadingWindow whether or not the fading window option is used
     */
    public void setUseFadingWindow(boolean useFadingWindow) {
        this.fading_window_option = useFadingWindow;
    }

    /**
     * Get the fading window option
     *
     * @return whether or not the fading window option is used.
     */
    public boolean isUseFadingWindow() {
        return this.fading_window_option;
    }

    public boolean isGreedy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This builds the inverse of customCharsetIndex, where the char at position i maps to byte i.
     * For example, {'a','b'} gives a→0 and b→1. For a repeated char, the later position wins.
     * Positions above 127 wrap to negative bytes, which the readers take back as unsigned.
     * customCharsetIndex must be set before this is called.
     */
    public void customCharsetFromIndex() {
        this.customCharset = new HashMap<Character, Byte>();
        for (int i = 0; i < this.customCharsetIndex.length; i++) {
            char d = this.customCharsetIndex[i];
            this.customCharset.put(d, (byte) i);
        }
    }

    public void setCompensateOption(boolean b) {
        this.useCompensateOption = b;
    }

    public boolean isCompensateOption() {
        return this.useCompensateOption;
    }

    public int getIterationNumber() {
        return this.iterationNumber;
    }

    public void setIterationNumber(int round) {
        this.iterationNumber = round;
    }

    public void setCompensateSchedule(Constants.CompensationSchedule schedule) {
        this.compensateSchedule = schedule;
    }

    public Constants.CompensationSchedule getCompensateSchedule() {
        return this.compensateSchedule;
    }

    public String getCompensatePath() {
        return this.compensatePath;
    }

    public void setCompensatePath(String comepensatePath) {
        this.compensatePath = comepensatePath;
    }

    public boolean isBulkDeregOption() {
        return bulkDeregOption;
    }

    public void setBulkDeregOption(boolean opt) {
        this.bulkDeregOption = opt;
    }

    /**
     * Get a string representation of an morph using the {@code Constants}
     * charset scheme.
     *
     * @param morph the byte array representation of the morph
     * @return the string representation of the morph
     */
    public String morphToString(byte[] morph) {
        // This does the same mapping as byteToString. The bytes must be valid indices into
        // customCharsetIndex.
        StringBuilder result = new StringBuilder();
        for (byte b : morph) {
            result.append(this.customCharsetIndex[b & 0xFF]);
        }
        return result.toString();
    }

    public Directionality getDirectionality() {
        return this.directionality;
    }

    /**
     * Only DIRECTIONAL counts, so SEMI_DIRECTIONAL returns false.
     */
    public boolean isDirectionall() {
        return this.directionality == Constants.Directionality.DIRECTIONAL;
    }

    public void setDirectionality(Constants.Directionality dir) {
        this.directionality = dir;
    }

    public MyRandom random() {
        return this.randomObject;
    }

    public boolean doSanityChecks() {
        return this.sanityCheck;
    }

    public void readCharsetIndex(String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {
        // The file must hold a single serialized char[], as produced by writeCharsetIndex.
        ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(fileName)));
        this.customCharsetIndex = (char[]) stream.readObject();
        stream.close();
    }

    public void writeCharsetIndex(String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {
        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(fileName)));
        stream.writeObject(this.customCharsetIndex);
        stream.close();
    }

    public void setRandom(MyRandom r) {
        this.randomObject = r;
    }

    /**
     * Check the class frequencies of both the lexicon and the transitions and
     * ensure that the values between each state matches up.
     *
     * @param lexicon lexicon object
     * @param transitions trasnitions object
     * @param constInstance {@code Constants} instance
     */
    public static void sanityCheck(Lexicon lexicon, Transitions transitions, Constants constInstance) {
        // Skip unless sanity checks are enabled
        if (!constInstance.doSanityChecks()) {
            return;
        }
        System.out.println("Doing sanity check...");
        // Classes are numbered from 1
        for (int c = 1; c <= constInstance.numberOfClasses; c++) {
            // The frequency array is indexed by class number directly. Any single mismatch prints
            // every class, marks the bad one with " * ", and then exits.
            if (lexicon.getState(c).classFrequency() != transitions.getclassFrequencies()[c]) {
                System.err.println("Sanity check: Class frequencies do not match: class " + c + " lexicon: " + lexicon.getState(c).classFrequency() + " , transitions: " + transitions.getclassFrequencies()[c]);
                // Print the frequencies for all classes
                for (int i = 1; i <= constInstance.numberOfClasses; i++) {
                    System.out.println((i == c ? " * " : "   ") + "Class " + i + " lexicon: " + lexicon.getState(i).classFrequency() + " transitions: " + transitions.getclassFrequencies()[i]);
                }
                // Execution never continues past an inconsistent lexicon and transition state.
                System.exit(-1);
            }
        }
        System.out.println("Sanity checks succeeded!");
    }

    /**
     * Returns the temperature for simulated annealing.
     *
     * @return the temperature in simulated annealing.
     */
    public double getTemperature() {
        // This never returns zero: an unset or zero temperature is reported as 1e-8, so a division
        // by the result stays finite.
        if (temperature == 0) {
            return 0.00000001;
        }
        return temperature;
    }

    public void setTemperature(double t) {
        this.temperature = t;
    }

    public void setInitialTemperature(double t) {
        this.initialTemperature = t;
    }

    public double getInitialTemperature() {
        return this.initialTemperature;
    }

    public double getDefenestrationProb(int sourceState, int sourceColumn, int destinationState, int destinationColumn) {

        // The matrix is loaded on the first call only, and every later call reuses it.
        if (this.keepProbs == null) {
            readKeepProbs();
        }
        // The offsets count back from the last row and column. With 60 rows, a state difference of
        // 1 reads row 59 and a difference of 60 reads row 0, so the state difference must lie in
        // 1..60 and the column difference in 1..30.
        int r = this.keepProbs.length - (destinationState - sourceState);
        int c = this.keepProbs[0].length - (destinationColumn - sourceColumn);

        return this.keepProbs[r][c];
    }

    private void readKeepProbs() {
        try {

            // The matrix is 60 by 30, read row by row as whitespace-separated tokens. Too few
            // tokens or a non-numeric token throws from the Scanner or from parseDouble, and
            // neither is caught here.
            int N = 60;
            int K = 30;
            Scanner scanner = new Scanner(new File(this.keepProbsFileName));
            this.keepProbs = new double[N][K];
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < K; j++) {
                    String s = scanner.next();
                    this.keepProbs[i][j] = Double.parseDouble(s);
                }
            }
            scanner.close();

        } catch (FileNotFoundException ex) {
            Logger.getLogger(Constants.class.getName()).log(Level.SEVERE, null, ex);

            this.keepProbs = null;

            // A missing matrix file is thrown to the caller, so no caller ever sees keepProbs as
            // null after this method returns.
            throw new RuntimeException("Matrix file not found: " + this.keepProbsFileName, ex);
        }
    }

    public double getPrior() {
        // The prior is fixed at 0.5 regardless of any setting.
        return 1.0 / 2.0;
    }

    /**
     * Get the number of bits required to represent a single symbol in the
     * alphabet.
     *
     * @return the number of bits required to represent one symbol
     */
    public double getNumBitsForOneSymbol() {
        // The field starts at -1, so reading it before setNumBitsForOneSymbol has been called ends
        // the process.
        if (this.numberOfBitsPerSymbol < 0) {
            System.err.println("Invalid bits/symbol");
            System.exit(-1);
        }
        return this.numberOfBitsPerSymbol;
    }

    /**
     * Sets the number of bits required to represent a symbol of the input
     * alphabet.
     *
     * @param d the base-2 logarithm of the number of symbols in the alpabet.
     */
    public void setNumBitsForOneSymbol(double d) {
        // For example, an alphabet of 32 symbols gives d = 5.
        System.out.println("Setting to " + d);
        this.numberOfBitsPerSymbol = d;
    }

    /**
     * The byte is used as an unsigned index, so setUnigramCosts must have been called with an
     * array that covers it.
     */
    public double getUnigramCost(byte b) {
        return this.unigramCosts[b & 0xFF];
    }

    public double[] getUnigramCosts() {
        return this.unigramCosts;
    }

    public CostFunctionID getCostFunctionID() {
        return this.costfunctionid;
    }

    /**
     * Set the current cost function in the {@code Constants} object to the
     * specified {@code CostFunctionID}.
     *
     * @param id ID for the new cost functoin to use
     */
    public void setCostFunctionID(CostFunctionID id) {
        this.costfunctionid = id;
    }

    public static enum CompensationSchedule {

        CONVEX, CONCAVE, LINEAR
    }

    /**
     * What algorithm to use for the segmentation algorithm.
     */
    public static enum Directionality {

        DIRECTIONAL, NON_DIRECTIONAL, SEMI_DIRECTIONAL
    }

    public static enum CostFunctionID {

        SIMPLE, PREQUENTIAL, UNIGRAM,
    }

    public static enum CompensationFormula {

        MIN_DEVIDED_BY_COUNT, COUNT_DIVIDED_BY_SUM_OF_ROWS
    }

    /**
     * Specific scheduling modes for when to do word level simulated annealing
     */
    public static enum WordLevelSimAnnSchedule {

        CONCAVE, CONVEX, LINEAR
    }

    public static enum DPDirection {

        FORWARD, BACKWARD, BOTH
    }
}
