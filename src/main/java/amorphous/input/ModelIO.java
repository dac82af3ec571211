package amorphous.input;

import amorphous.Constants;
import amorphous.algorithm.Initializator;
import amorphous.algorithm.SearchAlgorithm;
import amorphous.algorithm.SimulatedAnnealing;
import amorphous.cost.SimpleCost;
import amorphous.model.Lexicon;
import amorphous.model.Morph;
import amorphous.model.Morphable;
import amorphous.model.Transitions;
import amorphous.word.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Scanner;

public class ModelIO {

    private static String morphFile = "/home/jdoe/Desktop/tmp/1.morphs",
            charFile = "/home/jdoe/Desktop/tmp/1.charset", lexFile = "/home/jdoe/Desktop/tmp/1.classes",
            transFile = "/home/jdoe/Desktop/tmp/1.trans", wordsFile = "/home/jdoe/Desktop/tmp/1.words";

    /**
     * Writes the lexicon to a text file.
     * 
     * @param lexicon
     *            the lexicon to be written
     * @param fileName
     *            name of the file
     * @throws FileNotFoundException
     */
    public static void writeLexicon(Lexicon lexicon, String fileName) throws FileNotFoundException {
        FileOutputStream fileStream = new FileOutputStream(new File(fileName));
        PrintStream stream = new PrintStream(fileStream);
        for (int i = 0; i < lexicon.size(); i++) {
            // Writes the format that readLexicon parses: a "Class i" line, then one
            // "id<TAB>frequency" line per morph.
            stream.println("Class " + i);

            List<Morphable> morphs = lexicon.getMorphList(i);
            for (Morphable morphable : morphs) {
                stream.print(morphable.getId() + "\t");
                stream.println(morphable.getFrequency());
            }
        }
        stream.close();
    }

    /**
     * Writes the transition matrix to a text file.
     * 
     * @param transitions
     *            the transition matrix to be written
     * @param numClasses
     *            size of the matrix
     * @param fileName
     *            name of the file
     * @throws FileNotFoundException
     */
    public static void writeTransitions(Transitions transitions, int numClasses, String fileName)
            throws FileNotFoundException, IOException {

        FileOutputStream fileStream = new FileOutputStream(new File(fileName));
        PrintStream stream = new PrintStream(fileStream);
        // Writes one row per line, with values separated by spaces. Reading the file back with
        // readTransitions gives the same matrix only when getDimensions() equals numberOfClasses +
        // 2.
        for (int i = 0; i < transitions.getDimensions(); i++) {
            for (int j = 0; j < transitions.getDimensions(); j++) {
                stream.print(transitions.getTransitionFrequency(i, j) + " ");
            }
            stream.println();
        }
        fileStream.close();
    }

    /**
     * Write the Charset hash map to a file.
     * 
     * @param fileName
     * @param constInts
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static void writeCharIndex(String fileName, Constants constInts)
            throws FileNotFoundException, IOException, ClassNotFoundException {
        constInts.writeCharsetIndex(fileName);
    }

    /**
     * Given a text file and the number of classes, returns a Lexicon object
     * read from the file.
     * 
     * @param fileName
     *            file to be read
     * @param numberOfClasses
     *            number of classes
     * @param useNPaths
     *            usingNpaths or not
     * @param constants
     *            the constants
     * @return The Lexicon object read from the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    @Deprecated
    public static Lexicon readLexicon(String fileName, int numberOfClasses, boolean useNPaths, Constants constants)
            throws FileNotFoundException, IOException {
        Lexicon lexicon = new Lexicon(numberOfClasses, useNPaths, constants);

        FileInputStream stream = new FileInputStream(new File(fileName));
        try {
            Scanner scanner = new Scanner(stream);
            String read = scanner.next();
            // The file must start with "Class" here, where case is ignored. Later headers are matched
            // with exact case only.
            if (!read.equalsIgnoreCase("Class")) { // assertion
                throw new InputMismatchException();
            }

            // Format: "Class", a class id, then pairs of morph id and frequency until the next "Class"
            // or the end of input. A header with no pairs adds nothing for that class.
            while (scanner.hasNext()) {
                int classID = Integer.parseInt(scanner.next());
                if (!scanner.hasNext()) {
                    break;
                }
                read = scanner.next();
                while (true) {
                    if (read.equals("Class")) {
                        break;
                    }
                    int id = Integer.parseInt(read);
                    double count = Double.parseDouble(scanner.next());

                    Morphable morph = new Morph(id, constants);
                    morph.addFrequency(count);
                    lexicon.addMorph(morph, classID);
                    if (!scanner.hasNext()) {
                        break;
                    }
                    read = scanner.next();
                }
            }
        } finally {
            stream.close();
        }
        return lexicon;
    }

    /**
     * Returns Transitions object read from file fileName. It is necessary to
     * know dimension of the matrix.
     * 
     * @param fileName
     *            name of the file
     * @param numberOfClasses
     *            the size of the matrix
     * @return Transitions object
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Transitions readTransitions(String fileName, int numberOfClasses)
            throws FileNotFoundException, IOException {
        FileInputStream stream = new FileInputStream(new File(fileName));
        Scanner scanner = new Scanner(stream);
        Transitions transitions = new Transitions(numberOfClasses);
        double[][] t = new double[numberOfClasses + 2][];
        for (int i = 0; i < t.length; i++) {
            t[i] = new double[numberOfClasses + 2];
            for (int j = 0; j < t[i].length; j++) {
                double val = Double.parseDouble(scanner.next());
                t[i][j] = val;
                transitions.setTransition(i, j, val);
            }
        }
        stream.close();
        return transitions;
    }

    /**
     * Set the Charset hash map from a file.
     * 
     * @param fileName
     * @param constIns
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static void readCharIndex(String fileName, Constants constIns)
            throws FileNotFoundException, IOException, ClassNotFoundException {
        constIns.readCharsetIndex(fileName);
    }

    /**
     * Writes to the fixed file paths declared at the top of the class, which main reads back.
     */
    @Deprecated
    public static void writeModel(Lexicon lexicon, Transitions transitions, SearchAlgorithm alg, Constants constInstance) {
        try {
            writeCharIndex(charFile, constInstance);
            writeLexicon(lexicon, lexFile);
            writeTransitions(transitions, constInstance.numberOfClasses, transFile);
            writeMorphList(morphFile, constInstance);
            writeWords(wordsFile, constInstance);
        } catch (Exception e) {
            throw new RuntimeException("Failed to write the model", e);
        }
    }

