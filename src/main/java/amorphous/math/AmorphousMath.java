/*
 * Static numeric helpers for a morph segmentation search run under simulated annealing. It draws
 * distinct random class numbers for a word's morphs, prices count vectors as a Dirichlet code
 * length built on a Lanczos log-gamma, and measures integer code lengths. It also turns
 * per-word-length compensation matrices read from disk into morph weights that fade toward 1 as
 * the annealing schedule advances. Three static fields are shared across calls: a per-length
 * matrix cache, and an iteration total and convex normalizer filled on the first call to
 * getTimeFactor or getWordLevelSimAnnRandSegProb and never recomputed afterwards.
 */
package amorphous.math;

import amorphous.Constants;
import amorphous.MyRandom;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

public class AmorphousMath
{
    /**
     * Cache of compensation matrices keyed only by word length, indexed [class-1][start][end]; the
     * class count and constants are never part of the key, so all callers must share them.
     */
    private static final Map<Integer, Double[][][]> compensateMap = new HashMap<>();
    
    private static final double LOG2 = Math.log(2);
    public static final double EPSILON = 0.000001;
    
    /**
     * The value -1 marks that calculateRunParams has not run yet; both schedule methods test for a
     * negative value before using it.
     */
    private static int totalNumIteration = -1;
    private static double convexNormalizer;
        
    /**
     * Draws morphCount distinct class numbers from 1..classCount with a partial Fisher-Yates
     * shuffle: each pick swaps the chosen number to the end of the live range, which then shrinks
     * by one. morphCount must not exceed classCount, or the bound passed to nextInt drops to zero
     * or below.
     */
    public static ArrayList<Integer> sampleOneBased(MyRandom Rnd, int morphCount, int classCount, Constants.Directionality dir, 
            boolean useStems, int[] stemOptions)
    {    
        ArrayList<Integer> classification = new ArrayList<>(morphCount);
        int[] nums = new int[classCount];
        for(int i=0; i<nums.length; i++) {
            nums[i] = i+1;
        }
        
        // When stems are used, one class in n1+1..n1+n2 is guaranteed and parked in the last slot,
        // so the loop below, with one fewer class, can never draw it again.
        if(useStems) {            
            int n1 = stemOptions[0];
            int n2 = stemOptions[1];
            int stemAssure = Rnd.nextInt(n2) + n1 + 1;            
            classification.add(stemAssure);
                
            int index = stemAssure - 1;
            int t = nums[index];
            nums[index] = nums[nums.length-1];
            nums[nums.length-1] = t;
            
            morphCount --;
            classCount --;
        }
        
        for(int i=0; i<morphCount; i++) {
            // Example: with classCount 5, pick 0 draws from slots 0..4 and pick 1 from slots 0..3,
            // so no value repeats.
            int maxInd = classCount - i - 1;
            int index = Rnd.nextInt(maxInd+1);
            classification.add(nums[index]);
            int t = nums[index];
            nums[index] = nums[maxInd];
            nums[maxInd] = t;
        }
        
        // Directional and semi-directional modes return the classes in ascending order, which is
        // the form isDirectional accepts.
        if(dir == Constants.Directionality.DIRECTIONAL || dir == Constants.Directionality.SEMI_DIRECTIONAL) {
            Collections.sort(classification);
        }
        
        return classification;
    }
    
    public static double computeCost(Integer[] counts, double prior)
    {
        return computeCost(ArrayUtils.toPrimitive(counts), prior);
    }
    
    public static double computeCost(int[] counts, double prior)
    {
        double[] doubleCounts = new double[counts.length];
        IntStream.range(0, counts.length).forEach(i -> doubleCounts[i] = counts[i]);
        return computeCost(doubleCounts, prior);
    }
    
