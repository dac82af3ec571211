package amorphous.input;

import amorphous.Constants;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.word.Word;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads input word lists and the morph file into Constants.
 */
public class InputReader {

    /**
     * A static method to create a WordListReader object and to read input words.
     * Furthermore to read additional input parameters.
     * 
     * @param inputfile
     *            the input filename
     * @param constants
     *            the constants
     */
    public static void readInputWords(String inputfile, Constants constants) {
        WordListReader wr = new WordListReader(inputfile, constants.encoding);
        String[] words = wr.getWordList(constants);
        updateWordStatistics(words, constants);
        // getCharSet() numbers the characters 0, 1, 2 … in sorted order and stores those codes in
        // the reader's map. It must run before getUnigramCosts(), which looks up those codes;
        // before numbering, every code is the placeholder -1.
        constants.customCharset = wr.getCharSet();
        constants.customCharsetIndex = wr.getCharSetIndex();
        if (constants.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM) {
            constants.setUnigramCosts(wr.getUnigramCosts());
        }
        wr = null;

        if (words == null) {
            System.err.println("Failed to read the input words");
            throw new RuntimeException("Failed to read the input words");
        }
        // Each word's id equals its index in wordList.
        constants.wordList = new Word[words.length];
        for (int i = 0; i < words.length; i++) {
            constants.wordList[i] = new Word(words[i], constants.npaths, constants);
            constants.wordList[i].setId(i);
        }
        words = null;
    }

    /**
     * A static method to create a WordListReader object and to read input words.
     * Furthermore it updated Morph file with new words.
     * 
     * @param inputfile
     *            the input filename, or null for no new words
     * @param constants
     *            the constants
     */
    public static void expandWords(String inputfile, Constants constants, SearchAlgorithm algorithm) throws Exception {
        WordListReader wr = new WordListReader(inputfile, constants.encoding);
        String[] words = inputfile == null ? new String[0] : wr.getWordList(constants);
        ArrayList<Character> tempCharSetArray = new ArrayList<>();

        // Existing characters keep their positions, and characters first seen in this file are
        // appended after them. Byte codes already stored in words and in the morph file therefore
        // stay valid. For example, an index of ['a','b'] plus a file with 'a' and 'c' becomes
        // ['a','b','c'].
        for (char c : constants.customCharsetIndex) {
            tempCharSetArray.add(c);
        }
        for (char c : wr.getCharSetIndex()) {
            if (!constants.customCharset.containsKey(c)) {
                tempCharSetArray.add(c);
            }
        }
        constants.customCharsetIndex = new char[tempCharSetArray.size()];
        for (int i = 0; i < tempCharSetArray.size(); i++) {
            constants.customCharsetIndex[i] = (char) tempCharSetArray.get(i);
        }
        constants.customCharsetFromIndex();
        // Bits per symbol come from the merged index, as in WordSegmenter.
        constants.setNumBitsForOneSymbol(Math.log(constants.customCharsetIndex.length + 1) / Math.log(2));

        wr = null;

        if (words == null) {
            System.err.println("Failed to read the input words");
            throw new RuntimeException("Failed to read the input words");
        }
        System.out.println("Update Morph file.");

        ArrayList<Word> newWordList = new ArrayList<>();
        // Known words are the loaded ones (and new ones already taken), not any morph.
        HashSet<ByteBuffer> knownWords = new HashSet<>();
        for (Word w : constants.wordList) {
            knownWords.add(ByteBuffer.wrap(w.getWord()));
        }

        for (int i = 0; i < words.length; i++) {
            Word newWord = new Word(words[i], constants.npaths, constants);
            if (knownWords.add(ByteBuffer.wrap(newWord.getWord()))) {
                // The id is the word's position in the extended list, where registering looks it
                // up.
                newWord.setId(constants.wordList.length + newWordList.size());
                byte[] wordBytes = newWord.getWord();
                int wordLength = wordBytes.length;
                // Every suffix of the new word goes into the trie. findWordMophs() later exits the
                // process if any substring of the word is missing from the morph list.
                for (int j = 0; j < wordLength; j++) {
                    constants.trie.addWord(Arrays.copyOfRange(wordBytes, j, wordLength));
                }
                newWordList.add(newWord);
            }
        }
        byte[][] loadedMorphs = constants.allMorphs;
        int success = constants.trie.writeMorphList(constants.morphFileName);
        if (success == -1) {
            System.out.println("Failed to update Morph file.");
            System.exit(success);
        }
        // The morph file is rewritten and reloaded before the new words are looked up, so
        // substrings added to the trie above are found.
        constants.setAllMorphs(getMorphBytes(constants));
        System.out.println("Current morph size: " + constants.allMorphsCount);
        // Morph ids shift with the reload: the loaded words take the new ids of their morphs and
        // of their substrings, and are then registered so the new words are segmented against them.
        for (Word w : constants.wordList) {
            ArrayList<Integer> segmentation = new ArrayList<>();
            for (int morph : w.getSegmentation()) {
                segmentation.add(Initializator.binarySearch(loadedMorphs[morph], constants));
            }
            w.setSegmentation(segmentation);
            ModelIO.findWordMophs(w, constants);
        }
        // A lexicon's per-class symbol counts are laid out for the charset it was made with.
        algorithm.setLexiconObject(new Lexicon(constants.numberOfClasses, algorithm.getLexicon().isNPaths(), constants));
        algorithm.registerAllWords(constants.wordList, false, null);
        if (constants.getCostFunctionID() == Constants.CostFunctionID.UNIGRAM) {
            // Counted as WordListReader.getUnigramCosts counts, over the loaded and new words: each
            // character code, and '#' once per word in the last slot.
            double[] counts = new double[constants.customCharsetIndex.length + 1];
            double sum = 0;
            ArrayList<Word> allWords = new ArrayList<>(Arrays.asList(constants.wordList));
            allWords.addAll(newWordList);
            for (Word w : allWords) {
                for (byte b : w.getWord()) {
                    counts[b & 0xFF]++;
                }
                counts[counts.length - 1]++;
                sum += w.length() + 1;
            }
            for (int i = 0; i < counts.length; i++) {
                counts[i] = -AmorphousMath.log2(counts[i] / sum);
            }
            constants.setUnigramCosts(counts);
        }
        // Old words come first, so each keeps the array position it had before. New words follow
        // in input order, and join before they are segmented, as registering reads them by id.
        int loadedCount = constants.wordList.length;
        newWordList.addAll(0, Arrays.asList(constants.wordList));

        Word[] temp = new Word[newWordList.size()];
        newWordList.toArray(temp);
        constants.wordList = temp;
        for (Word newWord : newWordList.subList(loadedCount, newWordList.size())) {
            ModelIO.findWordMophs(newWord, constants);
            algorithm.resegmentWord(newWord, false, true);
        }

        words = null;
    }

