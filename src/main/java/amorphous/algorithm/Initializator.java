/*
 * Builds the morph inventory and the starting state of the model. findAllMorphs inserts every
 * suffix of every word into a trie, writes the trie's morph list to a file, and InputReader reads
 * it back into constants. initializeModel then maps each word's substrings to their positions in
 * that list and gives the word a random segmentation and classification, which are added to the
 * lexicon and transitions. init runs these in that order, because the substring lookup needs the
 * loaded morph list.
 */
package amorphous.algorithm;

import amorphous.Constants;
import amorphous.MyRandom;
import amorphous.input.InputReader;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Transitions;
import amorphous.trie.Node;
import amorphous.trie.Trie;
import amorphous.word.Word;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class Initializator {

    /**
     * The random generator comes from the constants, so every random segmentation shares one
     * source.
     */
    private final MyRandom RND;
    private Constants constants;
    private Lexicon lexicon;
    private Transitions transitions;

    public Initializator(Lexicon lexicon, Transitions transitions, Constants constants) {
        this.lexicon = lexicon;
        this.transitions = transitions;
        this.constants = constants;
        this.RND = constants.random();
    }

    /**
     * Initialize the java code, i.e, all morphs, model, initial segmentation,
     * etc.
     */
    public void init() {
        this.initializeMorphs();
        this.initializeModel();
    }

    public void initializeMorphs() {
        System.out.println("Computing all possible morphs. ");
        // Must run before the file is read, because it writes the morph file and sets
        // allMorphsCount, which binarySearch uses as its upper bound.
        findAllMorphs();
        System.out.println("Reading the morphs from file.");
        InputReader.getMorphBytesFromFile(constants);
        System.out.println("Number of states: " + constants.numberOfClasses);
    }

    private void initializeModel() {
        System.out.println("Creating initial segmentation.");
        for (Word w : constants.wordList) {
            byte[] word = w.getWord();
            int wordLength = w.length();
            int position = -1;
            // One entry per substring: a word of length 3 gets 6, in the order [0,1), [0,2),
            // [0,3), [1,2), [1,3), [2,3), which is the order the Viterbi searches index by.
            int[] morphList = new int[wordLength * (wordLength + 1) / 2];
            int counter = 0;
            byte[] subword = null;
            for (int i = 0; i < wordLength; i++) {
                for (int j = i + 1; j < wordLength + 1; j++) {
                    subword = new byte[j - i];
                    System.arraycopy(word, i, subword, 0, subword.length);
                    // Every substring is a prefix of an inserted suffix, so it is expected in the
                    // morph list; if it is not found, the process exits.
                    position = binarySearch(subword, constants);
                    if (position < 0) { //this should never happen
                        System.err.println("ERROR, morph was not found.");
                        System.exit(-1);
                    } else {
                        morphList[counter] = position;
                        counter++;
                    }
                }
            }
            w.setMorphList(morphList);
            createRandomSegmentation(wordLength, w, word, this.RND, constants,
                    this.lexicon, this.transitions);
        }
    }

    private void findAllMorphs() {
        Trie trie = new Trie();
        int wordLength;
        byte[] wordBytes;
        for (Word word : constants.wordList) {
            wordBytes = word.getWord();
            wordLength = word.length();
            for (int i = 0; i < wordLength; i++) {
                // Inserting every suffix puts every substring of the word on some trie path.
                trie.addWord(Arrays.copyOfRange(wordBytes, i, wordLength));
            }
        }
        int success = trie.writeMorphList(constants.morphFileName);
        // If the morph file cannot be written, the process exits with status -1.
        if (success == -1) {
            System.out.println("Failed to create Morph file.");
            System.exit(success);
        }
        // The morph count is read from Node's node counter, not from the trie object.
        constants.allMorphsCount = Node.getNumberOfNodes();
        System.out.println("Number of morphs: " + constants.allMorphsCount);
        constants.trie = trie;
    }

    /**
     * Creates a random segmentation for a word
     *
     * @param wordLength length of word
     * @param w the word
     * @param word string of bytes
     * @param RND random number generator
     * @param constants all constants
     * @param lexicon lexicon object
     * @param transitions transitions object
     */
    public static void createRandomSegmentation(int wordLength, Word w, byte[] word, MyRandom RND,
            Constants constants, Lexicon lexicon, Transitions transitions) {
        ArrayList<Integer> segmentation = new ArrayList<>();
        int fromPosition = 0;
        int lengthOfMorph = 0;
        for (int toPosition = 1; toPosition < wordLength + 1; toPosition++) {
            lengthOfMorph++;
            // Once segmentation holds numberOfClasses - 1 morphs, only the end of the word can
            // close a morph, so the last morph takes the rest of the word.
            if (segmentation.size() == constants.numberOfClasses - 1) {
                System.err.println("We were about to having a problem with random segmentation.");
            }
            // A cut is made at random when nextInt(segmentationProb) returns 0, at the word end,
            // or at maxLengthOfMorph, unless the limit above blocks it. Example with length 7, max
            // 2, 3 classes and no random cuts: [0,2), [2,4), then [4,7).
            if ((RND.nextInt(constants.segmentationProb) == 0 || toPosition == w.length()
                    || lengthOfMorph >= constants.maxLengthOfMorph) && (toPosition == w.length() || segmentation.size() != constants.numberOfClasses - 1)) {
                byte[] subword = Arrays.copyOfRange(word, fromPosition, toPosition);
                int position = binarySearch(subword, constants);
                segmentation.add(position);
                fromPosition = toPosition;
                lengthOfMorph = 0;
            }
        }
        // Draws one class per morph, honouring directionality and the stem options.
        ArrayList<Integer> classification = AmorphousMath.sampleOneBased(RND, segmentation.size(),
                constants.numberOfClasses, constants.getDirectionality(),
                constants.isUseStems(), constants.getStemOptions());
        w.setSegmentation(segmentation);
        w.setClassification(classification);
        // Segmentation weights are computed at the initial temperature only with compensation on,
        // and the same weights go to the lexicon.
        if (constants.isCompensateOption()) {
            w.calculateSegmentationWeights(constants.numberOfClasses, constants.getInitialTemperature(),
                    0, constants);
        }
        w.setCost(0);
        // Registers with count +1, the same as the search algorithms do after each
        // re-segmentation.
        lexicon.addSegmentation(segmentation, classification, 1, w.getId(), 
                0, constants.isCompensateOption(), w.getSegmentationWeights(constants), constants);
        transitions.updateSegmentation(classification, 1);
    }

    /**
     *
     * Binary search
     *
     * @param b a byte[]
     * @return an integer index or -1 if morph is not found.
     */
    public static int binarySearch(byte[] b, Constants constants) {
        int middle = 0;
        ByteBuffer b1 = ByteBuffer.wrap(b);
        int lower = 0;
        // allMorphs must be in ascending ByteBuffer order: bytes are compared as signed values,
        // and a prefix sorts before a longer morph.
        int upper = constants.allMorphsCount - 1;
        while (lower <= upper) {
            middle = (lower + upper) / 2;
            ByteBuffer b2 = ByteBuffer.wrap(constants.allMorphs[middle]);
            int comparison = b2.compareTo(b1);
            if (comparison == 0) {
                return middle;
            } else if (comparison < 0) {
                lower = middle + 1;
            } else {
                upper = middle - 1;
            }
        }
        // Also returned when allMorphsCount is 0, because the loop never runs.
        return -1;
    }
}
