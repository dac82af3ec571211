/*
 * Drives an unsupervised segmentation run. main parses the arguments into a shared static
 * Constants instance and reads the input words into it, then builds a lexicon, a transition model,
 * a cost function and a search algorithm chosen by the algorithm name. Each round searches every
 * word, recomputes the cost, logs the result and, in the annealing modes, cools the temperature,
 * until convergence or the iteration cap. Both constructors read the static Constants directly, so
 * it must be set first. The stream constructor restores a serialized search algorithm and rebuilds
 * the cost function around its model.
 */
package amorphous;

import amorphous.algorithm.Initializator;
import amorphous.algorithm.NPaths;
import amorphous.algorithm.NPathsSimAnn;
import amorphous.algorithm.Reclassifier;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.CostFunction;
import amorphous.cost.PrequentialCost;
import amorphous.cost.SimpleCost;
import amorphous.cost.UnigramCost;
import amorphous.cost.WeightedCost;
import amorphous.input.InputReader;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.output.LogWriter;
import amorphous.word.Word;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import twister.MorphoSegmenting;

public class Amorphous {

    /**
     * Sliding window of the most recent costs. calculateSTD creates it on first use, and it holds
     * at most numIterationToConsider values.
     */
    private ArrayList<Double> costs = null;
    /**
     * Window size: convergence by spread is tested only once this many costs have been collected.
     */
    private int numIterationToConsider = 10;
    /**
     * Annealing stops when the population standard deviation of the windowed costs falls below
     * this, measured in the cost function's own units.
     */
    private double std_limit = 5;

    /**
     * Prints every entry of the transition class frequencies on one line, tab separated, then ends
     * the line.
     */
    public static void printTransitionFreqs(Transitions transitions_) {
        double[] freqs = transitions_.getclassFrequencies();
        for (double val : freqs) {
            System.out.print(val + "\t");
        }
        System.out.println();
    }

    private Lexicon lexicon;
    private Transitions transitions;
    /**
     * Shared configuration assigned in setCommandLineArgs; both constructors and the run loop read
     * and update it, so it must exist before any instance is made.
     */
    private static Constants constInstance;
    private CostFunction costFunction;
    private Reclassifier reclassifier;
    private SearchAlgorithm algorithm;
    private boolean runParallel;

    private String modelDir
        = "/home/group/research/example-project/user/"
        + "morphtest/serialization-test";
    private String machineList[]
        = {"worker155.cluster.example",
            "worker174.cluster.example",
            "worker145.cluster.example",
            "worker117.cluster.example",
            "worker149.cluster.example",
            "worker092.cluster.example",
            "worker160.cluster.example",
            "worker190.cluster.example",
            "worker008.cluster.example",
            "worker073.cluster.example",
            "worker071.cluster.example",
            "worker184.cluster.example",
            "worker166.cluster.example",
            "worker033.cluster.example",
            "worker093.cluster.example",
            "worker134.cluster.example",
            "worker107.cluster.example",
            "worker070.cluster.example",
            "worker137.cluster.example",
            "worker076.cluster.example",
            "worker143.cluster.example",
            "worker111.cluster.example",
            "worker091.cluster.example",
            "worker041.cluster.example",
            "worker114.cluster.example",
            "worker088.cluster.example",
            "worker042.cluster.example",
            "worker116.cluster.example",
            "worker050.cluster.example",
            "worker097.cluster.example"
        };
    private String baseCommand
        = "java -jar /home/group/research/example-project/user/Java/seg.jar";

    /**
     * Takes the transitions and lexicon from the restored algorithm, so the cost function works on
     * the same model objects the algorithm changes. Here "s" always gets SimpleCost without
     * consulting the cost function ID, and a name matching none of the four leaves costFunction
     * null.
     */
    public Amorphous(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        algorithm = (SearchAlgorithm) stream.readObject();

        transitions = algorithm.getTransitions();
        lexicon = algorithm.getLexicon();

        if (constInstance.algorithmName.equals("s")) {
            costFunction = new SimpleCost(lexicon, transitions, constInstance);
        } else if (constInstance.algorithmName.equals("g")) {
            costFunction = new SimpleCost(lexicon, transitions, constInstance);
        } else if (constInstance.algorithmName.equals("n")) {
            costFunction = new WeightedCost(lexicon, transitions, constInstance);
        } else if (constInstance.algorithmName.equals("ns")) //n-paths simulated annealing
        {
            costFunction = new WeightedCost(lexicon, transitions, constInstance);
        }

        reclassifier = new Reclassifier(lexicon, transitions, costFunction, constInstance);
    }