    /**
     * Returns the negative log2 of a Dirichlet-multinomial likelihood: the sum over counts of
     * log2Gamma(prior) minus log2Gamma(count+prior), plus log2Gamma(total+K*prior) minus
     * log2Gamma(K*prior). Example: counts {1,0} with prior 1 give 0 + 0 + log2Gamma(3) -
     * log2Gamma(2) = 1 bit. An empty array costs 0.
     */
    public static double computeCost(double[] counts, double prior)
    {
        if(counts.length == 0)
            return 0.0;
        
        double cost = 0;
        double sumOfEvents = 0;
        double sumOfPriors = 0;
        
        for(double d: counts) {
            cost -= log2Gamma(d+prior);
            cost += log2Gamma(prior);
            sumOfEvents += d+prior;
            sumOfPriors += prior;
        }
        
        cost += log2Gamma(sumOfEvents);
        cost -= log2Gamma(sumOfPriors);
        
        return cost;
    }
    
    public static void main(String[] args)
    {
        // Prints log2(78.5), since one added step sums a single log term; the exit call ends the
        // run here.
        System.out.println(computeLogGammaChange(78.5, 1));
        System.exit(0);
        
        int number = 200000;
        System.out.println(computeEliasOmegaLength(number));
        System.exit(0);
        
        double[] c = new double[5];
        System.out.println(computeCost(c, 1.0));
        double[] counts = new double[1200];
        MyRandom random = new MyRandom();
        for(int i=0; i<counts.length; i++) {
            counts[i] = random.nextInt(80);
        }
        double[] countsSparse = Arrays.copyOf(counts, counts.length*2);
        double cost = computeCost(counts, 1.0);
        double costsparse = computeCost(countsSparse, 1.0);
        System.out.println("Cost ("+counts.length+"): " + cost);
        System.out.println("Costs ("+countsSparse.length+") sparse: " + costsparse);
        System.out.println("Difference: " + (costsparse-cost));
    }
    
    /**
     * True only if the list is strictly increasing; empty and one-element lists count as
     * directional.
     */
    public static boolean isDirectional(List<Integer> bestClassification)
    {
        for(int i=0; i<bestClassification.size(); i++) {
            if(i!=0)
                if(bestClassification.get(i) <= bestClassification.get(i-1))
                    return false;
        }
        
        return true;
    }
    
    public static double log2(double x)
    {
        return Math.log(x) / LOG2;
    }
    
    /**
     * 
     * @param array
     * @param ignoreZero
     * @return 0: mean, 1: std 
     */
    public static double[] getMeanAndStd(double[] array, boolean ignoreZero)
    {
        double sum=0;
        int count = 0;
        for(double value: array) {
            if(ignoreZero && value == 0.0) continue;
            sum += value;
            count ++;
        }
        
        // If every value is skipped or the array is empty, count is 0 and both mean and std come
        // out NaN; std is the population form, dividing by count.
        double mean = sum / count;
        
        double std = 0;
        for(double value: array) {
            if(ignoreZero && value == 0.0) continue;
            std += Math.pow(value - mean, 2);
        }
        std = Math.sqrt( std / count );
        
        return new double[]{mean, std};
    }
    
    /**
     * Coefficients of the Lanczos approximation used by logGamma.
     */
    private static double[] lanczos = {
        0.99999999999999709182,
        57.156235665862923517,
        -59.597960355475491248,
        14.136097974741746,
        -0.49191381609762019978,
        3.399464998481189e-05,
        .46523628927048575665e-4,
        -.98374475304879564677e-4,
        .15808870322491248884e-3,
        -.21026444172410488319e-3,
        .21743961811521264320e-3,
        -.16431810653676389022e-3,
        .84418223983852743293e-4,
        -.26190838401581408670e-4,
        .36899182659531622704e-5,
    };
    private static final double HALF_LOG_2_PI = 0.5 * Math.log(2.0 * Math.PI);
    private static final double LOG_2 = Math.log(2);
    
