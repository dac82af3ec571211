/*
 * Runs a morphological segmentation search, either in one process or spread over Twister
 * map-reduce workers. The static parser fills a Constants object and sets the static runLocal and
 * numMapTasks flags, so it must run before the constructor. The constructor picks the lexicon,
 * transitions, cost function and search algorithm from the algorithm name, and start() then
 * initializes the words and, in distributed mode, writes the partition files that the workers
 * load. runAlgorithm repeats rounds until convergence or the iteration cap. Each round it replaces
 * lexicon and transitions with the search result and rebinds costFunction to them, cools the
 * temperature, and may do bulk deregistration. At the end it keeps the lowest-cost segmentation
 * seen and recomputes its cost from scratch.
 */
package twister;

import amorphous.Amorphous;
import amorphous.Constants;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.NPaths;
import amorphous.algorithm.NPathsSimAnn;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.CostFunction;
import amorphous.cost.PrequentialCost;
import amorphous.cost.SimpleCost;
import amorphous.cost.UnigramCost;
import amorphous.cost.WeightedCost;
import amorphous.input.InputReader;
import amorphous.input.ModelIO;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.output.LogWriter;
import amorphous.word.Word;

import cgl.imr.base.TwisterException;
import cgl.imr.base.TwisterMonitor;
import cgl.imr.base.impl.JobConf;
import cgl.imr.client.TwisterDriver;
import cgl.imr.config.TwisterConfigurations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang3.tuple.Pair;
import org.safehaus.uuid.UUIDGenerator;

public class MorphoSegmenting {

	/**
	 * Run settings and the word list, shared by reference with every lexicon, cost function and
	 * algorithm built here, so a change made through it is seen by all of them.
	 */
	private Constants constInstance;
	/**
	 * Swapped for new objects after each distributed round, bulk step or compensation switch-off;
	 * costFunction must be rebound to the current pair before any cost is read.
	 */
	Lexicon lexicon;
	Transitions transitions;
	private CostFunction costFunction;
	/**
	 * Paths of the side files written for the workers; all are null when running locally, where no
	 * files are exchanged.
	 */
	private final String charSetFileName;
	private final String morphsFilename;
	private final String finalWordsFileNamePrefix;
	private final String commonDirectory;
	/**
	 * Name prefix of each partition file; configureMaps gets the same prefix so that Twister finds
	 * the files written by writeDataPartitions.
	 */
	private final String file_filter = "morpho-data";
	private final String dataPrefix;
	/**
	 * Overwritten by -nummaps; when that option is absent the run is local and the value stays 2,
	 * which still divides the logged search times.
	 */
	private static int numMapTasks = 2;
	
	private final double std_limit = 5.0;
	/**
	 * Window length for checkSTD: the last 60 real costs are compared.
	 */
	private final int numIterationToConsider = 60;
	/**
	 * Sliding window of recent costs, created on first use by checkSTD.
	 */
	private ArrayList<Double> costs = null;

	
	/**
	 * Searches in place in local mode, and in every mode re-registers the final words into a fresh
	 * model in checkFinalResults.
	 */
	private SearchAlgorithm finalAlgorithm;
	/**
	 * Word segmentations from the round with the lowest real cost; they replace the word list once
	 * the loop ends.
	 */
	private Word[] bestCostWords = null;

	public static void main(String[] args) {

		MorphoSegmenting runner = null;
		try {
			// The order matters: parsing sets the static runLocal and numMapTasks that the
			// constructor reads, and the words must be read before the constructor and start() use
			// constants.wordList.
			Constants constants = new Constants();
			setParameterValues(args, constants);

			// With -load, earlier segmentations are read from three files (char index, morphs,
			// segmentation) in place of raw words.
			if (constants.getExistingModelPaths() != null) {
				System.out.println("Loading existing segmentations....");
				// Reading the morphs points morphFileName at the loaded file; the run writes its own.
				String morphFileName = constants.morphFileName;
				ModelIO.readWordsFromSegFile(
						constants.getExistingModelPaths()[0], constants.getExistingModelPaths()[1], constants.getExistingModelPaths()[2],
						constants);
				constants.morphFileName = morphFileName;
				System.out.println("Done");
			} else {
				// Without -load the words come from the -file input, read in the -encoding set by
				// the parser.
				InputReader.readInputWords(constants.fileName, constants);
			}
			runner = new MorphoSegmenting(constants);

			runner.start();

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			// A failed run ends the process with a non-zero status, as a parse failure does.
			System.exit(-1);
		} finally {
			// runner stays null when the failure happened before construction finished.
			if (runner != null) {
				runner.cleanUp();
			}
		}
	}

	/**
	 * Builds the full option set; it also feeds the help text printed on a parse failure. The
	 * options given three values (cclasses, stems, load) are checked for exactly three values by
	 * the parser.
	 */
	public static Options getOptions() {
		Options options = new Options();
		options.addOption("alg", true, "Algorithm name: g, s, ng, ns.");
		options.addOption("segprob", true, "Segmentation probability.");
		options.addOption("nclasses", true, "Number of classes to use.");
		
		options.addOption("t0", true, "Initial temperature.");
		options.addOption("tf", true, "Final temperature (temperature limit).");
		options.addOption("alpha", true, "Cooling factor.");
		options.addOption("mode", true, "Directional or Non-directional");
		options.addOption("file", true, "Input file name.");
		options.addOption("lp", true, "Path to save logs in.");
		options.addOption("paths", true, "Number of paths.");
		options.addOption("encoding", true, "Input file encoding.");
		options.addOption("nummaps", true, "number of map tasks.");
		options.addOption("costfn", true, "cost function.");
		options.addOption("fadingwindow", false,
				"Use fading window? Only in directional mode.");
		Option cclassOption = new Option("cclasses", true,
				"comounding mode class sizes");
		cclassOption.setArgs(3);
		options.addOption(cclassOption);

		Option stemsOption = new Option("stems", true, "use stem options?");
		stemsOption.setArgs(3);
		options.addOption(stemsOption);
		
		options.addOption("algopt", true, "algorithm options: compensate");
		options.addOption("compschedule", true,
				"Use only with -algopt compensate: convex, concave, linear");
		options.addOption("comppath", true,
				"Use only with -algopt compensate. Path to compensate matrices");
		options.addOption("bulkdereg", false, "Use bulk deregistration?");
		options.addOption("bulkprob", true,
				"Bulk deregesitration, probability of removing a bad morph.");
		options.addOption("bulkubound", true,
				"Bulk deregesitration, upper bound for stem emission.");
		options.addOption("bulklbound", true,
				"Bulk deregesitration, lower bound for affix emission.");
		options.addOption(
				"wordsimann",
				true,
				"Enable word level simulated annealing with this schedule: convex, concave, linear.");
		options.addOption(
				"hybridsimann",
				true,
				"Enable hybrid (word level and normal) simulated annealing with this schedule: convex, concave, linear.");
		options.addOption("dpdir", true,
				"Allowed directions for dynamic programming: forward, backward, both(default)");
		options.addOption("mxmorphlen", true, "Maximum morph length");
		options.addOption("mxmorphechelon", false, "DP matrix in row-echelon form after max morph constrained");
		options.addOption("rndtrans", true, "Transition cost matrix to be randomly filled with mean value of 'row', 'col' or 'all'");
		options.addOption("maxiter", true, "Maximum number of iterations");
		
		options.addOption("debug", false, "Debugging?");
		Option existingModelOption = new Option("load", true,
				"Load existing segmentations <charIndexFile> <morphFile> <seg file>");
		existingModelOption.setArgs(3);
		existingModelOption.setArgName("char_file morph_file seg_file");
		options.addOption(existingModelOption);
		return options;
	}

	/**
	 * Uses GnuParser, which throws ParseException on an unknown option; the caller reports that as
	 * a parse failure.
	 */
	public static CommandLine getCommandLine(String[] args) throws Exception {
		Options opt = getOptions();
		// Creating a parser.
		CommandLineParser parser = new GnuParser();
		return parser.parse(opt, args);
	}