    public Amorphous() {

        transitions = new Transitions(constInstance.numberOfClasses);
        // Each branch pairs a lexicon, a cost function and an algorithm. The n-paths modes "n" and
        // "ns" build the lexicon with its flag true and use WeightedCost; "s" and "g" pass false.
        // "g" is SimulatedAnnealing with its boolean flag true, "s" with false.
        if (constInstance.algorithmName.equals("s")) {
            lexicon = new Lexicon(constInstance.numberOfClasses, false, constInstance);
            // For "s" only, the cost function ID chooses simple, prequential or unigram cost; any
            // other ID leaves costFunction null.
            if (constInstance.getCostFunctionID() == Constants.CostFunctionID.SIMPLE) {
                costFunction = new SimpleCost(lexicon, transitions, constInstance);
            } else if (constInstance.getCostFunctionID() == Constants.CostFunctionID.PREQUENTIAL) {
                costFunction = new PrequentialCost(lexicon, transitions, constInstance);
            } else if (constInstance.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM) {
                costFunction = new UnigramCost(lexicon, transitions, constInstance);
            }
            algorithm = new SimulatedAnnealing(lexicon, transitions, costFunction, false, constInstance);

        } else if (constInstance.algorithmName.equals("g")) {
            lexicon = new Lexicon(constInstance.numberOfClasses, false, constInstance);
            costFunction = new SimpleCost(lexicon, transitions, constInstance);
            algorithm = new SimulatedAnnealing(lexicon, transitions, costFunction, true, constInstance);
        } else if (constInstance.algorithmName.equals("n")) {
            lexicon = new Lexicon(constInstance.numberOfClasses, true, constInstance);
            costFunction = new WeightedCost(lexicon, transitions, constInstance);
            algorithm = new NPaths(lexicon, transitions,
                constInstance.npaths, costFunction, constInstance);
        } else if (constInstance.algorithmName.equals("ns")) //n-paths simulated annealing
        {
            lexicon = new Lexicon(constInstance.numberOfClasses, true, constInstance);
            costFunction = new WeightedCost(lexicon, transitions, constInstance);
            algorithm = new NPathsSimAnn(lexicon, transitions, constInstance.npaths,
                costFunction, constInstance);
        }
        // The reclassifier is built over the same lexicon, transitions and cost function objects
        // as the algorithm.
        reclassifier = new Reclassifier(lexicon, transitions, costFunction, constInstance);
    }

    /**
     * Searches a slice of the word list; end is inclusive, as runAlgorithm passes length - 1 to
     * cover the whole list.
     */
    public void runOneIteration(int start, int end) throws Exception {
        algorithm.search(start, end);
    }

    private void start() throws Exception {
        // Initialization must come before runAlgorithm, which computes the round-0 cost from the
        // lexicon and transitions at once.
        Initializator i = new Initializator(lexicon, transitions, constInstance);
        i.init();

        runAlgorithm();
    }
    
    // Keeps the costs of the last iterations and returns their spread around the mean.
    private double calculateSTD(double currentCost){
        
        if (costs == null)
            costs = new ArrayList<Double>(numIterationToConsider);
        
        // Dropping the oldest entry before adding keeps the window at most numIterationToConsider
        // long.
        if (costs.size() == numIterationToConsider)
            costs.remove(0);
        
        costs.add(currentCost);
        
        double sum = 0;
        for (double d : costs)
            sum += d;
        
        double avg = sum/costs.size();
        double st = 0;
        for (double d : costs)
            st += (d-avg)*(d-avg);
        
        // Population standard deviation: the sum of squares is divided by the count, not the count
        // minus one. Example: costs 10, 12 and 14 give mean 12, squares 4, 0 and 4, then 8 / 3 ≈
        // 2.67 and a root of about 1.63.
        st = Math.sqrt(st / costs.size());
        return st;
        
    }

    /**
     * Names ending in "s" ("s" and "ns") use the annealing tests; the others stop as soon as a
     * round fails to lower the cost.
     */
    private boolean checkForConvergence(double currentCost, double previousCost) {
        
        if (constInstance.algorithmName.endsWith("s")){
            
            // The temperature test comes first, so the cost window grows only while the
            // temperature is still above its limit.
            if (constInstance.getTemperature() < constInstance.temperatureLimit)
                return true;
            
            double sd = calculateSTD(currentCost);
            // Requires a full window: with 10 slots, the spread test cannot pass until ten costs,
            // the round-0 cost included, have been recorded.
            if (costs.size() == numIterationToConsider && sd < std_limit)
                return true;
            
            return false;
        }else
            return previousCost <= currentCost ? true : false;
    }