    /**
     * Lanczos series for the natural log of Gamma, evaluated for x > 0; NaN or non-positive input
     * yields NaN rather than an exception.
     */
    private static double logGamma(double x)
    {
        double ret;

        if (Double.isNaN(x) || (x <= 0.0)) {
            ret = Double.NaN;
        } else {
            double g = 4.7421875;
            double sum = 0.0;
            // The coefficients are summed from the last to the first, each divided by x+i, before
            // adding the constant term.
            for (int i = lanczos.length - 1; i > 0; --i) {
                sum = sum + (lanczos[i] / (x + i));
            }
            sum = sum + lanczos[0];

            double tmp = x + g + .5;
            ret = ((x + .5) * Math.log(tmp)) - tmp + HALF_LOG_2_PI + Math.log(sum / x);
        }

        return ret;
    }
    
    public static double log2Gamma(double x)
    {
        return logGamma(x) / LOG_2;
    }
    
    /**
     * Adds floor(log2 n)+1 bits and then repeats on floor(log2) of that floor value until it turns
     * negative. Example 200000: 18 + 5 + 3 + 2 + 1 = 29. log2(0) is negative infinity, which casts
     * to Integer.MIN_VALUE and ends the loop, so an input of 1 gives 1 and an input of 0 gives 0.
     */
    public static double computeEliasOmegaLength(int number)
    {
        int length = 0;
        int lambda_i_number = (int) Math.floor(log2(number));
        
        for(int i=1; i>=1 && lambda_i_number >= 0; i++) {
            length += lambda_i_number + 1;
            lambda_i_number = (int) Math.floor(log2(lambda_i_number));
        }
        
        return length;
    }
    
    /**
     * 
     * Computes the change in log2(gamma(x)) from count to count+added by
     * summing log2 of each step, avoiding the overflow of computing the
     * gamma values directly.
     */
    public static double computeLogGammaChange(double count, double added)
    {
        double result = 0.0;
        // Relies on Gamma(x+1) = x*Gamma(x). For a non-integer added, the step count is rounded
        // up: added 1.5 sums two terms.
        for(double x=count; x<count+added; x+=1) {
            result += log2(x);
        }
        return result;
    }
    
    /**
     * 
     * @param temperature
     * 
     * W = 1+1/T 
     * 
     * @return 
     */
    public static double getFadingWindowMultiplier(double temperature)
    {
        // Example: T = 2 gives 1.5; the multiplier grows without bound as T approaches 0.
        return 1 + 1 / temperature;
    }
    
    /**
     * Start, end and state are 1-based, and the allowed-cell check takes 0-based indices, hence
     * the minus ones. The raw cache value is blended toward 1 by the time factor: raw 0.2 with
     * factor 0.5 gives 0.8*0.2... more exactly (1-0.5)*0.2 + 0.5 = 0.6.
     */
    public static Double getMorphWeight(int startOfMorph, int endOfMorph, int state, int wordLength, 
            int numClasses, double temperature, double initialTemperature, double finalTemperature, 
            int iterationNumber, Constants constants)
    {
        // At or below the final temperature, every morph weight is exactly 1 and no matrix is
        // loaded.
        if(temperature <= finalTemperature) {
            return 1D;
        }
             
        if(canAskMorphInClass(startOfMorph -1, endOfMorph -1, wordLength, state, constants) == false) {
            throw new RuntimeException("You shouldn't be asking that question! "
                    + startOfMorph + " " + endOfMorph + " " + wordLength + " " + state + " ");
        }
        
        if(endOfMorph < startOfMorph || startOfMorph < 1 || endOfMorph > wordLength) {
            throw new RuntimeException("Invalid segmentation!");
        }
        
        if(compensateMap.containsKey(wordLength) == false) { // Only read from file once for each length 
            Double[][][] mapForLength = getCompensationMatrix(wordLength, numClasses, constants);
            compensateMap.put(wordLength, mapForLength);
        }
        
        // Disallowed cells may hold NaN, which is why the allowed-cell check must pass before this
        // lookup.
        double rawValue = compensateMap.get(wordLength)[state-1][startOfMorph-1][endOfMorph-1];
        
        double timeFactor = getTimeFactor(constants, iterationNumber,
                initialTemperature, finalTemperature, temperature, constants.alpha);
        
        return (1-timeFactor) * rawValue + timeFactor;
    }
    
