/*
 * Turns classified words into per-class morph counts and class-to-class transition counts, then
 * into add-one smoothed transition and emission probabilities and per-state transition entropies.
 * State 0 is the word start and states 1 to n are the classes. Every word must be added before
 * computeEverything fills the StateInfo objects that getStates returns.
 */
package amorphous.classgraph;

import java.util.List;

public class ModelInfo {

    private int n; // amount of classes
    private StateInfo[] states;
    private int[][] transitionFreqs;
    private double[][] transitionProbs;
    private int[] classFreqs;
    private double maxEntropy;

    public ModelInfo(int numberOfClasses) {
        n = numberOfClasses;
        transitionFreqs = new int[n + 1][n + 1];
        transitionProbs = new double[n + 1][n + 1];
        classFreqs = new int[n + 1];
        states = new StateInfo[n + 2];
        for (int i = 0; i <= n; i++) {
            states[i] = new StateInfo(Integer.toString(i));
        }
        // The loops that fill states stop at n, so this state keeps entropy 0 and its plain name.
        states[n + 1] = new StateInfo("FINAL_C");
    }

    public void addSegmentationAndClassification(List<String> segmentation, List<Integer> classification) {
        if (segmentation.size() != classification.size()) {
            System.err.println("Error while adding morphs to lexicon.");
            System.exit(-1);
        }
        for (int i = 0; i < segmentation.size(); i++) {
            states[classification.get(i)].addMorph(segmentation.get(i));
        }
        // Rows are the previous class (0 at word start) and columns the new class minus one, with
        // column n for the end. Each token adds one to classFreqs of the row it leaves, so
        // classFreqs[0] counts words and classFreqs[i] counts occurrences of class i. Classes [1,
        // 3] add to [0][0], [1][2] and [3][n].
        int previous = 0;
        for (int c : classification) {
            // classes are numbered from 1 to n
            transitionFreqs[previous][c-1]++;
            classFreqs[previous]++;
            previous = c;
        }
        transitionFreqs[previous][n]++; // last element is the end token state
        classFreqs[previous]++;
    }

    /**
     * Transition probabilities must be set before the entropy step, which reads them, and the
     * morph lists before the emission step, which reads them.
     */
    public void computeEverything() {
        setTransitionProbabilities();
        setTransitionEntropy();

        for (int i = 0; i <= n; i++) {
            StateInfo s = states[i];
            s.setClassFrequency(classFreqs[i]);
            s.setMorphList();
            s.setNodeName();
        }
        setEmissionProbabilities();
    }

    public void setEmissionProbabilities() {
        for (int i = 1; i <= n; i++) {
            //add one smoothing
            for (MorphInfo m : states[i].getMorphList()) {
                // A morph seen 3 times in a class of 10 tokens with 4 distinct morphs gets 4/15;
                // the class's morphs together leave 1/15 unassigned.
                double d = (double) (m.getFrequency() + 1);
                double prob = d / (classFreqs[i] + states[i].getClassSize() + 1);
                m.setEmissionprobability(prob);
            }
        }
    }

    public String getTransitionName(double p) {
        String s = Double.toString(p).substring(0, 5);
        String t = Integer.toString((int) (100 * p));
        return t + " _transprob=" + s;
    }

    public void setTransitionProbabilities() {
        for (int i = 0; i < n + 1; ++i) {
            for (int j = 0; j < n + 1; ++j) {
                // With n = 3 and a row total of 7, a pair seen twice gets 3 / 11; every entry is
                // above zero.
                transitionProbs[i][j] = ((double) transitionFreqs[i][j] + 1)
                        / (classFreqs[i] + n + 1);
            }
        }
    }

    public void setTransitionEntropy() {
        double entropy;
        maxEntropy = 0.0;
        for (int i = 0; i < n + 1; ++i) {
            entropy = 0.0;
            for (int j = 0; j < n + 1; ++j) {
                double p = transitionProbs[i][j];
                entropy -= p * log2(p);
                // Each term -p·log2 p is non-negative because every smoothed p lies in (0, 1], so
                // partial sums only grow and this still finds the largest row entropy.
                if (entropy > maxEntropy) {
                    maxEntropy = entropy;
                }
            }
            states[i].setEntropy(entropy);
        }
    }

    public double getMaxEntropy() {
        return maxEntropy;
    }

    public StateInfo[] getStates() {
        return states;
    }

    private double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

}
