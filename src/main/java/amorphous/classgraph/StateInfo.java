/*
 * Collects one class's morphs in a map keyed by morph text, then setMorphList turns them into a
 * list sorted by descending count. That list feeds the class size, node name and attribute text.
 * ModelInfo supplies the entropy, which getNodeColor maps to a red-to-blue fill.
 */
package amorphous.classgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class StateInfo {

    private String numberOfState;
    private int classSize;
    private int classFrequency;
    private TreeMap<MorphInfo, Integer> morphMap;
    private List<MorphInfo> morphList;
    private String nodeName;
    private double entropy;

    public StateInfo(String numberOfState) {
        this.numberOfState = numberOfState;
        classSize = 0;
        classFrequency = 0;
        entropy = 0.0;
        nodeName = numberOfState;
        morphList = new ArrayList<>();
        morphMap = new TreeMap<>();
    }

    public void addMorph(String name) {
        MorphInfo m = new MorphInfo(name);
        // A fresh MorphInfo finds an equal-text key through compareTo; put on an existing key
        // keeps the first key object and only updates the count.
        if (morphMap.containsKey(m)) {
            morphMap.put(m, morphMap.get(m)+1);
        } else {
            morphMap.put(m, 1);
        }
    }

    public void setClassFrequency(int cf) {
        classFrequency = cf;
    }

    public int getClassSize() {
        return morphList.size();
    }

    public List<MorphInfo> getMorphList() {
        return morphList;
    }

    public void setMorphList() {
        for (MorphInfo m : morphMap.keySet()) {
            // Counts move from the map values onto the key objects, which then also become the
            // list's elements.
            m.setFrequency(morphMap.get(m));
        }
        morphList = new ArrayList<>(morphMap.keySet());
        // The key set comes out alphabetically and the sort is stable, so ties keep alphabetical
        // order: counts a=2, b=5, c=2 give b, a, c.
        Collections.sort(morphList, new MorphSortByFreq());
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName() {
        StringBuilder sb = new StringBuilder();
        sb.append(numberOfState);
        // State "3" with frequency 2500 and 40 morphs gives "3...2K...40_C ".
        sb.append("...");
        sb.append(formatLargeIntValue(classFrequency));
        sb.append("...");
        sb.append(formatLargeIntValue(getClassSize()));
        sb.append("_C ");
        nodeName = sb.toString();
    }


    public String getAttributes() {
        StringBuilder sb = new StringBuilder();
        sb.append("# _attributes ");
        sb.append(nodeName);
        sb.append("PrimaryName=");
        // Takes list entries 0 to 3 and 4 to 7, so the list must hold at least eight morphs.
        sb.append(getBestMorphs(0, 4));
        sb.append("label=");
        sb.append(getBestMorphs(4, 4));
        return sb.toString();
    }

    public String getNodeColor(final double maxEntropy) {
        final double minColor = 130.0;
        final double maxColor = 256.0;
        double red = maxColor;
        double blue = minColor;
        double lambda = entropy / maxEntropy;
        StringBuilder sb = new StringBuilder();
        // Lambda 0 gives 256/130/130, lambda 1 gives 130/130/256 and lambda 0.5 gives 193/130/193;
        // red falls and blue rises by 126 per unit of lambda.
        red += minColor*lambda - maxColor*lambda;
        blue += maxColor*lambda - minColor*lambda;
        sb.append("fill=");
        sb.append((int) red);
        sb.append("/");
        sb.append((int) minColor);
        sb.append("/");
        sb.append((int) blue);
        return sb.toString();
    }

    private String getBestMorphs(int first, int howMany) {
        StringBuilder sb = new StringBuilder();
        // Joins entries first to first+howMany-1 with "+" between them, each printed as "morph
        // count ", and ends with "_".
        for (int i = first; i < first + howMany - 1; i++) {
            sb.append(morphList.get(i));
            sb.append("+");
        }
        sb.append(morphList.get(first + howMany - 1));
        sb.append("_");
        return sb.toString();
    }

    public double getEntropy() {
        return entropy;
    }
    
    public void setEntropy(double entropy) {
        this.entropy = entropy;
    }

    private int binarySearch(String name) {
        int middle = 0;
        int lower = 0;
        int upper = morphList.size() - 1;
        while (lower <= upper) {
            middle = (lower + upper) / 2;
            if (morphList.get(middle).getMorph().compareTo(name) == 0) {
                return middle;
            } else if (morphList.get(middle).getMorph().compareTo(name) < 0) {
                lower = middle + 1;
            } else {
                upper = middle - 1;
            }
        }
        return -lower - 1; // morph not present; encodes the insertion point
    }

    private String formatLargeIntValue(int d) {
        int i;
        String end = "";
        // Values above 1000 are truncated to whole thousands: 1000 stays "1000" and 1999 gives
        // "1K".
        if (d > 1000) {
            i = d / 1000;
            end = "K";
        } else {
            i = d;
        }
        return Integer.toString(i) + end;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MorphInfo m : morphList) {
            sb.append(m.toString());
        }
        return sb.toString();
    }

}