    public static void writeMorphList(String fileName, Constants constIns) {
        if (constIns.trie.writeMorphList(fileName) == -1) {
            throw new RuntimeException("Failed to write the morph list to " + fileName);
        }
        System.out.println("#Substrings: " + constIns.allMorphsCount);
    }

    public static void readMorphList(String fileName, Constants constIns) {
        // The file name is stored first because getMorphBytesFromFile reads it from
        // constants.morphFileName.
        constIns.morphFileName = fileName;
        InputReader.getMorphBytesFromFile(constIns);
    }

    /**
     * Write all the words to a file.
     * 
     * @param fileName
     * @param constIns
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeWords(String fileName, Constants constIns) throws FileNotFoundException, IOException {
        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(fileName)));
        // The whole array is written as one object, which readWords reads back as one Word[].
        stream.writeObject(constIns.wordList);
        stream.close();
    }

    /**
     * Write a subset of words, starting from the starting index to the ending
     * index to a given object output stream.
     * 
     * @param stream
     * @param constIns
     * @param startIndex
     * @param endIndex
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeWordsSubArray(ObjectOutputStream stream, Constants constIns, int startIndex, int endIndex)
            throws FileNotFoundException, IOException {
        // endIndex is exclusive. If it is past the end of wordList, Arrays.copyOfRange pads with
        // nulls; if startIndex is greater than endIndex, it throws IllegalArgumentException.
        stream.writeObject(Arrays.copyOfRange(constIns.wordList, startIndex, endIndex));
    }

    /**
     * Reads the serialized word array from the given file.
     * 
     * @param fileName
     *            file to be read
     * @return Word[]
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Word[] readWords(String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(fileName)));
        try {
            return (Word[]) stream.readObject();
        } catch (IOException ex) {
            System.err.println("Error " + ex.getMessage() + " occured while reading from \"" + fileName + "\"");
            throw ex;
        } finally {
            stream.close();
        }
    }

    /**
     * Reads a 4-class model from the fixed paths, so the transitions file must hold a 6 × 6
     * matrix.
     */
    public static void main(String[] args) throws Exception {
        int numberOfClasses = 4;
        boolean useNPaths = false;
        Constants constants = new Constants();
        constants.numberOfClasses = numberOfClasses;
        constants.setDP_Direction(Constants.DPDirection.BOTH);
        constants.setDirectionality(Constants.Directionality.DIRECTIONAL);
        ModelIO.readCharIndex(charFile, constants);
        constants.setNumBitsForOneSymbol(Math.log(constants.customCharsetIndex.length + 1) / Math.log(2));
        ModelIO.readMorphList(morphFile, constants);
        Lexicon lexicon = ModelIO.readLexicon(lexFile, numberOfClasses, useNPaths, constants);
        Transitions transitions = ModelIO.readTransitions(transFile, numberOfClasses);
        System.out.println("Reading finished");
        System.out.println(lexicon);
        System.out.println(transitions);

        SimulatedAnnealing greedy = new SimulatedAnnealing(lexicon, transitions,
                new SimpleCost(lexicon, transitions, constants), true, constants);

        constants.wordList = ModelIO.readWords(wordsFile);
        System.out.println(constants.wordList);
        for (Word word : constants.wordList) {
            System.out.println(word.toString(constants));
        }
        System.out.println(constants.wordList[0].toString(constants));

        greedy.search(0, constants.wordList.length - 1);

        System.out.println("After");
        for (Word word : constants.wordList) {
            System.out.println(word.toString(constants));
        }

    }