    private static Double[][][] getCompensationMatrix(int wordLength, int numClasses,
            Constants constants)
    {
        return getCompensationMatrixFromFile(wordLength, numClasses, constants);
    }
    
    private static Double[][] computeCompensationMatrix(int wordLength, int numClasses)
    {
        Double[][] matrix = new Double[wordLength][wordLength];
        
        double minValue = Double.MAX_VALUE;
        
        for(int i=0; i<wordLength; i++) {
            for(int j=0; j<wordLength; j++) {
                int startOfMorph = i+1;
                int endOfMorph = j+1;
                
                double value;
                
                if(endOfMorph == wordLength || endOfMorph == 0) {                
                    value = 1.0;
                } else {                               
                    value = (double) numClasses / (numClasses * endOfMorph + 1);
                }
                
                value /= numClasses * (endOfMorph - 1) + 1;
                                
                if(startOfMorph != 1) {
                    value *= numClasses;
                }
                
                matrix[i][j] = value;
                
                if(value < minValue) {
                    minValue = value;
                }
            }
        }
        
        for(int i=0; i<matrix.length; i++) {
            for(int j=0; j<wordLength; j++) {
                matrix[i][j] = minValue / matrix[i][j];
            }
        }

        return matrix;
    }
    
    static Double[][][] getCompensationMatrixFromFile(int wordLength, int numClasses, 
            Constants constants)
    {
        // The name is the configured path followed by, for example, "length-5-classes-3-" and the
        // directionality's string, plus "-stems-a-b-c" when stems are on, and then ".compensate".
        String fileName = constants.getCompensatePath() + "length-" + wordLength 
                + "-classes-"+ numClasses
                + "-" + constants.getDirectionality().toString();
        
        if(constants.isUseStems()) {
            int[] stemOptions = constants.getStemOptions();
            fileName += "-stems-" + stemOptions[0] + "-" + stemOptions[1] + "-" + stemOptions[2]; 
        }
        
        fileName += ".compensate";
        
        Scanner scanner;
        
        try {
            scanner = new Scanner(new File(fileName));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(AmorphousMath.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("File \"" + fileName + "\" not found!");
        }
        
        try {
            Double[][][] result = new Double[numClasses][][];
        
            // In directional mode the file holds one wordLength-by-wordLength matrix per class,
            // read one after another from a single scanner; otherwise it holds one matrix, and
            // that same array object is shared by every class slot.
            if(constants.isDirectionall()) { // Directional morphology
            
                for(int cls=1; cls<=constants.numberOfClasses; cls++) {
                    result[cls-1] = readOneMatrixFromScanner(scanner, wordLength, cls, constants);
                }
            
                if(Constants.COMPENSATION_FORMULA == Constants.CompensationFormula.COUNT_DIVIDED_BY_SUM_OF_ROWS) {
                    // Each row sum here spans the same row of every class matrix, so each start
                    // position's weights across all classes and ends add up to 1 after the
                    // division.
                    double[] sumOfRows = new double[wordLength];
                    for(int cls=0; cls<result.length; cls++) {
                        Double[][] matrixForClass = result[cls];
                        for(int row=0; row<matrixForClass.length; row++) {                        
                            Double[] matrixRow = matrixForClass[row];
                            for(int col=0; col<matrixRow.length; col++) {
                                Double matrixElement = matrixRow[col];
                                sumOfRows[row] += matrixElement;
                            }
                        }
                    }
                
                    // Normalize based on sum of the rows for each matrix
                    for(int cls=0; cls<result.length; cls++) {
                        for(int row=0; row<result[cls].length; row++) {
                            for(int col=0; col<result[cls][row].length; col++) {
                                result[cls][row][col] /= sumOfRows[row];
                            }
                        }
                    }
                
                    System.out.println("Sum of rows for length " + wordLength + ":");
                    for(double sum: sumOfRows) System.out.print(sum + "\t");
                    System.out.println("");

                }
            
            } else {
                
                Double[][] theMatrix = readOneMatrixFromScanner(scanner, wordLength, 1, constants);
            
                for(int cls=1; cls<=constants.numberOfClasses; cls++) {
                    result[cls-1] = theMatrix;
                }
            }
            return result;
        } finally {
            // The scanner is closed in the finally block, whether the reads succeed or throw.
            scanner.close();
        }
    }
    
    /**
     * Returns 0 at the start of the run and rises to 1, clamped, over totalNumIteration steps;
     * past that count it is 1. The alpha argument is not read.
     */
    public static double getTimeFactor(Constants constants, double iterationNumber, 
            double initialTemperature, double finalTemperature, double temperature, double alpha)
    {
        if(totalNumIteration < 0) {
            calculateRunParams(constants);
        }
        
        double timeFactor;
        
        if(iterationNumber > totalNumIteration) {
            timeFactor = 1.0;
        } else {
            switch(constants.getCompensateSchedule()) {
            case CONVEX:
                // Convex: (exp(3*iter/N) - 1) / (exp(3) - 1). Example N = 30, iter = 15: (e^1.5 -
                // 1)/(e^3 - 1) = 3.48/19.09 ≈ 0.18.
                double power = iterationNumber / (totalNumIteration / 3.0);
                timeFactor = ( Math.exp(power) - 1) / convexNormalizer;
                break;
            case CONCAVE:
                // Concave uses the fraction of the temperature range already covered rather than
                // the iteration count.
                timeFactor = (initialTemperature - temperature)
                                    / (initialTemperature - finalTemperature);
                break;
            case LINEAR:
                timeFactor = iterationNumber / (totalNumIteration+0);
                break;
            default:
                throw new RuntimeException("Invalid compensation schedule or schedule not supported.");
            }
        }
        
        if(timeFactor > 1.0) {
            timeFactor = 1.0;
        }
        return timeFactor;
    }
    
    public static Double[][] readOneMatrixFromScanner(Scanner scanner, int wordLength, 
            int classNumber, Constants constants)
    {
        // Reads wordLength squared numbers in row-major order as [start][end], 0-based. The
        // minimum is taken only over cells that canAskMorphInClass allows; when assertions are
        // enabled, every other cell must be zero.
        Double[][] result = new Double[wordLength][wordLength];

        double minValue = Double.MAX_VALUE;
        double sumOfMinusMins = 0.0;
        int numElements = 0;
        
        for(int i=0; i<result.length; i++) {
            
            for(int j=0; j<result[i].length; j++) {
                boolean skipped = true;
                result[i][j] = scanner.nextDouble();
                
                if(canAskMorphInClass(i, j, wordLength, classNumber, constants)) {
                    numElements ++;
                    sumOfMinusMins += result[i][j];
                    
                    if(result[i][j] < minValue) {
                        minValue = result[i][j];
                    }                  
                    skipped = false;
                } else {
                    assert result[i][j] == 0.0;
                }
            }
        }
        
        sumOfMinusMins -= minValue * numElements;
        
        // Under this formula each allowed cell becomes min/value, so the smallest count maps to 1
        // and larger counts shrink (min 2, value 8 gives 0.25), while disallowed cells become NaN.
        // Under any other formula the raw counts are returned.
        if(Constants.COMPENSATION_FORMULA == Constants.CompensationFormula.MIN_DEVIDED_BY_COUNT)
            for(int i=0; i<result.length; i++) {            
                for(int j=0; j<result[i].length; j++) {

                    if(canAskMorphInClass(i, j, wordLength, classNumber, constants)) {                
                       
                        result[i][j] = minValue / result[i][j];

                    } else {
                        result[i][j] = Double.NaN;
                    }
                }
            }
        
        return result;
    }
    
    /**
     * Parameters i and j are 0-based start and end. A span is allowed if i <= j and, in
     * directional mode, the first class starts the word and the last class ends it. Example:
     * wordLength 4, class 1 permits only i = 0.
     */
    private static boolean canAskMorphInClass(int i, int j, int wordLength, int classNumber, Constants constants)
    {
        if(i > j) {
            return false;
        } else if(constants.isDirectionall() == false) {
            return true;
        } else if(classNumber == 1 && i != 0 || classNumber==constants.numberOfClasses && j != wordLength-1) {
            return false;
        } else {
            if(constants.isUseStems()) { 
                // Stem options: classes up to the first stem option are prefixes, and classes past
                // the first two options combined are suffixes.
                if( classNumber <= constants.getStemOptions()[0] && j == wordLength-1 
                        || classNumber > constants.getStemOptions()[0] + constants.getStemOptions()[1] && i == 0) { // Prefix classes can't end the word, suffix classes can't start it

                    return false;
                } 
            }
        }
        
        return true;
    }
    
    public static double getWordLevelSimAnnRandSegProb(Constants constants)
    {
        if(totalNumIteration < 0) {
            calculateRunParams(constants);
        }
        
        double temperature = constants.getTemperature();
        double initTemperature = constants.getInitialTemperature();
        double alpha = constants.alpha; 

        // Recovers the number of cooling steps from T = T0 * alpha^round, so the schedule follows
        // the current temperature and not a counter.
        double round = Math.log(temperature / initTemperature) / Math.log(alpha);
        
        if(round >= totalNumIteration) 
            return 0.0;        
        
        double prob;
        
        switch(constants.getWordLevelSimAnnSchedule()) {
        case CONCAVE:
            // Concave: N/(round-N) runs from -1 at round 0 down toward negative infinity, and
            // (p+10)/9 maps that to 1 at the start, 8/9 at half way, and 0 at 0.9N, clamped below.
            prob = totalNumIteration / (round - totalNumIteration);
            prob = (prob+10) / 9;
            break;
        case CONVEX:
            // Convex: 1/(round+1), so 1, 1/2, 1/3 and so on, dropping to 0 from 95% of the run.
            prob = round < 0.95*totalNumIteration ? 1.0/(round+1) : 0.0;
            break;
        case LINEAR:
            prob = 1.0 - round / (0.95 * totalNumIteration);
            break;
        default:
            throw new RuntimeException("Unsupported word level simulated annealing schedule");
        }
        
        if(prob > 1) prob = 1;
        if(prob < 0) prob = 0;
        
        return prob;

    }
    
    private static void calculateRunParams(Constants constants)
    {
        System.out.println("*" + constants.getInitialTemperature() + "*");
        System.out.println("*" + constants.temperatureLimit + "*");
        System.out.println("*" + constants.alpha + "*");
        
        // Counts the multiplications by alpha needed to cool from the initial temperature to the
        // limit. Example: T0 100, limit 1, alpha 0.5 gives ceil(6.64) = 7.
        totalNumIteration = (int) Math.ceil( (log2(constants.temperatureLimit)-log2(constants.getInitialTemperature()))/log2(constants.alpha) );
        // The normalizer reduces to exp(3) - 1 ≈ 19.09, the convex schedule's value at the last
        // iteration, so that schedule reaches exactly 1 there.
        convexNormalizer = Math.exp( totalNumIteration / (totalNumIteration/3.0) ) - 1;
        System.out.println("*Total number of sa iterations will be " + totalNumIteration + "*");
        System.out.println("*Convex normalizer will be " + convexNormalizer + "*");
    }
}
