/*
 * Writes a run's text outputs. A tab-separated cost log gets its header from initializeLogFile and
 * one row per updateLogFile call. Each round can also dump the lexicon and segmentations, all
 * npaths segmentations, and a "_segmentations" file that emptySegProbFile truncates and later
 * calls append to. Morph text is rebuilt by mapping each byte of a constants.allMorphs entry
 * through constants.customCharsetIndex. The class holds no state of its own, and all settings come
 * from Constants. The two segprob helpers throw their IO errors; the other methods log them under
 * the Amorphous logger and carry on.
 */
package amorphous.output;

import amorphous.Amorphous;
import amorphous.Constants;
import amorphous.math.AmorphousMath;
import amorphous.model.Lexicon;
import amorphous.model.Morphable;
import amorphous.word.Word;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static and take their paths and settings from the Constants argument.
 */
public class LogWriter {

	/**
	 * Makes the mdl-cost file and writes descriptive information about
	 * the process and column names
	 */
	public static void initializeLogFile(Constants constants) {

		String algorithm = constants.algorithmName;

		BufferedWriter logWriter;
		try {
			// FileWriter without the append flag truncates the file, so this must run before any
			// updateLogFile call, which appends.
			logWriter = new BufferedWriter(new FileWriter(constants.mdlCostFileName));

			logWriter.write(constants.outputFileName);
			logWriter.newLine();
			logWriter.write("Random seed (master): " + constants.random().getSeed());
			logWriter.newLine();

			// Only the codes "g", "n" and "s" write an algorithm section; any other value goes
			// straight to the class count.
			if(algorithm.equals("g")) {
				logWriter.write("Greedy algorithm");
				logWriter.newLine();
				logWriter.write(Integer.toString(constants.segmentationProb));
				logWriter.newLine();
			} else if(algorithm.equals("n")) {
				logWriter.write("Npaths algorithm");
				logWriter.newLine();
				logWriter.write("Number of paths: " + Integer.toString(constants.npaths));
				logWriter.newLine();
				logWriter.write(Integer.toString(constants.segmentationProb));
				logWriter.newLine();

			} else if(algorithm.equals("s")) {
				logWriter.write("Simulated annealing");
				logWriter.newLine();
				logWriter.write("Initial temperature: " + Double.toString(constants.getTemperature()));
				// Temperature, alpha and the optional compensate text share one line, and the
				// newline after the compensate block ends it.
				logWriter.write(" alpha: " + Double.toString(constants.alpha));

                if (constants.isCompensateOption()) {
                    logWriter.write("Using compensate option: "
                            + constants.getCompensateSchedule().toString());
                }


				logWriter.newLine();
			}

			logWriter.write("Number of classes: " + Integer.toString(constants.numberOfClasses));
			logWriter.newLine();
			logWriter.newLine();

			// The header's columns follow the order updateLogFile writes: round, cost or three
			// cost columns, avg map time, total time, then temperature for "s". They line up only
			// when callers pass twoCosts equal to isCompensateOption() and temperature true
			// exactly for "s".
			String header = "Round\t";
			if(constants.isCompensateOption()) {
				header += "Real cost\tPartial cost\tComp. Factor\t";
			} else {
				header += "MDL-cost\t";
			}
			header += "Avg. MapTime\t";
			header += "Total Time\t";

			if(algorithm.equals("s")) {
				header += "Temperature\t";
			}

			logWriter.write(header);
			logWriter.newLine();

			logWriter.close();
		} catch (IOException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Appends one row to the mdl-cost file
	 * @param round Current iteration round
	 * @param realCost calculated MDL-cost value for current lexicon and data model
	 * @param partialCost partial cost, written only when twoCosts is set
	 * @param time value written to the "Total Time" column
	 * @param temperature whether the current temperature is written to the row
	 * @param twoCosts whether the partial cost and compensation factor are written
	 * @param timeCost value written to the "Avg. MapTime" column
	 */
	public static void updateLogFile(String round, double realCost, double partialCost, int time, boolean temperature, boolean twoCosts,
	        Constants constants, long timeCost) {

		BufferedWriter logWriter = null;
		// Formatting with Locale.US keeps '.' as the decimal separator whatever the default locale
		// is; for example, 0.5 becomes "0.500000".
		String doubleFormat = "%.6f";

		try {
			// The true flag opens the file in append mode, so each call adds one row below the
			// header.
			logWriter = new BufferedWriter(new FileWriter(constants.mdlCostFileName, true));

			logWriter.write(round + "\t");

			logWriter.write(String.format(Locale.US, doubleFormat, realCost) + "\t");
			
			if(twoCosts) {
                int rd;

                // The round label is reduced to an int. "12" gives 12, "final_3" keeps the digits
                // "3" and gives 3, and "end" has no digits and gives 0. Digits from separate runs
                // are joined, so "r1s2" gives 12. A digit string too long for int throws
                // NumberFormatException, which the IOException handler does not catch.
                if (round.matches("[0-9]+")) { // If round data contains only numbers
                    rd = Integer.parseInt(round);
                } else {
                    String rds = round.replaceAll("[^0-9]+", "");
                    if (rds.isEmpty()) {
                        rd = 0;
                    } else {
                        rd = Integer.parseInt(rds);
                    }
                }

                // The factor depends on the parsed round and on the initial, limit and current
                // temperatures together with alpha.
                double compensateFactor = AmorphousMath.getTimeFactor(constants,
                        rd, constants.getInitialTemperature(), constants.temperatureLimit,
                        constants.getTemperature(), constants.alpha);
				logWriter.write(String.format(Locale.US, doubleFormat, partialCost) + "\t");
				logWriter.write(String.format(Locale.US, doubleFormat, compensateFactor) + "\t");
	        }

			logWriter.write(Long.toString(timeCost) + "\t");
			logWriter.write(Integer.toString(time) + "\t");

            // When the flag is false, the row has no temperature column.
            if (temperature) {
                logWriter.write(String.format(Locale.US, doubleFormat,
                        constants.getTemperature()) + "\t");
            }

			logWriter.newLine();

			logWriter.close();

		} catch (IOException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			// The writer may already be closed by the try block. A second close of a
			// BufferedWriter has no effect, so this close only matters when a write failed part
			// way.
			if (logWriter != null) {
				try {
					logWriter.close();
				} catch (IOException ex) {
					Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Prints current statistics to the files
	 * @param round Current iteration round
	 * @param lexicon Lexicon that is printed
	 * @param printSegmentation Controls whether the segmentation is printed or not
	 */
	public static void printResult(String round, Lexicon lexicon, Constants constants, boolean printSegmentation) {
		// For example, outputFileName "out" with round "5" gives "out_lexicon_5" and
		// "out_segmentation_5".
		String lexoutName = constants.outputFileName + "_lexicon_" + round;
		String segmoutName = constants.outputFileName + "_segmentation_" + round;

		if (printSegmentation) {
			printSegmentationFile(segmoutName, constants);
		}
        
		printLexiconFile(lexoutName, lexicon, constants);
		
	}

	/**
	 * Prints the morphs of the lexicon, class by class, to the file
	 * @param lexoutName Morphs are printed to this filename
	 */
	public static void printLexiconFile(String lexoutName, Lexicon lexicon, Constants constants) {
		Writer outlex = null;

		try {
			// If the file cannot be opened or the encoding is unknown, the error is logged and the
			// null check below returns without writing anything.
			outlex = new OutputStreamWriter(new FileOutputStream(lexoutName), constants.encoding);
		}
		catch (FileNotFoundException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}

		if (outlex == null) {
			return;
		}

        try {

			// The loop runs over numberOfClasses + 2 lists; with numberOfClasses 3 it prints
			// "Class 0" through "Class 4".
			for (int c = 0; c < constants.numberOfClasses + 2; c++) {
				outlex.write("Class " + c + "\n");
				// Sorting a new ArrayList leaves the lexicon's own list order unchanged, and the
				// sort uses Morphable's natural ordering.
				ArrayList<Morphable> arr = new ArrayList<Morphable>(lexicon.getMorphList(c));
				Collections.sort(arr);

                for (Morphable m: arr) {
					// Each morph byte is read unsigned as an index into customCharsetIndex, so
					// every byte must be within that table.
					for (byte b: constants.allMorphs[m.getId()]) {
                        outlex.write(constants.customCharsetIndex[b & 0xFF]);
					}
                    outlex.write(" ");

					// Each line holds the morph text, its counter and its frequency, separated by
					// single spaces.
					outlex.write(Integer.toString(m.getCounter()));
					outlex.write(" ");
                    outlex.write(Double.toString(m.getFrequency()));

					outlex.write("\n");
				}

				// A blank line follows every class block, including empty ones.
				outlex.write("\n");

			}

        } catch (IOException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				// outlex cannot be null here because the early return handled that case.
				outlex.close();
			} catch (IOException ex) {
				Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Print the segmentation and classification done to the file
	 * @param segmoutName Segmentations and classifications are printed to this filename
	 */
	public static void printSegmentationFile(String segmoutName, Constants constants) {
		Writer outseg = null;

		try {
			outseg = new OutputStreamWriter(new FileOutputStream(segmoutName), constants.encoding);
		}
		catch (FileNotFoundException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}

		if (outseg == null) {
			return;
		}

		try {
			// Each word gives one line of "morph class " pairs, then a tab and the word cost.
			for (Word w: constants.wordList) {
				List<Integer> classification = w.getClassification();
				List<Integer> segmentation = w.getSegmentation();

				// The loop is bounded by the classification size, so the segmentation list must
				// have at least as many morph ids.
				for(int i=0; i<classification.size(); i++) {
					for (byte b: constants.allMorphs[segmentation.get(i)]) {
						outseg.write(constants.customCharsetIndex[b & 0xFF]);
					}
					outseg.write(" ");
					outseg.write(Integer.toString(classification.get(i)));
					outseg.write(" ");
				}

				// This String.format has no Locale, so the separator follows the default locale,
				// unlike the cost log's fixed Locale.US.
				outseg.write(String.format("\t%.4f", w.getCost()));

				outseg.write("\n");
			}

		} catch (IOException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				outseg.close();
			} catch (IOException ex) {
				Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Print the all segmentations and classifications done to the file
	 * @param round Current iteration round, appended to the output filename
	 */
	public static void printSegmentationOfAllPaths(String round, Constants constants) {

		// For example, outputFileName "out" with round "7" gives "out_segmentation_all_paths_7".
		String segmoutName = constants.outputFileName + "_segmentation_all_paths_" + round;

		Writer outseg = null;

		try {
			outseg = new OutputStreamWriter(new FileOutputStream(segmoutName), constants.encoding);
		}
		catch (FileNotFoundException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}

		if (outseg == null) {
			return;
		}

		try {
            for (Word w: constants.wordList) {
                // Each word gets constants.npaths lines, one per path index, and each line ends
                // with that path's probability. A blank line then separates one word from the
                // next.
                for(int seg=0; seg<constants.npaths; seg++) {
                    List<Integer> classification = w.getClassification(seg);
                    List<Integer> segmentation = w.getSegmentation(seg);
    				
                    for(int i=0; i<classification.size(); i++) {
                            for (byte b: constants.allMorphs[segmentation.get(i)]) {
                                    outseg.write(constants.customCharsetIndex[b & 0xFF]);
                            }
                            outseg.write(" ");
                            outseg.write(Integer.toString(classification.get(i)));
                            outseg.write(" ");
                    }
                    outseg.write(" ");
                    outseg.write(Double.toString(w.getSegmentationProb(seg)));
                    outseg.write("\n");
                }
                outseg.write("\n");
            }

        } catch (IOException ex) {
            Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                outseg.close();
			} catch (IOException ex) {
				Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	
	/**
	* Appends one segmentation with its cell probabilities to the segprob-file
	* @param seg Index of the segmentation path
	* @param sb Value written at the end of the line
	* @param cellProbs Probability written after each morph and class
	*/
	public static void updateSegmentationProbabilites(Word w, int seg, double sb, List<Double> cellProbs, Constants constants) {
		// This is the same "_segmentations" file that emptySegProbFile truncates and
		// newLineSegProbFile appends to.
		String segmoutName = constants.outputFileName + "_segmentations";
		Writer outseg = null;

		try {
			// The true flag opens the file in append mode, so successive calls build up the file
			// one line per segmentation.
			outseg = new OutputStreamWriter(new FileOutputStream(
			        segmoutName, true), constants.encoding);
		}
		catch (FileNotFoundException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		}

		if (outseg == null) {
			return;
		}

		try {
			List<Integer> classification = w.getClassification(seg);
			List<Integer> segmentation = w.getSegmentation(seg);

			// cellProbs is read by the same index as the morphs and classes, so it needs at least
			// classification.size() entries.
			for(int i=0; i<classification.size(); i++) {
				for (byte b: constants.allMorphs[segmentation.get(i)]) {
					outseg.write(constants.customCharsetIndex[b & 0xFF]);
				}
				outseg.write(" ");
				outseg.write(Integer.toString(classification.get(i)));
				outseg.write(" ");
				outseg.write(Double.toString(cellProbs.get(i)));
				outseg.write(" ");
			}
			// A tab separates the per-morph triples from the trailing sb value.
			outseg.write("\t");
			outseg.write(Double.toString(sb));
			outseg.write("\n");

		} catch (IOException ex) {
			Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				outseg.close();
			} catch (IOException ex) {
				Logger.getLogger(Amorphous.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}

	/* Functions to make and clear segprob-file */
	public static void emptySegProbFile(Constants constants) throws FileNotFoundException, UnsupportedEncodingException, IOException {
		
		Writer outjee = null;
		
		String pathoutName = constants.outputFileName + "_segmentations";

		// Opening without append truncates the file to zero length, and closing at once leaves it
		// empty. Errors propagate to the caller here instead of being logged.
		outjee = new OutputStreamWriter(new FileOutputStream(pathoutName), constants.encoding);
		
		outjee.close();

	}
	
	/**
	 * Appends one newline to the "_segmentations" file, which separates groups of lines written by
	 * updateSegmentationProbabilites. IO errors propagate to the caller.
	 */
	public static void newLineSegProbFile(Constants constants) throws FileNotFoundException, UnsupportedEncodingException, IOException {
		
		Writer outjee = null;
		
		String pathoutName = constants.outputFileName + "_segmentations";

		outjee = new OutputStreamWriter(new FileOutputStream(
		        pathoutName, true), constants.encoding);
		
		outjee.write("\n");
		
		outjee.close();
		
	}
	
}
