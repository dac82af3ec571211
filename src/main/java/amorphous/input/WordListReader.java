package amorphous.input;

import amorphous.Constants;
import amorphous.math.AmorphousMath;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Reads one word per line and collects the distinct characters and per-character counts.
 */
public class WordListReader {

    private String fileName;
    private String encoding;
    /**
     * A TreeMap keeps characters in sorted order. Both getCharSet and getCharSetIndex rely on
     * this, so code i and index position i name the same character.
     */
    private Map<Character, Byte> charset;
    private Map<Character, Integer> charCount;

    public WordListReader(String fileName, String encoding) {
        this.fileName = fileName;
        this.encoding = encoding;
        charset = new TreeMap<>();
        charCount = new HashMap<>();
    }

    /**
     * Reads the file given <code>fileName</code> given during object creation,
     * and returns the wordlist read from the file.<br>
     * Each word in the file should be on a new line.
     * 
     * @return a list (that is, an array of String(s)) representing the
     *         words in the file.
     */
    public String[] getWordList(Constants constants) {
        File inputFile = new File(this.fileName);
        ArrayList<String> wordList = new ArrayList<>();
        try {
            if (inputFile.exists()) {
                System.out.println("File " + inputFile.getAbsolutePath() + " exists.");
            } else {
                System.out.println("File " + inputFile.getAbsolutePath() + " does not exist.");
            }
            Scanner reader = new Scanner(inputFile, this.encoding);

            // The loop checks for any remaining token but reads a whole line. Blank lines between
            // words are therefore added as empty words, while blank lines after the last word are
            // never read.
            while (reader.hasNext()) {

                /**
                 * Just to make sure that the word is trimmed of both leading and
                 * trailing white space.
                 */
                String word = reader.nextLine();
                word = word.trim();
                // The word is stored in NFC form, the same form the character set and counts
                // below are built from.
                word = Normalizer.normalize(word, Normalizer.Form.NFC); //* Unicode normalization
                wordList.add(word);
                char[] wordChar = word.toCharArray();
                for (char c : wordChar) {
                    if (!charset.containsKey(new Character(c))) { //* if unique character
                        charset.put(new Character(c), new Byte((byte) -1)); //* put in the list
                    }
                    int prCount = charCount.getOrDefault(c, 0);
                    charCount.put(c, prCount + 1);
                }
                // '#' is counted once per word. getUnigramCosts gives it the last slot.
                charCount.put('#', charCount.getOrDefault('#', 0) + 1);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.println("File Not Found.");
            // null is returned for a missing file or an encoding name Scanner does not accept.
            return null;
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown encoding.");
            return null;
        }
        String[] wl = new String[wordList.size()];
        // The result is log2(number of distinct characters + 1); for example, 7 distinct
        // characters give 3 bits.
        constants.setNumBitsForOneSymbol(Math.log(charset.keySet().size() + 1) / Math.log(2));
        return wordList.toArray(wl);
    }

    /**
     * Returns character set found in the word list. For this, {@link WordListReader} enumerates 
     * each unique character found into a byte.
     * @return the character to byte map
     */
    public Map<Character, Byte> getCharSet() {
        byte i = 0;
        for (Character c : this.charset.keySet()) {
            charset.put(c, new Byte(i)); //* Enumerate each character from 0 to i         
            i++;
        }
        return this.charset;
    }
    
    /**
     * Returns character set index list found in the word list. 
     * @return character index list
     */
    public char[] getCharSetIndex() {
        char[]charSetIndex = new char[charset.size()];
        int i = 0;
        for (Character c : this.charset.keySet()) {
            charSetIndex[i++] = c;
        }
        return charSetIndex;
    }

    /**
     * Each cost is -log2(count / total). For example, the words "ab" and "a" give a=2, b=1, '#'=2
     * and a total of 5. The costs are then a ≈ 1.32, b ≈ 2.32 and '#' ≈ 1.32.
     */
    public double[] getUnigramCosts(){
        double[] counts = new double[charset.size() + 1];
        double sum = 0;
        for(Character character : charCount.keySet()){
            int index;
            if(character.equals('#'))
                index = charset.size();
            else
                index = charset.get(character) & 0xFF;
            
            counts[index] = charCount.get(character);
            sum += counts[index];
        }
        for(int i = 0; i < counts.length; i++) {
            counts[i] = counts[i] / sum;
            counts[i] = -AmorphousMath.log2(counts[i]);
        }
        return counts;
    }
}