	/**
	 * Copies the options into constInstance and builds the output file name from the chosen
	 * values, throwing on the first missing or invalid one. Any exception, including a
	 * NumberFormatException from a bad number, is caught below, prints help, and gives false.
	 * Example: -file data/words.txt -lp logs -alg g -segprob 4 -nclasses 3 -costfn simple gives
	 * "logs/words.txt_Greedy_prob_25_classes_3", then "_" and the directionality name in lower
	 * case.
	 */
	public static boolean setCommandLineArgs(String[] args,
			Constants constInstance) {
		try {
			CommandLine cl = getCommandLine(args);

			if (cl.hasOption("mxmorphlen")) {
					// -mxmorphechelon is read only together with -mxmorphlen; alone it has no
					// effect.
					constInstance.maxLengthOfMorph = Integer.parseInt(cl.getOptionValue("mxmorphlen"));
					constInstance.maxMorphEchelon =cl.hasOption("mxmorphechelon");
			}
			if (cl.hasOption("rndtrans")) {
				constInstance.rndtrans = cl.getOptionValue("rndtrans");
			}
			// -load must give exactly three paths: char index file, morph file and segmentation
			// file.
			if (cl.hasOption("load")) {
				System.out.println("Has laa");
				String[] files = cl.getOptionValues("load");
				if (files.length != 3) {
					throw new MissingOptionException("File names missing or extra names after load.");
				}
				constInstance.setExistingModelPaths(files);
			} else {
				System.out.println("No has");
				constInstance.setExistingModelPaths(null);
			}

			constInstance.setDebugMode(cl.hasOption("debug"));

			// Reset to one path so that only the "n" and "ns" branches below change it.
			constInstance.npaths = 1;
			String otherOptions = "";
			if (!cl.hasOption("alg")) {
				throw new MissingOptionException("alg missing.");
			}

			constInstance.algorithmName = cl.getOptionValue("alg");

			if (!cl.hasOption("file")) {
				if (!cl.hasOption("load")) {
					throw new MissingOptionException("file missing.");
				} else {
					// With -load and no -file, fileName stays null (no new words), and the output
					// file names start with "existing".
					constInstance.fileName = null;
				}
			} else {
				constInstance.fileName = cl.getOptionValue("file");
			}

			// The log path is required; a missing directory is created, and a path that names an
			// existing file is rejected.
			if (!cl.hasOption("lp"))
				throw new MissingOptionException("lp missing.");
			//Check if log path exists
			String outputDirectoryName = cl.getOptionValue("lp");
			constInstance.logPath = outputDirectoryName;
			File outputDirectory = new File(outputDirectoryName);

			if (outputDirectory.exists()) {
				if (!outputDirectory.isDirectory()) {
					System.err
							.println("Log path specified is not a directory.... \nQuitting.");
					throw new IllegalArgumentException(
							"Log path specified \"" + outputDirectoryName
									+ "\" is not a directory.... \nQuitting.");
				}
			} else {
				if (!outputDirectory.mkdirs()) {
					System.err.println();
					throw new IllegalArgumentException(
							"Could not create log directory \""
									+ outputDirectoryName + "\"");
				} else {
					System.out.println("Created log directory \""
							+ outputDirectoryName + "\"");
				}
			}

			// Only the last name part of -file is kept, or "existing" with -load and no -file, so
			// the output files always land in the log directory.
			String outputFileName = outputDirectory.getPath() + File.separator
					+ new File(cl.getOptionValue("file", "existing")).getName();

			if (!cl.hasOption("segprob"))
				throw new MissingOptionException("segprob missing.");

			// The file name records 100 / segprob in integer division: segprob 4 gives "_prob_25",
			// segprob 3 gives "_prob_33". A segprob of 0 throws ArithmeticException, which ends in
			// a parse failure.
			constInstance.segmentationProb = Integer.parseInt(cl
					.getOptionValue("segprob"));
			String prob = "_prob_"
					+ Integer.toString(100 / constInstance.segmentationProb);

			String costfn = cl.getOptionValue("costfn");
			// The cost function is required and matched without regard to case; the upper-cased
			// name must equal a CostFunctionID constant.
			if (costfn == null
					|| !costfn.equalsIgnoreCase("simple")
							&& !costfn.equalsIgnoreCase("prequential")
							&& !costfn.equalsIgnoreCase("unigram")) {					
				throw new ParseException("Invalid cost function.");
			} else {
				constInstance.setCostFunctionID(Constants.CostFunctionID
						.valueOf(costfn.toUpperCase()));
			}
			String cost = "_cost_"
					+ constInstance.getCostFunctionID().toString()
							.toLowerCase();

			if (!cl.hasOption("nclasses"))
				throw new MissingOptionException("nclasses missing.");				
			constInstance.numberOfClasses = Integer.parseInt(cl
					.getOptionValue("nclasses"));
			String classes = "_classes_"
					+ Integer.toString(constInstance.numberOfClasses);

			String outputExtension = null;

			// -hybridsimann also turns on word-level annealing. The schedule comes from
			// -wordsimann when given, else from -hybridsimann, and must be a
			// WordLevelSimAnnSchedule name such as convex, concave or linear.
			if (cl.hasOption("wordsimann") || cl.hasOption("hybridsimann")) {
				constInstance.setWordLevelSimAnn(true);
				if (cl.hasOption("hybridsimann")) {
					constInstance.setHybridSimAnn(true);
				} else {
					constInstance.setHybridSimAnn(false);
				}
				String wsimAnnScheduleStr = cl.getOptionValue("wordsimann");
				if (wsimAnnScheduleStr == null) {
					wsimAnnScheduleStr = cl.getOptionValue("hybridsimann");
				}
				try {
					constInstance
							.setWordLevelSimAnnSchedule(Constants.WordLevelSimAnnSchedule
									.valueOf(wsimAnnScheduleStr.toUpperCase(Locale.US)));
				} catch (IllegalArgumentException ex) {
					System.err
							.println("Invalid simulatred annealing schedule: "
									+ wsimAnnScheduleStr
									+ "\nMust be Concave | Convex | Linear");
					throw new ParseException(ex.getMessage());
				}
			} else {
				constInstance.setWordLevelSimAnn(false);
			}
			// The DP direction defaults to "both"; any name that is not a DPDirection constant
			// after upper-casing is a parse failure.
			String dpDirectionOptionValue = cl.getOptionValue("dpdir", "both");
			try {
				constInstance.setDP_Direction(Constants.DPDirection
						.valueOf(dpDirectionOptionValue.toUpperCase()));
			} catch (IllegalArgumentException ex) {
				System.err
						.println(dpDirectionOptionValue
								+ " is not a valid dynamic programming direction name.");
				throw new ParseException(ex.getMessage());
			}
			System.out.println("Using "
					+ constInstance.getDP_Direction().name() + " as DP direction.");
			// Every name ending in "s", "ns" included, takes this branch and needs t0, tf and
			// alpha; "ns" also reads -paths here. The defaults given below are never used, since
			// the options are checked first.
			if (constInstance.algorithmName.endsWith("s")) {
				if (!cl.hasOption("t0") || !cl.hasOption("tf")
						|| !cl.hasOption("alpha")) {
					throw new MissingOptionException(
							"Simulated annealing parameters missing.");
				}
				if (constInstance.algorithmName.equals("ns")) {
					constInstance.npaths = Integer.parseInt(cl.getOptionValue("paths"));
				}
				// t0 sets both the current and the initial temperature. The initial value is later
				// written to every partition and also sets the length of the bulk deregistration
				// schedule.
				constInstance.setTemperature(Double.parseDouble(cl
						.getOptionValue("t0", Constants.DEFAULT_TEMPERATURE)));
				constInstance.setInitialTemperature(constInstance.getTemperature());
				constInstance.alpha = Double.parseDouble(cl.getOptionValue(
						"alpha", Constants.DEFAULT_ALPHA));
				constInstance.temperatureLimit = Double.parseDouble(cl.getOptionValue("tf"));

				String algName = "_SimAnn";
				String temp = "_temp_" + Double.toString(constInstance.getTemperature());
				String alpha = "_alpha_" + Double.toString(constInstance.alpha);
				String limit = "_limit_"
						+ Double.toString(constInstance.temperatureLimit);
				// Example: -t0 100 -alpha 0.9 -tf 0.01 with segprob 4 and 3 classes gives the
				// suffix "_SimAnn_prob_25_classes_3_temp_100.0_alpha_0.9_limit_0.01".
				outputExtension = outputFileName + algName + prob + classes
						+ temp + alpha + limit;

			} else if (constInstance.algorithmName.equals("g")) {
				String algName = "_Greedy";
				outputExtension = outputFileName + algName + prob + classes;
			} else if (constInstance.algorithmName.equals("n")) {
				// -paths is required here; when it is missing, parseInt(null) throws and the parse
				// fails.
				constInstance.npaths = Integer
						.parseInt(cl.getOptionValue("paths"));
				String algName = "_Npaths_";
				String npaths = Integer.toString(constInstance.npaths);
				System.out.println("Number of paths: " + npaths);
				outputExtension = outputFileName + algName + npaths + prob
						+ classes;
			} else if (constInstance.algorithmName.equals("ns")) {
				constInstance.alpha = Double.parseDouble(cl
						.getOptionValue("alpha"));
				constInstance.npaths = Integer
						.parseInt(cl.getOptionValue("paths"));
				constInstance.temperatureLimit = 0.0004;
				String algName = "_NpathsSimAnn_";
				String npaths = Integer.toString(constInstance.npaths);
				String temp = "_temp_" + Double.toString(constInstance.getTemperature());
				String alpha = "_alpha_" + Double.toString(constInstance.alpha);
				String limit = "_limit_"
						+ Double.toString(constInstance.temperatureLimit);
				outputExtension = outputFileName + algName + cost + npaths
						+ prob + classes + temp + alpha + limit;
			} else {
				// Any other algorithm name, one not ending in "s" and not "g" or "n", is rejected
				// here.
				throw new ParseException("Not valid algorithm name: "
						+ constInstance.algorithmName);
			}

			// mode
			String mode = cl.getOptionValue("mode", Constants.DEFAULT_ALGORITHM_MODE);
			if (mode.equals("directional")) {
				constInstance.setDirectionality(Constants.Directionality.DIRECTIONAL);
			} else if (mode.equals("nondirectional")) {
				constInstance.setDirectionality(Constants.Directionality.NON_DIRECTIONAL);
			} else if (mode.equals("compound")) {
				constInstance
						.setDirectionality(Constants.Directionality.SEMI_DIRECTIONAL);
				String[] classdists = cl.getOptionValues("cclasses");
				if (classdists.length != 3) {
					for (String classdist : classdists) {
						System.out.println(classdist);
					}
					throw new UnrecognizedOptionException(
							"3 integers must be provided for compund model");
				}
				int n1, n2, n3;
				try {
					n1 = Integer.parseInt(classdists[0]);
					n2 = Integer.parseInt(classdists[1]);
					n3 = Integer.parseInt(classdists[2]);
				} catch (InputMismatchException ex) {
					throw new ParseException("Could not parse compounding options.");
				}
				constInstance.setCompoundClassCouns(n1, n2, n3);
				otherOptions += "_compound_" + n1 + "," + n2 + "," + n3 + "_";
			} else if (mode.equals("stemcompound")) {

				// stemcompound is accepted only together with -stems.
				if (!cl.hasOption("stems")) {
					throw new UnrecognizedOptionException(
							"stemcompound can only be used along with stems option.");
				}
				constInstance.setStemCompound(true);
			} else {
				throw new RuntimeException("Invalid directionality option: "
						);
			}
			// fading window
			boolean useFadingWindow = cl.hasOption("fadingwindow");
			// The fading window is allowed only in directional mode, so it must be checked after
			// the mode is set.
			if (useFadingWindow
					&& constInstance.getDirectionality() != Constants.Directionality.DIRECTIONAL) {
				throw new ParseException(
						"Fading window option can only be used in directional mode.");
			}
			if (useFadingWindow) {
				otherOptions += "_fading-window_";
			}
			constInstance.setUseFadingWindow(useFadingWindow);

			// stems
			if (cl.hasOption("stems")) {
				// -stems needs directional mode and three counts that add up to -nclasses.
				// Example: nclasses 5 with "-stems 1 3 1". generateBulkBadMorphList later treats
				// classes 2 to 4 of that split as stem classes.
				if (constInstance.getDirectionality() != Constants.Directionality.DIRECTIONAL) {
					throw new UnrecognizedOptionException(
							"Stems can only be used in directional model");
				}
				String[] stemdists = cl.getOptionValues("stems");
				if (stemdists.length != 3) {
					for (String classdist : stemdists) {
						System.out.println(classdist);
					}
					throw new UnrecognizedOptionException(
							"3 integers must be provided for stem option");
				}
				int n1, n2, n3;
				try {
					n1 = Integer.parseInt(stemdists[0]);
					n2 = Integer.parseInt(stemdists[1]);
					n3 = Integer.parseInt(stemdists[2]);

					if (n1 + n2 + n3 != constInstance.numberOfClasses) {
						throw new ParseException(
								"stem options do not add up to number of classes!");
					}
				} catch (InputMismatchException ex) {
					throw new ParseException("Could not parse stem options.");
				}
				constInstance.setStemOptions(n1, n2, n3);
				constInstance.setUseStems(true);
                otherOptions += "_stems_" + n1 + "," + n2 + "," + n3 + "_";
			}

			// The input encoding defaults to UTF-8; start() sets it to UTF-8 again for output once
			// the input has been read.
			constInstance.encoding = cl.getOptionValue("encoding", "UTF-8");
			String directional = "_"
					+ constInstance.getDirectionality().toString().toLowerCase();
			// The completed name is the base of the result, morph and MDL cost files, for example
			// "..._classes_3_directional_stems_1,3,1_".
			outputExtension = outputExtension + directional + otherOptions;
			System.out.println(outputExtension);
			constInstance.outputFileName = outputExtension;
			constInstance.morphFileName = constInstance.outputFileName
					+ "_morphs";
			constInstance.mdlCostFileName = constInstance.outputFileName
					+ "_MDL_cost";

			//Check if will run locally
			if (cl.hasOption("nummaps")) {
				numMapTasks = Integer.parseInt(cl.getOptionValue("nummaps"));
			} else {
				System.out.println("Nummaps not specified. Running locally.");
				runLocal = true;
			}

			// Bulk deregistration
			if (cl.hasOption("bulkdereg")) {
				// Bulk deregistration needs all three of its parameters: removal probability, stem
				// upper bound and affix lower bound.
				constInstance.setBulkDeregOption(true);
				if (!cl.hasOption("bulkprob") || !cl.hasOption("bulklbound")
						|| !cl.hasOption("bulkubound")) {
					throw new MissingOptionException(
							"Bulk deregistration parameters");
				}
				constInstance.BULK_DEREGISTRATION_MORPH_REMOVAL_PROB = Double
						.parseDouble(cl.getOptionValue("bulkprob"));
				constInstance.BULK_DEREGISTRATION_STEM_UBOUND = Integer
						.parseInt(cl.getOptionValue("bulkubound"));
				constInstance.BULK_DEREGISTRATION_AFFIX_LBOUND = Integer
						.parseInt(cl.getOptionValue("bulklbound"));

				outputExtension += "_bulk-dereg";

			} else {
				constInstance.setBulkDeregOption(false);
			}

			// Compensation
			if (cl.hasOption("algopt")) {
				// "compensate" is the only algorithm option. It needs a schedule that names a
				// CompensationSchedule constant and a matrix path.
				if (!cl.getOptionValue("algopt").equals("compensate")) {
					throw new UnrecognizedOptionException(
							"Invalid algorithm option!");
				}
				// compschedules
				constInstance.setCompensateOption(true);
				if (!cl.hasOption("compschedule")) {
					throw new MissingOptionException(
							"You must specify a compensation schedule!");
				} else {
					String scheduleStr = cl.getOptionValue("compschedule");
					try {
						constInstance.setCompensateSchedule(Constants.CompensationSchedule
								.valueOf(scheduleStr.toUpperCase()));
						outputExtension += "_compensate-"
								+ scheduleStr.toLowerCase();
					} catch (IllegalArgumentException ex) {
						throw new UnrecognizedOptionException(
								"Invalid compensation schedule.\t"
										+ ex.getMessage());
					}
				}

				// Compensate path
				if (!cl.hasOption("comppath")) {
					throw new MissingOptionException(
							"No compensate matrix path is provided.");
				} else {
					String comepensatePath = cl.getOptionValue("comppath");
					// A trailing separator is added so that matrix file names can be appended to
					// the path directly.
					if (!comepensatePath.endsWith(File.separator)) {
						comepensatePath += File.separator;
					}
					constInstance.setCompensatePath(comepensatePath);
				}
			} else {
				constInstance.setCompensateOption(false);
			}
			if (cl.hasOption("maxiter")) {
				constInstance.max_iter = Integer.parseInt(cl.getOptionValue("maxiter"));
			}
			return true;
		} catch (Exception ex) {
			// Every parse or validation error ends here: the message, the option help and the
			// stack trace are printed, and false makes the caller exit.
			System.err.println("Error occured during parsing.");
			System.err.println(ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("<COMMAND>", getOptions());
			ex.printStackTrace();
			return false;
		}
	}

	public static void setParameterValues(String[] args, Constants constInstance) {
		// Exits with status -1 when parsing fails; otherwise the effective settings are echoed to
		// standard output.
		if (!setCommandLineArgs(args, constInstance)) {
			System.exit(-1);
		}

		System.out.print("Alg:\t");
		System.out.println(constInstance.algorithmName);
		System.out.print("File\t");
		System.out.println(constInstance.fileName);
		System.out.print("Prob\t");
		System.out.println(constInstance.segmentationProb);
		System.out.print("Classes\t");
		System.out.println(constInstance.numberOfClasses);
		System.out.print("temperature\t");
		System.out.println(constInstance.getTemperature());
		System.out.print("alpha\t");
		System.out.println(constInstance.alpha);
		System.out.print("npaths\t");
		System.out.println(constInstance.npaths);
		System.out.print("directionality\t");
		System.out.println(constInstance.getDirectionality().toString());
		System.out.print("Initial Temperature\t");
		System.out.println(constInstance.getTemperature());
		System.out.print("number of map tasks\t");
		System.out.println(numMapTasks);
		// The random transition filling choice is printed only for runs that load existing
		// segmentations.
		if (constInstance.getExistingModelPaths() != null) {	
			System.out.print("random transition matrix filling direction\t");
			System.out.println(constInstance.rndtrans);
		}
		if (constInstance.maxLengthOfMorph < 15) {
			System.out.print("max morph length\t");
			System.out.println(constInstance.maxLengthOfMorph);
			System.out.print("max morph echelon\t");
			System.out.println(constInstance.maxMorphEchelon);
		}
		// The iteration cap is shown only when one was set below Integer.MAX_VALUE.
		if (constInstance.max_iter < Integer.MAX_VALUE) {
			System.out.print("max iterations\t");
			System.out.println(constInstance.max_iter);
		}
	}

	
	/**
	 * Lowest real cost seen. It starts at infinity, so the first finite cost becomes the best and
	 * makes a first copy of the words.
	 */
	private double bestCost = Double.POSITIVE_INFINITY;
	/**
	 * Counts rounds whose cost matched the best within 1e-6; reset to 0 whenever the best
	 * improves.
	 */
	private int bestCostRepCount = 0;
	
	/**
	 * Set to true from the start for "g" and "n".
	 */
	private boolean greedyPhase = false;
	
	/**
	 * Static because the parser sets it before any instance exists.
	 */
	private static boolean runLocal = false;
	private static final boolean debugModel = false;
	/**
	 * Values below 0 mean the bulk deregistration schedule has not been computed yet; it is
	 * computed once, on the first call that needs it.
	 */
	private int totalNumberOfIterations = -1;
	private double convexNormalizer = -1;
	private boolean debug = false;

	/**
	 * In distributed mode, makes a uniquely named job directory under the Twister local data
	 * directory and a side-files directory under the log path, then picks the model objects from
	 * the algorithm name. A job directory that already exists, or a Twister environment that
	 * cannot be detected, aborts the run.
	 */
	public MorphoSegmenting(Constants constants) throws Exception {
		// Intial setting of parameters.

		constInstance = constants;
		if (runLocal || debug) {
			charSetFileName = null;
			morphsFilename = null;
			finalWordsFileNamePrefix = null;
			commonDirectory = null;
			dataPrefix = null;
			jobId = null;
		} else {
			// The time-based UUID gives each run its own job id, which is also the name of its
			// data sub-directory.
			jobId = "morpho-map-reduce-"
					+ UUIDGenerator.getInstance().generateTimeBasedUUID();
			commonDirectory = jobId;
			// Creating directory for output files if they don't exist.
			try {
				dataPrefix = TwisterConfigurations.getInstance()
						.getLocalDataDir();
				System.out.println("Local dir is " + dataPrefix);
			} catch (Exception ex) {
				System.err.println("Could not detect twister environment.");
				throw ex;
			}
			String dirPath = dataPrefix + File.separator + commonDirectory;
			// Collapses a doubled separator, as happens when the local data directory already ends
			// with one.
			dirPath = dirPath.replace(File.separator + File.separator, File.separator);
			File dataDirectory = new File(dirPath);
			if (dataDirectory.exists()) {
				System.err.println("Directory"+dataDirectory.getPath()+" exists...");
				throw new IOException("Directory"+dataDirectory.getPath()+" exists.\nPlease clean up before running.");
			} else {
				System.out.println("Creating directory \""
						+ dataDirectory.getPath() + "\" for data partitions....");
				if (!dataDirectory.mkdirs()) {
					throw new IOException("Could not create directory \""
							+ dataDirectory.getPath() + "\".\nThis could be due to a permission problem.");
				}
				// deleteOnExit removes a directory only if it is empty. The partition files
				// registered later are deleted first, in reverse order of registration, so the
				// directory can go after them.
				dataDirectory.deleteOnExit();
				System.out.println("Done.");
			}

			File outputDir = new File(constInstance.logPath);
			String directory = outputDir.getAbsolutePath() + File.separator + "side-files" + File.separator;
			File sideFileDirectory = new File(directory);
			if (!sideFileDirectory.exists()) {
				if (!sideFileDirectory.mkdirs()) {
					throw new IOException(
							"Could not create directory \""
									+ directory
									+ "\".\nThis could be due to a permission problem."); 
				}
			}

			// The workers find these files through their names, which are stored in each data
			// partition.
			charSetFileName = directory + "charset";
			morphsFilename = directory + "morphs";
			finalWordsFileNamePrefix = directory + "final_words_";
		}

		transitions = new Transitions(constInstance.numberOfClasses);

		// "s" uses the chosen cost function with a non-greedy SimulatedAnnealing. "g" uses
		// SimpleCost with the flag set to true and starts greedy. "n" and "ns" use an n-paths
		// lexicon and WeightedCost. With costfn unset or unknown the "s" branch would leave
		// costFunction null, but the parser only lets the three known cost functions through.
		if (constInstance.algorithmName.equals("s")) {
			lexicon = new Lexicon(constInstance.numberOfClasses, false, constInstance);
			if (constants.getCostFunctionID() == Constants.CostFunctionID.SIMPLE) {
				costFunction = new SimpleCost(lexicon, transitions, constInstance);	
			} else if (constants.getCostFunctionID() == Constants.CostFunctionID.PREQUENTIAL) {
				costFunction = new PrequentialCost(lexicon, transitions, constInstance);	
			} else if (constants.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM) {
				costFunction = new UnigramCost(lexicon, transitions, constants);
			} 
			finalAlgorithm = new SimulatedAnnealing(lexicon, transitions,
					costFunction, false, constInstance);
		} else if (constInstance.algorithmName.equals("g")) {
			lexicon = new Lexicon(constInstance.numberOfClasses, false, constInstance);
			costFunction = new SimpleCost(lexicon, transitions, constInstance);
			finalAlgorithm = new SimulatedAnnealing(lexicon, transitions,
					costFunction, true, constInstance);
			greedyPhase = true;
		} else if (constInstance.algorithmName.equals("n")) {
			lexicon = new Lexicon(constInstance.numberOfClasses, true, constInstance);
			costFunction = new WeightedCost(lexicon, transitions, constInstance);
			finalAlgorithm = new NPaths(lexicon, transitions,
					constInstance.npaths, costFunction, constInstance);
			greedyPhase = true;
		} else if (constInstance.algorithmName.equals("ns")) {
			lexicon = new Lexicon(constInstance.numberOfClasses, true, constInstance);
			costFunction = new WeightedCost(lexicon, transitions, constInstance);
			finalAlgorithm = new NPathsSimAnn(lexicon, transitions,
					constInstance.npaths, costFunction, constInstance);
		}			
	}

	/**
	 * Main logic happens here.
	 */
	private void start() throws Exception {

		// The run's wall time is split into init, write and running time, each printed in seconds.
		long startTime = System.currentTimeMillis();

		System.out.println("Initializing...");

		// Initialize input data.
		Initializator initializator = new Initializator(lexicon, transitions, constInstance);
		// For loaded segmentations, expandWords registers the loaded words so it can use the
		// algorithm. The model is then rebuilt empty and the extended word list registered again.
		// runAlgorithm rebinds costFunction to these new objects before the first cost.
		if (constInstance.getExistingModelPaths() != null) {
			initializator.initializeMorphs();
			constInstance.setExistingModelPaths(null);
			SearchAlgorithm algorithm = new SimulatedAnnealing(lexicon, transitions, costFunction, true, constInstance);

			InputReader.expandWords(constInstance.fileName, constInstance, algorithm);
			transitions = new Transitions(constInstance.numberOfClasses);
			lexicon = new Lexicon(constInstance.numberOfClasses, constInstance.algorithmName.equals("ns") || constInstance.algorithmName.equals("n"), constInstance);
			algorithm = new SimulatedAnnealing(lexicon, transitions, costFunction, true, constInstance);
			algorithm.registerAllWords(constInstance.wordList, false, null);
			System.out.println("Word list extended");
		} else {
			initializator.init();
		}
		// -encoding is for the input files, read by now; the output files are written in UTF-8,
		// as ModelIO reads a segmentation file back.
		constInstance.encoding = "UTF-8";
		long initEndTime = System.currentTimeMillis();
		System.out.println("Init done.");
		// In distributed mode the character index, morph list and word partitions must be on disk
		// before runAlgorithm configures the maps that read them.
		if (!runLocal) {
			// Writing the files that will be passed to mappers.
			ModelIO.writeCharIndex(charSetFileName, constInstance);

			System.out.println("Writing primary required file...");
			ModelIO.writeMorphList(morphsFilename, constInstance);

			writeDataPartitions(dataPrefix, commonDirectory, file_filter, numMapTasks);
			System.out.println("Done...");
		}
		
		long writeEndTime = System.currentTimeMillis();		
		System.out.println("Init time: " + (initEndTime - startTime) / 1000.0);
		System.out.println("Write time: " + (writeEndTime - initEndTime) / 1000.0);
		// Restarted so the running time excludes initialization and file writing.
		startTime = System.currentTimeMillis();
		runAlgorithm();
		long endRunTime = System.currentTimeMillis();
		System.out.println("Running time: " + (endRunTime - startTime) / 1000.0);
	}

	private void runAlgorithm() throws TwisterException, IOException, ClassNotFoundException, Exception {
		
		// The costs are read once before any search so that round 0 of the log shows the starting
		// model.
		Constants.sanityCheck(lexicon, transitions, constInstance);
		int round = 0;
		
		long startTime = System.currentTimeMillis();
		int currentTime;
		double previousCost = Double.MAX_VALUE;
		// Fixed when the loop begins, so the log keeps its two-cost format even after compensation
		// is switched off partway through.
		boolean printTwoCosts = constInstance.isCompensateOption();
		costFunction.setLexicon(lexicon);
		costFunction.setTransitions(transitions);
		double partialCost = costFunction.getCost();
		double realCost;
		realCost = costFunction.getRealCost();
		currentTime = Amorphous.getTime(startTime);
		
		LogWriter.initializeLogFile(constInstance);
		LogWriter.updateLogFile("0", realCost, partialCost, currentTime, true, printTwoCosts, constInstance, 0);
		
		JobConf jobConf = null;
		TwisterDriver driver = null;
		TwisterMonitor monitor = null;
		ModelPack model = null;
		
		if (!runLocal) {
			// Reducers number numMapTasks / 40 in integer division plus one: 2 maps give 1 reducer
			// and 80 maps give 3.
			jobConf = new JobConf(jobId);
	
			System.out.println("Generated JobID: " + jobId);
			jobConf.setMapperClass(MorphoMapTask.class);
			jobConf.setReducerClass(MorphoReduceTask.class);
			jobConf.setCombinerClass(MorphoCombiner.class);
			jobConf.setNumMapTasks(numMapTasks);
			jobConf.setNumReduceTasks(Math.round(numMapTasks/40)+1);
	
			// Start the Twister Driver
			driver = new TwisterDriver(jobConf);
			// Each map task loads the partition files with the file_filter prefix from the job
			// directory.
			driver.configureMaps(commonDirectory, file_filter);		
		}
		
		if (!runLocal) {
			// The broadcast package carries the lexicon, transitions, temperature and current
			// partial cost. After each round it is replaced by the combiner's merged result.
			model = new ModelPack(lexicon, transitions, true, constInstance.getTemperature(), partialCost);
		}
		LogWriter.printResult(Integer.toString(round), lexicon, constInstance, true);
		
		// The debug sweep tries each of four shuffled temperatures (zero means greedy) with each
		// bulk probability, and returns without running the normal loop. The probability loop
		// starts at 0 and steps by 0.05 up to 0.02, so it yields only 0.0. The sweep relies on
		// driver and model, which exist only in distributed mode.
		if (constInstance.isDebugMode()) {
			double[] tempsArray = {0.0, 1000.0, 500.0, constInstance.temperatureLimit};
			ArrayList<Double> bulkProbs = new ArrayList<>();
			for (double b = 0; b <= 0.02; b += 0.05) {
				bulkProbs.add(b);
			}
			ArrayList<Double> temps = new ArrayList<>();
			for(double t: tempsArray) {
				temps.add(t);
			}
			Collections.shuffle(temps);
			Collections.shuffle(bulkProbs);
			System.out.println("Temperatures: ");
			temps.forEach((x) -> {System.out.println("\t" + x);});
			System.out.println("BPs: ");
			bulkProbs.forEach((x) -> {System.out.println("\t" + x);});
			
			System.out.println("START");
			round++;
			for (double temp : temps){
				if (temp == 0) {
					System.out.println("Setting greedy");
					greedyPhase = true;
					model.setGreedyPhase(true);
				} else {
					System.out.println("Setting nongreedy");
					greedyPhase = false;
					model.setGreedyPhase(false);
				}
				constInstance.setTemperature(temp);
				model.setTemperature(constInstance.getTemperature());
				for (double bulkProb : bulkProbs) {
					System.out.println("BP = " + bulkProb);
					// The reset broadcast is followed by a plain model read, so the combiner holds
					// a fresh merged model before the bulk step.
					model.setAction(Constants.RESET_ACTION);			
					driver.runMapReduceBCast(model).monitorTillCompletion();
					model.setAction(Constants.JUST_READ_MODEL_ACTION);
					driver.runMapReduceBCast(model).monitorTillCompletion();
					model = ((MorphoCombiner) driver.getCurrentCombiner()).getModel();
					lexicon = model.getFinalLexicon(lexicon);
					transitions = model.getFinalTransition();
					costFunction.setLexicon(lexicon);
					costFunction.setTransitions(transitions);
					realCost = costFunction.getRealCost();
					LogWriter.updateLogFile("b" + Integer.toString(round) + "-" + String.format(Locale.US, "%.2f", bulkProb), realCost, partialCost, currentTime, true, false, constInstance, 0L);
					constInstance.BULK_DEREGISTRATION_MORPH_REMOVAL_PROB = bulkProb;
					doBulkDeregistration(driver, round);
					readFinalWords(numMapTasks, round, constInstance.wordList,true, "");
					LogWriter.printResult(Integer.toString(round) + "_post_bulk_" + String.format(Locale.US, "%.2f-T-%.3f", bulkProb, constInstance.getTemperature()), lexicon, constInstance,
							true);	
					costFunction.setLexicon(lexicon);
					costFunction.setTransitions(transitions);
					realCost = costFunction.getRealCost();
					LogWriter.updateLogFile("a" + Integer.toString(round) + "-" + String.format(Locale.US, "%.2f", bulkProb), realCost, partialCost, currentTime, true, false, constInstance, 0L);
					
				}
			}
			
			driver.close();
			return;
		}

		// round starts at 0 and is raised at the top of the body, so the body can run max_iter + 1
		// times: -maxiter 2 allows rounds 1, 2 and 3.
		while (round <= constInstance.max_iter ) {
			// Compensation ends once the temperature reaches 1.0 or less. Locally, the model is
			// then rebuilt from scratch with all words registered at full weight, and both costs
			// are logged again.
			if (constInstance.isCompensateOption()
					&& constInstance.getTemperature() <= 1.0) {
				System.out.println("Should turn off compensate...");
				constInstance.setCompensateOption(false);
				// Force log file update
				LogWriter.updateLogFile(Integer.toString(round) + " !",
						realCost, partialCost, currentTime, true, true, constInstance, 0);

				// TODO: In non-local mode, you need to tell workers to turn off
				// compensate option as well.
				if (runLocal) {
					System.out.println("Turning off compensate");
					lexicon = new Lexicon(lexicon.getNumClasses(), lexicon.isNPaths(), constInstance);
					transitions = new Transitions(lexicon.getNumClasses());
					finalAlgorithm.setLexiconObject(lexicon);
					finalAlgorithm.setTransitionObject(transitions);
					finalAlgorithm.registerAllWords(constInstance.wordList, false, null);
					costFunction.setLexicon(lexicon);
					costFunction.setTransitions(transitions);
					System.out.println("Cost after registering with weight 1.0: ");
					partialCost = costFunction.getCost();
					realCost = costFunction.getRealCost();
					LogWriter.updateLogFile(Integer.toString(round) + " !",
							realCost, partialCost, currentTime, true, true,
							constInstance, 0);

					LogWriter.printResult(Integer.toString(round)
							+ "_turned-off-comp", lexicon, constInstance, false);
				}
			}

			round++;
			if (constInstance.isWordLevelSimAnn()) {
				System.out.println("Word level sim ann random seg prob: Round "
						+ round
						+ "\tprob: "
						+ constInstance.getWordLevelSimAnnRandSegProb());
			}
			// The round number is stored in the shared settings before the search and is read by
			// the word-level annealing schedule.
			constInstance.setIterationNumber(round);
			if (runLocal) {
				finalAlgorithm.setGreedy(greedyPhase);
			} else {
				// Every setting a worker needs for this round travels in the broadcast model:
				// round, greedy flag, fading window, temperature, random source and cost.
				model.setRound(round);
				model.setWriteWords(true);
				model.setGreedyPhase(greedyPhase);
				model.setUseFadingWindow(constInstance.isUseFadingWindow());
				
				model.setTemperature(constInstance.getTemperature());
				model.setRandom(constInstance.random());
				model.setCost(partialCost);
				model.setAction(Constants.RESEG_WORDS_ACTION);
			}
			// Kept for convergence: in the greedy phase the run stops once a round fails to lower
			// the real cost.
			previousCost = realCost;
			
			System.out.println(MorphoMapTask.timeFormatter.format(new Date())	+ ":: Starting round " + round);
			System.out.println("T = " + constInstance.getTemperature());
			ModelPack newModel = null;
			long searchTime;
			if (!runLocal) {
				monitor = driver.runMapReduceBCast(model);
				monitor.monitorTillCompletion();
				// The combiner holds the merged output of all workers. The new lexicon is built
				// from it together with the current one, and the summed mapper time feeds the
				// logged average.
				newModel = ((MorphoCombiner) driver.getCurrentCombiner())
						.getModel();

				transitions = newModel.getFinalTransition();

				lexicon = newModel.getFinalLexicon(lexicon);
				searchTime = newModel.getTimeCost();
				System.out.println("Average mapper time: " + (searchTime/ numMapTasks));
			} else {
				long start = System.currentTimeMillis();
				finalAlgorithm.setLexiconObject(lexicon);
				finalAlgorithm.setTransitionObject(transitions);
				// The local search covers the whole word list in one call, indices 0 to length - 1
				// inclusive.
				finalAlgorithm.search(0, constInstance.wordList.length - 1);
				long end = System.currentTimeMillis();
				searchTime = end - start;
			}
			costFunction.setLexicon(lexicon);
			costFunction.setTransitions(transitions);

			partialCost = costFunction.getCost();
			realCost = costFunction.getRealCost();
			
			currentTime = Amorphous.getTime(startTime);
			LogWriter.updateLogFile(Integer.toString(round), realCost, partialCost, currentTime, true, printTwoCosts, constInstance, searchTime/numMapTasks);
			if (!runLocal) {
				// The merged model becomes the next round's broadcast, so workers continue from
				// the combined state.
				model = newModel;
			}

			System.out.println("Round: " + round + " Real Cost: " + realCost
					+ " Partial cost: " + partialCost + " Time: " + currentTime + " Avg. Search Time: " + (searchTime/numMapTasks));
			if (runLocal) {
				LogWriter.printResult(""+round, lexicon, constInstance, true);
			}

			boolean shouldBulkDeregistration = timeToDoBulkDeregisteration(
					constInstance, round);
			// Words are read back in rounds 1 to 9, every 50th round and bulk rounds. This relies
			// on workers writing their words every round, which setWriteWords(true) asks for.
			if (round < 10 || round % 50 == 0 || shouldBulkDeregistration) {
				readFinalWords(numMapTasks, round, constInstance.wordList, false, "");
				LogWriter.printResult(Integer.toString(round), lexicon, constInstance, true);
			}

			// Termination criterion
			boolean converged = checkForConvergence(realCost, previousCost, round, false);
			if (converged && !shouldBulkDeregistration)
			{
				break;
			}
			if (shouldBulkDeregistration) {
				doBulkDeregistration(driver, round);
				// The broadcast model is given the post-bulk lexicon and transitions so the next
				// round starts from them.
				model.setLexiconAndTransition(lexicon, transitions);
				costFunction.setLexicon(lexicon);
				costFunction.setTransitions(transitions);
				
				partialCost = costFunction.getCost();
				realCost = costFunction.getRealCost();
				if (constInstance.isDebugMode()) {
					readFinalWords(numMapTasks, round, constInstance.wordList, true, "");
					LogWriter.printResult(Integer.toString(round) + "_post_bulk",
							lexicon, constInstance, true);	
				} else {
					LogWriter.printResult(Integer.toString(round) + "_post_bulk",
							lexicon, constInstance, false);
				}
				currentTime = Amorphous.getTime(startTime);
				LogWriter.updateLogFile(Integer.toString(round)+"b", realCost, partialCost, currentTime, true, printTwoCosts, constInstance, 0L);
				converged = checkForConvergence(realCost, previousCost, round, true);
				
			}
			if (converged) {
				break;
			}

			// Geometric cooling: T becomes alpha * T, so 100 with alpha 0.9 gives 90, then 81. It
			// applies only to annealing names and only before the greedy switch.
			if (constInstance.algorithmName.endsWith("s") && !greedyPhase) {// Cool
																	// temperature
				System.out.println("Temperature: "
						+ constInstance.getTemperature());
				constInstance.setTemperature(constInstance.alpha * constInstance.getTemperature());
			}
		}
		
		try {
			// The best-cost words replace the working list, so the final report reflects the
			// lowest-cost round rather than the last one.
			constInstance.wordList = bestCostWords;
		} catch (Exception ex) {
			if (!runLocal) {
				driver.close();
			}
			throw new TwisterException(ex);
		}
		
		// Print output. 
		if (!constInstance.isBulkDeregOption()) {
			LogWriter.printResult(Integer.toString(round), lexicon, constInstance, false);
		}
	
		// Recomputes the cost from a model rebuilt from the final words, free of any state left
		// from the rounds.
		checkFinalResults();		
		if (!runLocal) {
			driver.close();
		}
	}

	private void writeDataPartitions(String dataPrefix, String common_directory,
			String file_filter, int numMapTasks) throws FileNotFoundException,
			IOException {

		// chunk_size is ceil(n / tasks), reduced by one when the first tasks - 1 chunks would
		// already cover all words; the last task takes whatever remains. Example: 10 words on 4
		// tasks gives 3, 3, 3, 1. With 9 words ceil gives 3, but 3 * 3 covers all 9, so the size
		// drops to 2 and the split is 2, 2, 2, 3.
		int chunk_size = (int) Math.ceil((double) constInstance.wordList.length
				/ (double) numMapTasks);
		if ((numMapTasks - 1) * chunk_size >= constInstance.wordList.length) {
			chunk_size = chunk_size - 1;
		}
		for (int i = 0; i < numMapTasks; i++) {
			String fileName = dataPrefix + File.separator + common_directory
					+ File.separator + file_filter + i;
			fileName = fileName.replace(File.separator + File.separator, File.separator);
			int startIndex = i * chunk_size;
			int endIndex = startIndex + chunk_size;
			if (endIndex > constInstance.wordList.length) {
				endIndex = constInstance.wordList.length;
			}
			// The last task always receives every word up to the end, however uneven the chunks
			// are.
			if (i == (numMapTasks - 1) && endIndex != constInstance.wordList.length) {
				endIndex = constInstance.wordList.length;
				System.out.println("One worker is getting more words than others.");
			}
			File fileObj = new File(fileName);
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(fileObj));
			// Fields are written in a fixed order, and several are present only when an option
			// enables them (npaths, word-level annealing, compound counts, stems, compensation,
			// unigram costs). A reader must follow the same order and conditions.
			stream.writeObject(constInstance.algorithmName);
			stream.writeObject(constInstance.getCostFunctionID().toString());
			// npaths goes out for algorithm names starting with "n", that is "n" and "ns".
			if(constInstance.algorithmName.startsWith("n")) {
				stream.writeObject(constInstance.npaths);
			}
			stream.writeDouble(constInstance.getInitialTemperature());
			stream.writeDouble(constInstance.temperatureLimit);
			stream.writeDouble(constInstance.alpha);
			stream.writeBoolean(constInstance.isWordLevelSimAnn());
			stream.writeBoolean(constInstance.isHybridSimAnn());
			if (constInstance.isWordLevelSimAnn()) {
				stream.writeUTF(constInstance.getWordLevelSimAnnSchedule().name());
				stream.writeInt(constInstance.segmentationProb);				
				stream.writeInt(constInstance.maxLengthOfMorph);
				
			}
			stream.writeObject(constInstance.getDirectionality().name());
			// Compound class counts are sent only in semi-directional (compound) mode; stem
			// settings only in directional mode.
			if (constInstance.getDirectionality() == Constants.Directionality.SEMI_DIRECTIONAL) {
				int[] compoundClassCounts = constInstance.getCompoundClassCouns();
				for(int x:compoundClassCounts) {
					stream.writeInt(x);
				}
			}
			if(constInstance.getDirectionality() == Constants.Directionality.DIRECTIONAL) {
				stream.writeBoolean(constInstance.isUseStems());
				if(constInstance.isUseStems()) {
					int[] stemOptions = constInstance.getStemOptions();
					for (int x:stemOptions) {
						stream.writeInt(x);
					}
				}
			}
			stream.writeObject(constInstance.getDP_Direction().name());
			stream.writeBoolean(constInstance.isCompensateOption());
			if(constInstance.isCompensateOption()) {
				stream.writeObject(constInstance.getCompensateSchedule().name());
				stream.writeObject(constInstance.getCompensatePath());
			}						
			stream.writeInt(constInstance.numberOfClasses);
			stream.writeDouble(constInstance.getNumBitsForOneSymbol());
			if(constInstance.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM) {
				stream.writeObject(constInstance.getUnigramCosts());
			}
			stream.writeInt(constInstance.maxLengthOfMorph);
			stream.writeBoolean(constInstance.maxMorphEchelon);
			//Write common file names
			stream.writeObject(charSetFileName);
			stream.writeObject(morphsFilename);
			// Each task gets its own final-words prefix ending in its index, which readFinalWords
			// uses to collect results in task order.
			stream.writeObject(finalWordsFileNamePrefix+i);	
			// Only the words in the range from startIndex up to endIndex go into this partition,
			// which gives each task its own slice of the list.
			ModelIO.writeWordsSubArray(stream, constInstance, startIndex, endIndex);
			stream.close();
			fileObj.deleteOnExit();
		}
		System.out.println("Wrote " + numMapTasks + " data partitions.");
	}