    private static void updateWordStatistics(String[] words, Constants constants) {
    }

    public static void getMorphBytesFromFile(Constants constants) {
        constants.setAllMorphs(getMorphBytes(constants));
    }

    /**
     * The morph file is a run of morphs, each ending with a byte of value -1. For example, bytes
     * {0,1,-1,2,-1} give morphs {0,1} and {2}. Bytes after the last -1 are not turned into a
     * morph, and an empty file gives zero morphs. As a side effect, this sets allMorphsCount.
     */
    private static byte[][] getMorphBytes(Constants constants) {
        ArrayList<byte[]> morphBytesList = new ArrayList<>();
        byte[] fileContent = getMorphFileContent(constants);
        int morphIdx = 0;
        byte minusOne = -1;
        int start = 0;
        int byteIdx = 0;
        for (byteIdx = 0; byteIdx < fileContent.length; byteIdx++) {
            if (fileContent[byteIdx] == minusOne) {
                morphBytesList.add(Arrays.copyOfRange(fileContent, start, byteIdx));
                start = byteIdx + 1;
                morphIdx++;
            }
        }
        byte[][] morphBytes = new byte[morphBytesList.size()][];
        morphBytesList.toArray(morphBytes);
        constants.allMorphsCount = morphBytesList.size();
        return morphBytes;
    }

    private static byte[] getMorphFileContent(Constants constants) {
        File file = new File(constants.morphFileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(InputReader.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Failed to read the morph file", ex);
        }
        byte[] fileContent = new byte[(int) file.length()];
        try {
            fis.read(fileContent);
        } catch (IOException ex) {
            Logger.getLogger(InputReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        closeGracefully(fis);
        return fileContent;
    }

    /**
     * Errors on close are logged and not rethrown.
     */
    private static void closeGracefully(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ex) {
            Logger.getLogger(InputReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