    /**
     * Writes one word per line into a file. Format: word #newline followed by
     * segmentation in the text format.
     * 
     * @param wordList
     *            The wordList
     * @param fileName
     *            Name of the file
     * @throws FileNotFoundException
     */
    public static void writeWordSegs(Word[] wordList, String fileName) throws FileNotFoundException {
        PrintStream fos = new PrintStream(new File(fileName));

        // For each word: the word itself, then a tab-indented "Seg:" line and a "Clas:" line, each
        // followed by tab-separated values.
        for (Word w : wordList) {
            fos.println(w);
            fos.print("\tSeg:");
            for (Integer s : w.getSegmentation()) {
                fos.print("\t" + s);
            }
            fos.print("\n\tClas:");
            for (Integer s : w.getClassification()) {
                fos.print("\t" + s);
            }
            fos.println();
        }
        fos.close();
    }

    /**
     * Each character is coded as its position in customCharsetIndex. For example, with an index of
     * ['a','b','c'], "cab" becomes {2,0,1}. A character missing from the index throws.
     */
    public static byte[] convertToMorph(String seg, Constants constants) {
        byte[] result = new byte[seg.length()];
        for (int i = 0; i < seg.length(); i++) {
            char c = seg.charAt(i);
            boolean found = false;
            for (int j = 0; j < constants.customCharsetIndex.length; j++) {
                if (constants.customCharsetIndex[j] == c) {
                    result[i] = (byte) j;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new RuntimeException("Character \"" + c + "\" not found");
            }
        }
        return result;
    }

    public static void readWordsFromSegFile(String charIndexFileName, String morphFileName, String segFileName,
            Constants constants) throws IOException, FileNotFoundException, ClassNotFoundException {

        readCharIndex(charIndexFileName, constants);
        readMorphList(morphFileName, constants);
        constants.customCharsetFromIndex();

        List<Word> words = new ArrayList<Word>();

        Scanner scanner = new Scanner(new File(segFileName), "utf-8");
        int linesRead = 0;
        try {
            while (scanner.hasNextLine()) {
                // A line holds morphs and class numbers, alternating and separated by spaces, and
                // everything from a tab onward is dropped. For example, "ab 0 c 1" gives the word
                // "abc", segmentation [index of ab, index of c] and classification [0, 1].
                String line = scanner.nextLine();
                /** Remove comment parts */
                line = line.replaceAll("\t.*", "");
                String[] segs = line.split(" +");
                int lenSeg = segs.length / 2;
                List<Integer> classification = new ArrayList<Integer>();
                List<Integer> segmentation = new ArrayList<Integer>();
                String wholeWord = "";
                for (int i = 0; i < segs.length; i++) {
                    String seg = segs[i];
                    if (i % 2 == 0) {
                        byte[] morph = convertToMorph(seg, constants);
                        int res = Initializator.binarySearch(morph, constants);
                        // A morph that is not found is reported, but its negative search result is
                        // still added to the segmentation.
                        if (res < 0) {
                            System.out.println(seg + ": " + seg.length() + " Not found.");
                        }
                        wholeWord += seg;
                        segmentation.add(res);
                    } else {
                        classification.add(Integer.parseInt(seg));
                    }
                }
                // The id is the line number within the segmentation file. A run that searches n paths
                // reads npaths slots of each word; readers that leave npaths at 0 get one.
                Word w = new Word(wholeWord, Math.max(1, constants.npaths), constants);
                w.setId(linesRead);
                w.setClassification(classification);
                w.setSegmentation(segmentation);
                ModelIO.findWordMophs(w, constants);
                words.add(w);
                linesRead++;
            }
        } finally {
            scanner.close();
        }
        constants.wordList = new Word[linesRead];
        constants.wordList = words.toArray(constants.wordList);
        System.out.println(linesRead + " lines read!");
    }

    /**
     * Records the morph index of every substring, ordered by start position and then by end
     * position. A word of length n has n(n+1)/2 substrings; for example, "abc" gives a, ab, abc,
     * b, bc, c, which is 6 entries. If any substring is absent from the morph list, the process
     * exits with -1.
     */
    public static void findWordMophs(Word w, Constants constants) {
        byte[] word = w.getWord();
        int wordLength = w.length();
        int position = -1;
        int[] morphList = new int[wordLength * (wordLength + 1) / 2];
        int counter = 0;
        byte[] subword = null;
        for (int i = 0; i < wordLength; i++) {
            for (int j = i + 1; j < wordLength + 1; j++) {
                subword = new byte[j - i];
                System.arraycopy(word, i, subword, 0, subword.length);
                position = Initializator.binarySearch(subword, constants);
                if (position < 0) {
                    System.err.println("ERROR, morph was not found.");
                    System.exit(-1);
                } else {
                    morphList[counter] = position;
                    counter++;
                }
            }
        }
        w.setMorphList(morphList);
    }
}