	private void checkFinalResults() throws Exception {
		// A null or empty-headed list is only reported here.
		Word[] words = constInstance.wordList;
		if (words == null || words[0] == null) {
			System.err.println("Words are null!");
		}
		// The lexicon is built in n-paths form for "n" and "ns", as in the constructor.
		Lexicon finalLex = new Lexicon(constInstance.numberOfClasses, constInstance.algorithmName.startsWith("n"), constInstance);
		Transitions finalTransitions = new Transitions(constInstance.numberOfClasses);

		finalAlgorithm.setLexiconObject(finalLex);
		finalAlgorithm.setTransitionObject(finalTransitions);
		// Compensation is turned off before registering, so the words enter the new model at full
		// weight and the logged final cost is the uncompensated one.
		constInstance.setCompensateOption(false);
		finalAlgorithm.registerAllWords(constInstance.wordList, false, null);

		costFunction.setLexicon(finalLex);
		costFunction.setTransitions(finalTransitions);
		double finalCost = costFunction.getRealCost();
		System.out.println("Final cost function: " + costFunction.getClass());
		System.out
				.println("Final cost (computed locally) is : " + finalCost);
		LogWriter.printResult("FINAL", finalLex, constInstance, true);
		LogWriter.updateLogFile("FINAL", finalCost, finalCost, 0, true, constInstance.isCompensateOption(), constInstance, 0);
		// With more than one path, every path's segmentation is written as well.
		if (constInstance.npaths > 1) {
			LogWriter.printSegmentationOfAllPaths("FINAL", constInstance);
		}

	}

