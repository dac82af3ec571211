/*
 * Runs a single experiment on a finished segmentation: it loads the final segmentations and the
 * word list, rebuilds a directional, stem-aware model with prequential cost, and records its cost.
 * It then takes every word that uses one chosen morph in one chosen class, removes those words
 * from the model, and resegments each one with simulated annealing before adding it back. At the
 * end it prints the new segmentations, whether the morph came back in that class, and the change
 * in cost.
 */
package experiments;

import amorphous.Constants;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.PrequentialCost;
import amorphous.input.ModelIO;
import amorphous.input.WordListReader;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MorphoFinalResegmentor
{

    static String pathPrefix = "/home/group/langtech/Morphology/logs/2014-11-26/prequential-lex+stems/" +
                                "Russian/directional/01/";
    static String charIndexFileName = pathPrefix + "side-files/charset";
    static String morphFileName = pathPrefix + "side-files/morphs";
    static String segFileName = pathPrefix +
                                "anna-karenina_SimAnn_prob_20_classes_15_temp_100.0_alpha_0.995_limit_1.0E-4_v_5_DIRECTIONAL_segmentation_FINAL";
    static String fileName = pathPrefix + "anna-karenina";
    static int numberOfClasses = 15;

    /**
     * The morph whose uses are removed, given as escapes, and the class it is removed from.
     */
    static String morphToTest = "\u0438\u043b";
    static int classToTest = 7;

    public static void main( String[] args ) throws IOException, FileNotFoundException,
                                             ClassNotFoundException, Exception
    {
        System.out.println( "======================================================================================" );

        /* Read data */
        Constants constants = new Constants();

        System.out.println( "Reading segmentations." );
        // Segmentations, morphs and the charset are read first; the raw word list is read next and
        // supplies the unigram costs.
        ModelIO.readWordsFromSegFile( charIndexFileName, morphFileName, segFileName, constants );
        WordListReader reader = new WordListReader( fileName, constants.encoding );
        System.out.println( "Finished reading segmentations." );

        System.out.print( "#Bits/symbol: " );
        reader.getWordList( constants );
        reader.getCharSet();
        constants.setCostFunctionID( Constants.CostFunctionID.PREQUENTIAL );
        constants.setUnigramCosts( reader.getUnigramCosts() );

        /* Initialise the search */
        constants.numberOfClasses = numberOfClasses;

        constants.setDirectionality( Constants.Directionality.DIRECTIONAL );

        constants.setUseStems( true );
        constants.setStemOptions( 2, 6, 7 );
        System.out.println( "Using stem options: 2, 6, 7" );

        Lexicon lexicon = new Lexicon( numberOfClasses, false, constants );
        Transitions transitions = new Transitions( numberOfClasses );
        PrequentialCost costFunction = new PrequentialCost( lexicon, transitions, constants );
        SearchAlgorithm algorithm = new SimulatedAnnealing( lexicon, transitions, costFunction,
                                                            true, constants );

        System.out.print( "Registering all words and constructing the model..............." );
        // The words must be registered before getCost is called, because the cost is computed from
        // the model that registration fills; this value is the baseline for the final difference.
        algorithm.registerAllWords( constants.wordList, false, null );
        System.out.println( "Done" );

        System.out.println( "Computing cost for sanity check...." );
        double costBefore = costFunction.getCost();
        System.out.println( "Cost: " + costBefore );

        System.out.println( "======================================================================================" );
        System.out.println( "EXPERIMENT:" );

        experimentDeregisterAll( lexicon, transitions, algorithm, morphToTest, classToTest,
                                 constants );

        System.out.println( "Cost after bulk segmentation" );

        double costAfter = costFunction.getCost();
        System.out.println( costAfter );

        // Printed as before minus after, so a positive value means the resegmentation lowered the
        // cost.
        System.out.printf( "Cost difference: %f\n", costBefore - costAfter );

    }

    private static void experimentDeregisterAll( Lexicon lexicon, Transitions transitions,
                                                 SearchAlgorithm algorithm, String morph,
                                                 int stateID, Constants constants ) throws Exception
    {
        System.out.printf( "Deregistering all words with segmentation \"%s\" from class %d\n", morph,
                           stateID );

        byte[] morphByte = ModelIO.convertToMorph( morph, constants );
        // The ID found from the morph's byte form is the key used by getMorph below.
        int morphId = Initializator.binarySearch( morphByte, constants );

        System.out.printf( "Morph ID is %d\n", morphId );

        Morphable m = lexicon.getState( stateID ).getMorph( morphId );

        // If the class has no entry for this morph, there is nothing to deregister, and the
        // experiment stops here.
        if( null == m ) {
            System.err.println( "Morph not found." );
            return;
        }

        System.out.printf( "There are %d words of this kind:\n", m.getWordIndex().size() );

        // The words are gathered before deregistration, so the set of affected words is fixed
        // before the model changes.
        Word[] badWords = new Word[m.getWordIndex().size()];

        int i = 0;
        for( Integer wordIndex : m.getWordIndex() ) {
            System.out.printf( "\tWord %d: %s\n", wordIndex,
                               constants.wordList[wordIndex].toString( constants ) );

            badWords[i++] = constants.wordList[wordIndex];
        }

        int sizeBefore = lexicon.getState( stateID ).getMorphList().size();

        // All affected words are removed at once; the morph counts before and after show whether
        // the class shrank, and the assert that the morph is gone runs only when assertions are
        // enabled.
        algorithm.deregisterAllWords( badWords, false );

        int sizeAfter = lexicon.getState( stateID ).getMorphList().size();

        Morphable m2 = lexicon.getState( stateID ).getMorph( morphId );
        assert null == m2;

        System.out.printf( "Sanity check: Number of morphs in class %d Before: %d, After: %d\n",
                           stateID, sizeBefore, sizeAfter );

        // The cast holds for main, which builds the algorithm as SimulatedAnnealing; any other
        // SearchAlgorithm would throw ClassCastException here.
        SimulatedAnnealing simAnnAlgorithm = (SimulatedAnnealing) algorithm;

        System.out.println( "Resegmenting words (in parallel):" );
        Word[] badWordArray = new Word[1];
        // Each word is resegmented and then registered through the reused one-element array before
        // the next word is handled, so later words are resegmented against a model that already
        // holds the earlier ones.
        for( Word badWord : badWords ) {
            simAnnAlgorithm.simAnn2( badWord, true, false );
            badWordArray[0] = badWord;
            algorithm.registerAllWords( badWordArray, false, null );
        }

        System.out.println( "\n\nNew segmentations:" );

        for( Word badWord : badWords ) {
            System.out.println( "\t" + badWord.toString( constants ) );
        }

        // A second lookup shows whether any resegmented word chose this morph in this class again;
        // the printed count is the size of its word index.
        m2 = lexicon.getState( stateID ).getMorph( morphId );
        if( m2 == null ) {
            System.out.println( "*Morph not added.*" );
        } else {
            System.out.println( "*Morph added again: " + m2.getWordIndex().size() + "*" );
        }
    }

}
