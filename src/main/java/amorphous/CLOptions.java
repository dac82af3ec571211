/*
 * Collects the command-line option names as string constants. Interface fields are implicitly
 * public, static and final, so classes can read them directly or implement the interface to use
 * them unqualified. Amorphous hands its raw arguments to MorphoSegmenting rather than reading
 * these names itself.
 */
package amorphous;

public interface CLOptions 
{
    /**
     * Each value must stay unique across the interface, since options are told apart by these
     * strings. Changing a value changes the flag users must type.
     */
    public static final String ALGORITHM_NAME_OPTION = "alg";
    public static final String SEG_PROB_OPTION = "segprob";
    public static final String NUM_CLASSES_OPTION = "nclasses";
    public static final String INITIAL_TEMPERATURE_OPTION = "t0";
    public static final String FINAL_TEMPERATURE_OPTION = "tf";
    public static final String ALPHA_OPTION = "alpha";
    public static final String ALGORITHM_MODE_OPTION = "mode";
    public static final String COMPOUND_OPTIONS = "cclasses";
    public static final String FILE_NAME_OPTION = "file";
    public static final String LOG_PATH_OPTION  = "lp";
    public static final String NUM_PATHS_OPTION = "paths";
    public static final String ENCODING_OPTION = "encoding";
    public static final String NUM_MAP_TASKS = "nummaps";
    public static final String COST_FUNCTION_ID = "costfn";
    public static final String STEM_OPTIONS = "stems";
    public static final String FADING_WINDOW_OPTION = "fadingwindow";
    public static final String ALGORITHM_OPTIONS = "algopt";
    public static final String COMPENSATION_SCHEDULE_OPTION = "compschedule";
    public static final String COMPENSATION_MATRIX_PATH = "comppath";
    /**
     * "compensate" is a separate key from "compschedule" and "comppath", despite the shared
     * prefix.
     */
    public static final String ALGORITHM_OPTION_COMPENSATE = "compensate";
    public static final String BULK_DEREGISTRATION_OPTION = "bulkdereg";
    public static final String BULK_DEREG_PROBABILITY_OPTION = "bulkprob";
    public static final String BULK_DEREG_STEM_UBOUND = "bulkubound";
    public static final String BULK_DEREG_AFFIX_LBOUND = "bulklbound";
    public static final String DP_DIRECTION_OPTION = "dpdir";
    public static final String WORD_LEVEL_SIM_ANN = "wordsimann";
    public static final String HYBRID_SIM_ANN = "hybridsimann";
    public static final String DEBUG_MODE_OPTION = "debug";
    public static final String LOAD_EXISTING_OPTION = "load";
    public static final String MAX_MORPH_LENGTH = "mxmorphlen";
    public static final String MAX_MORPH_ECHELON = "mxmorphechelon";
    public static final String MAX_ITER = "maxiter";
    public static final String RND_TRANS = "rndtrans";
}