	private void readFinalWords(int numMapTasks, int effectiveRound, Word[] words, 
			boolean bulkRound, String prefix) throws IOException,
			ClassNotFoundException {

		if (!runLocal) {
			int start = 0;
			// Files are read in task index order and appended. This matches the partition order in
			// writeDataPartitions, so each word returns to its original index, which also becomes
			// its id again (mappers number their words from 0). words must be at least as long as
			// the total word count.
			for (int i = 0; i < numMapTasks; i++) {
				// Example name: prefix + "0" + "" + "_round_5_bulk" gives
				// ".../side-files/final_words_0_round_5_bulk" for task 0 after a bulk step in
				// round 5.
				String fileName = finalWordsFileNamePrefix + i + prefix + "_round_"
						+ effectiveRound + (bulkRound ? "_bulk" : "");
				Word[] newWords = ModelIO.readWords(fileName);
				for (int k = 0; k < newWords.length; k++) {
					words[k + start] = newWords[k];
					words[k + start].setId(k + start);
				}
				start += newWords.length;
			}
		} else {
			// Copy segmentation of words.
			for (int i = 0; i < constInstance.wordList.length; i++) {
				// Locally each word is copied with Word's copy constructor, so the target array
				// holds separate objects from the working list.
				words[i] = new Word(constInstance.wordList[i]);
			}
		}
	}
	
