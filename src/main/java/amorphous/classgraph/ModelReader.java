/*
 * Streams the input file line by line, turns each non-blank line into one word's morph list and
 * class list, and hands them to a ModelInfo that must be sized for the highest class number.
 * Failure to open or decode the file ends the program.
 */
package amorphous.classgraph;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ModelReader {

    private String fileName;
    private String encoding;

    public ModelReader(String fileName, String encoding) {
        this.fileName = fileName;
        this.encoding = encoding;
    }

    public void readModel(ModelInfo mod) {
        File inputFile;
        Scanner reader;
        String line;
        List<String> segmentation = new ArrayList<>();
        List<Integer> classification = new ArrayList<>();

        inputFile = new File(fileName);
        try {
            reader = new Scanner(inputFile, encoding);
            while (reader.hasNext()) {
                line = reader.nextLine();
                // The word's cost, after a TAB, is dropped.
                line = line.replaceAll("\t.*", "");
                // hasNext skips blank lines only to find the next token; nextLine still returns them.
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Tokens alternate morph and class, separated by single spaces, so "talo 1 ssa 3"
                // gives morphs [talo, ssa] and classes [1, 3]; a line with an odd token count
                // fails on parts[i + 1].
                String[] parts = line.split(" ");
                for (int i = 0; i < parts.length; i = i + 2) {
                    segmentation.add(parts[i].trim());
                    classification.add(Integer.valueOf(parts[i + 1].trim()));
                }
                // Both lists are reused for every line and cleared only after the model has
                // consumed them.
                mod.addSegmentationAndClassification(segmentation, classification);
                segmentation.clear();
                classification.clear();
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.println("File Not Found.");
            System.exit(-1);
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown encoding.");
            System.exit(-1);
        }
    }
}