    private void runAlgorithm() throws Exception {
        int round = 0;
        Word oldWords[] = new Word[constInstance.wordList.length];

        long startTime = System.currentTimeMillis();

        LogWriter.printResult(Integer.toString(round), lexicon, constInstance, true);
        double currentCost;
        // Starting at Double.MAX_VALUE makes the first non-annealing check fail for any smaller
        // cost, so round 0 always runs.
        double previousCost = Double.MAX_VALUE;

        System.out.println("Computing codelength");
        currentCost = costFunction.getCost();
        int currentTime = getTime(startTime);

        LogWriter.initializeLogFile(constInstance);
        LogWriter.updateLogFile("0", currentCost, -1, currentTime, false, false, constInstance, 0);

        System.out.println("Round 0 " + currentCost);
        System.out.println();


        while (true) {
            // Stops after max_iter + 1 rounds at most, as MorphoSegmenting does.
            if (checkForConvergence(currentCost, previousCost) || round > constInstance.max_iter) {
                break;
            }

            System.out.println("Transition matrix is:");
            System.out.println(transitions);
            System.out.println("Round " + round);
            System.out.println("Viterbi for all words");
            // The iteration number is 1-based while round is 0-based, so it is set before the
            // search and round is incremented after it.
            constInstance.setIterationNumber(round + 1);
            algorithm.search(0, constInstance.wordList.length - 1);
            ++round;

            // With more than one path, the segmentations of all paths are written before and after
            // the cost is recomputed, under labels such as "3_before_reclass" and "3".
            if (constInstance.npaths > 1) {
                LogWriter.printSegmentationOfAllPaths(
                    Integer.toString(round) + "_before_reclass", constInstance);
            }

            previousCost = currentCost;

            currentCost = costFunction.getCost();

            if (constInstance.npaths > 1) {
                LogWriter.printSegmentationOfAllPaths(Integer.toString(round), constInstance);
            }

            currentTime = getTime(startTime);

            LogWriter.updateLogFile(Integer.toString(round), currentCost, -1,
                currentTime,
                false, false, constInstance, 0);
            LogWriter.printResult(Integer.toString(round), lexicon, constInstance, true);

            System.out.println("Round " + round + " " + currentCost);
            System.out.println("Time: " + currentTime);

            if (constInstance.algorithmName.equals("s") 
                    || constInstance.algorithmName.equals("ns")) {
                System.out.println("Temperature: " + constInstance.getTemperature());
                // Geometric cooling after each round: with temperature 100 and alpha 0.9 the next
                // rounds see 90, then 81. "g" also uses simulated annealing but is not cooled
                // here.
                constInstance.setTemperature(constInstance.alpha * constInstance.getTemperature());
            }
            System.out.println();
        }

        LogWriter.printResult("FINAL", lexicon, constInstance, true);
        if (constInstance.npaths > 1) {
            LogWriter.printSegmentationOfAllPaths("FINAL", constInstance);
        }

        // Classes are numbered 1..n in the lexicon and the transitions; state 0 is the word start.
        for (int i = 0; i < constInstance.numberOfClasses; i++) {
            System.out.println((i + 1));
            System.out.println("ClassSize: " + lexicon.getClassSize(i + 1));
            System.out.println("ClassFreq: " + lexicon.getClassFrequency(i + 1) +
                "  " + transitions.getclassFrequencies()[i + 1] + "\n");
        }
    }

    /**
     * Whole seconds since startTime, truncated: 2500 ms gives 2.
     */
    public static int getTime(long startTime) {
        double endTime = System.currentTimeMillis();
        return (int) ((endTime - startTime) / 1000.0);
    }

    /**
     * Exceptions from parsing are printed and swallowed, so main goes on with whatever
     * configuration was built.
     */
    private static void setParameterValues(String[] args) {
        try {
            setCommandLineArgs(args);
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace(System.err);
        }
    }

    public static void main(String[] args) throws Exception {
        setParameterValues(args);
        // Words must be read into the configuration before construction, because the run loop
        // sizes its arrays and searches from constInstance.wordList.
        InputReader.readInputWords(constInstance.fileName, constInstance);
        Amorphous a = new Amorphous();
        a.start();
        System.out.println("END.");
    }

    private static void setCommandLineArgs(String[] args) throws Exception {
        // A fresh Constants is assigned before parsing, so constInstance is non-null even if
        // parsing throws. A false result ends the process with status 1.
        constInstance = new Constants();
        if (!MorphoSegmenting.setCommandLineArgs(args, constInstance)) 
        {
            System.err.println("Exception occurred during parsing input args.");
            System.out.println("Quitting due to error.");
            System.exit(1);
        }
    }

    /**
     * Delegates to MorphoSegmenting, so both entry points share one set of option definitions.
     */
    private static Options getOptions() {
        return MorphoSegmenting.getOptions();
    }

    /**
     * Also delegates to MorphoSegmenting for the actual parsing.
     */
    public static CommandLine getCommandLineOld(String[] args)
        throws Exception {
        return MorphoSegmenting.getCommandLine(args);
    }

}