	private boolean checkForConvergence(double currentCost, double previousCost, int round, boolean bulk) throws IOException, ClassNotFoundException {
		
		// A new best cost saves a copy of the words from this round. The array is made on first
		// use, sized like the word list, and the repeat count restarts.
		if (currentCost < bestCost) {
			bestCost = currentCost;
			if (round > 0) {
				if (bestCostWords == null) {
					bestCostWords = new Word[constInstance.wordList.length];
				}
				readFinalWords(numMapTasks, round, bestCostWords, bulk, "");
			}
			bestCostRepCount = 0;
		}

		System.out.println("Best cost so far: " + bestCost + " " + bestCostRepCount + " times");

		// Greedy convergence: stop as soon as the cost does not drop. For example, 500.0 after
		// 500.0 stops, and 499.0 after 500.0 goes on.
		if (greedyPhase) {
			return previousCost <= currentCost;
		} else {
			// The improvement above has already reset the count, so a new best in the same call
			// counts once. The run stops when the count has reached BEST_COST_REP_LIMIT at the
			// start of a later matching call.
			if (Math.abs(currentCost - bestCost) < 1e-6) {
				if (bestCostRepCount >= constInstance.BEST_COST_REP_LIMIT) {
					System.out.println("Best cost " + currentCost
							+ " repeated more than "
							+ constInstance.BEST_COST_REP_LIMIT
							+ " time, reporting convergence.");
					return true;
				}
				bestCostRepCount++;
			}

			if (constInstance.algorithmName.endsWith("s") && !greedyPhase) {
				// Below the final temperature the run switches to greedy and goes on, and the
				// greedy rule then decides when to stop.
				if (constInstance.getTemperature() < constInstance.temperatureLimit) {
					greedyPhase = true;
					System.out.println("Switching to Greedy!");
					return false;
				} else {

					// The fading window is switched off for the rest of the run once T falls below
					// its own limit.
					if (constInstance.isUseFadingWindow()
							&& constInstance.getTemperature() < constInstance.tempLimitForFadingWindow) {
						System.out.println("Turning off fading window.");
						constInstance.setUseFadingWindow(false);
					}
					// A flat cost history also switches to greedy without stopping the run.
					if (checkSTD(currentCost)) {
						greedyPhase = true;
						return false; // Switch to greedy. Don't return
										// convergence yet.
					}
				}
			}
						
		}
		return false;
	}

	/**
	 * Population standard deviation, dividing by n. Example: costs 1, 2, 3 give mean 2, variance
	 * 2/3 and std about 0.816.
	 */
	private double stdForArray(List<Double> costs) {
		double sum = 0.0;
		for (Double d : costs) {
			sum += d;
		}
		double avg = sum / (double) costs.size();

		double st = 0.0;

		for (Double d : costs) {
			st += (d - avg) * (d - avg);
		}
		st /= (double) costs.size();
		st = Math.sqrt(st);
		return st;
	}

	/**
	 * Keeps the last 60 costs by dropping the oldest once full, and adds the new one. With fewer
	 * than 60 it always answers false.
	 */
	private boolean checkSTD(double currentCost) {
		System.out.println("Checking std");
		if (costs == null) {
			costs = new ArrayList<>(numIterationToConsider);
		}
		if (costs.size() == numIterationToConsider) {
			costs.remove(0);
		}
		costs.add(currentCost);
		if (costs.size() < numIterationToConsider) {
			return false;
		} else {
			double std = stdForArray(costs);
			System.out.println("std for " + costs.size() + " = " + std);
			if (costs.size() == numIterationToConsider) {
				// 60 / 2 = 30 is already even, so the second window is the newest 30 costs. The
				// history counts as flat when the std of all 60 and of the newest 30 differ by at
				// most 1e-4.
				int indexToStart = costs.size() / 2;
				if (indexToStart % 2 != 0) {
					indexToStart--;
				}
				double std50 = stdForArray(costs.subList(indexToStart,
						costs.size()));
				System.out.println("std for half = " + std50);
				if (Math.abs(std - std50) <= 1e-4) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean timeToDoBulkDeregisteration(Constants constants, int roundNumber) {
		if(!constants.isBulkDeregOption()) {
			return false;
		}
		// In debug mode round 3 always does bulk deregistration, whatever the random draw.
		if(constants.isDebugMode() && roundNumber==3) {
			return true;
		}
		
		// normalize round.
		// f(round) = (exp(round / (totalNumberOfIterations / 3)) - 1) / normalizer
		if (totalNumberOfIterations < 0) {
			// Estimated number of cooling rounds, ceil((log2 Tf - log2 T0) / log2 alpha). With T0
			// = 100, Tf = 0.01 and alpha = 0.9 that is ceil(-13.288 / -0.152) = 88.
			totalNumberOfIterations = (int) Math.ceil((AmorphousMath.log2(constants.temperatureLimit) - AmorphousMath.log2(constants.getInitialTemperature()))
					/ AmorphousMath.log2(constants.alpha));
			convexNormalizer = Math.exp(3)-1;
		}
		// prob = (e^(3r/N) - 1) / (e^3 - 1), rising from 0 at round 0 to 1 at round N. For N = 88,
		// round 44 gives (e^1.5 - 1) / (e^3 - 1), about 0.18. Past N the value exceeds 1, so every
		// later round qualifies.
		double prob = (Math.exp(roundNumber/((double)totalNumberOfIterations/3.0))-1.0)/convexNormalizer;
		
		boolean doing = constants.random().nextDouble() < prob; 
		if(doing) {
			System.out.println("Round " + roundNumber + ": Doing bulk deregistration");			
		}
		return doing;
	}

	private void doBulkDeregistration(TwisterDriver driver, int round)
			throws TwisterException, IOException, ClassNotFoundException {
		// Bulk deregistration needs the workers and the driver, so a local run stops here with an
		// exception.
		if (runLocal) {
			throw new UnsupportedOperationException(
					"Bulk option not supported yet on stand alonbe runs.");
		}

		// Create bulk model and deregister bad morphs.
		Pair<Integer, Integer>[] badMorphs = generateBulkBadMorphList(lexicon);
		System.out.println("Bad Morphs:");
		for(Pair<Integer, Integer> badMorph: badMorphs) {
			System.out.println("\tClass: " + badMorph.getLeft() + ", " + constInstance.morphToString(constInstance.allMorphs[badMorph.getRight()]));
		}
		System.out.println("Total of " + badMorphs.length + " bad Morphs.");
		// The first broadcast carries no model, only the morphs to remove. Workers deregister the
		// words that use them and return the remaining good model and the number of words removed.
		ModelPack deregModel = new ModelPack(null, null, false, 0.0, 0);
		deregModel.setListOfMorphsToDeregister(Arrays.asList(badMorphs));
		deregModel.setAction(Constants.DEREGISTER_WORDS_ACTION);
		deregModel.setRound(round);
		deregModel.setGreedyPhase(greedyPhase);
		deregModel.setTemperature(constInstance.getTemperature());

		// Deregister bad words and get their
		// counts from workers. [Super map-reduce]
		System.out.println("Asking workers to deregister " + badMorphs.length + " morphs..... ");

		TwisterMonitor monitor = driver.runMapReduceBCast(deregModel);
		monitor.monitorTillCompletion();		
		ModelPack newModel = ((MorphoCombiner) driver.getCurrentCombiner()).getModel();
		int badWordsCount = newModel.getNumWordsDeregistered();
		System.out.println("Done!");

		Transitions goodTransitions = newModel.getFinalTransition();
		
		Lexicon goodLexicon = newModel.getFinalLexicon(lexicon);
		LogWriter.printResult(Integer.toString(round) + "_post_bulk-dereg", goodLexicon, constInstance, false);
		
		if (constInstance.doSanityChecks()) {
		}
		// The cost function factory builds a cost object for the good model, whose cost is sent
		// along with the resegmentation broadcast.
		CostFunction bulkCost = costFunction.CostFunctionFactory(goodLexicon, goodTransitions, constInstance);
		ModelPack bulkModel = new ModelPack(goodLexicon, goodTransitions, true, constInstance.getTemperature(), bulkCost.getCost());
		// The second broadcast asks the workers to resegment the removed words against the good
		// model and to write their words for this round's bulk files.
		bulkModel.setAction(Constants.BULK_RESEGMENT_ACTION);
		bulkModel.setRound(round);
		bulkModel.setGreedyPhase(greedyPhase);
		bulkModel.setUseFadingWindow(constInstance.isUseFadingWindow());
		bulkModel.setTemperature(constInstance.getTemperature());
		bulkModel.setWriteWords(true);
		
		System.out.println("Asking for resegmentation of bad words...");
		monitor = driver.runMapReduceBCast(bulkModel);
		monitor.monitorTillCompletion();
		ModelPack badWordsResegModel = ((MorphoCombiner) driver
				.getCurrentCombiner()).getModel();
		badWordsResegModel.getFinalLexicon(goodLexicon);
		badWordsResegModel.getFinalTransition();
		
		System.out.println("Done!");

		if (constInstance.doSanityChecks()) {
		}
		
		// Adding the resegmented words' counts to the good model gives the full model, which
		// becomes the current lexicon and transitions.
		newModel.add(badWordsResegModel);
		lexicon = newModel.getFinalLexicon(lexicon);
		transitions = newModel.getFinalTransition();
		
		System.out.println("Bulk summary: Round=" + round + ", T="
				+ constInstance.getTemperature()+ ", BP="
				+ constInstance.BULK_DEREGISTRATION_MORPH_REMOVAL_PROB
				+ ", #badMorphs=" + badMorphs.length + ", badWords="
				+ badWordsCount);

	}

	/**
	 * Classes are numbered from 1. Those from stemOptions[0] + 1 through stemOptions[0] +
	 * stemOptions[1] count as stem classes; with stems 1 3 1, classes 2 to 4 are stem classes. A
	 * stem morph counts as bad when its counter is above the stem upper bound, and any other morph
	 * when its counter is below the affix lower bound. Each bad morph is then kept with
	 * probability BULK_DEREGISTRATION_MORPH_REMOVAL_PROB.
	 */
	public Pair<Integer, Integer>[] generateBulkBadMorphList(Lexicon lex) {
		// The set stores each (class, id) pair once, even if the same morph turns up again.
		HashSet<Pair<Integer, Integer>> badMorphsSet = new HashSet<>();
		int[] stemOptions = constInstance.getStemOptions();
		for (int cls = 1; cls <= lex.getNumClasses(); cls++) {
			boolean stemClass;
			if (cls > stemOptions[0]
					&& cls <= (stemOptions[0] + stemOptions[1])) {
				stemClass = true;
			} else {
				stemClass = false;
			}
			for (Morphable morph : lex.getMorphList(cls)) {
				int freq = morph.getCounter();
				if ((stemClass && freq > constInstance.BULK_DEREGISTRATION_STEM_UBOUND)
						|| (!stemClass && freq < constInstance.BULK_DEREGISTRATION_AFFIX_LBOUND)) {
					
					if (constInstance.random().nextDouble() < constInstance.BULK_DEREGISTRATION_MORPH_REMOVAL_PROB) {
						badMorphsSet.add(Pair.of(cls, morph.getId()));
					}
				}
			}
		}
		@SuppressWarnings("unchecked")
		Pair<Integer, Integer> result[] = new Pair[badMorphsSet.size()];
		return badMorphsSet.toArray(result);
	}

	/**
	 * Null in local mode; otherwise it serves as both the Twister job id and the name of the data
	 * directory.
	 */
	private final String jobId;
	
	/**
	 * Only reports whether the job data directory still exists. Its removal is left to the
	 * deleteOnExit registrations made when the directory and its partition files were created.
	 */
	private void cleanUp() {
		String dirPath = dataPrefix + File.separator + commonDirectory;
		dirPath = dirPath.replace(File.separator + File.separator, File.separator);	
		File dataDirectory = new File(dirPath);
		if (!dataDirectory.exists()) {
			System.err.println("Directory"+dataDirectory.getPath()+" does not exists. Nothing to clean up.");
		} else {
			System.out.println("Automatic clean up enabled.");
		}
	}

}
