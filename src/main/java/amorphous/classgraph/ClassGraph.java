/*
 * Takes a classified word list path as the first argument, builds a ModelInfo from it and prints
 * each state's node name, transition entropy and fill colour scaled by the largest entropy;
 * readModel must run before computeEverything.
 */
package amorphous.classgraph;

public class ClassGraph {
    
    public static String inputFileName;
    public static int numberOfClasses;
    public static String encoding;

    public static void main(String[] args) {
        inputFileName = args[0];
        System.out.println(inputFileName);
        encoding = "UTF-8";
        // number of classes is taken from the file name: ...classes_<n>_...
        String states = inputFileName.split("classes_")[1];
        states = states.split("_")[0];
        numberOfClasses = Integer.valueOf(states).intValue();
        System.out.println(states);

        ModelInfo mod = new ModelInfo(numberOfClasses);
        ModelReader reader = new ModelReader(inputFileName, encoding);
        reader.readModel(mod);

        mod.computeEverything();
        
        final StateInfo[] s = mod.getStates();
        double maxe = mod.getMaxEntropy();
        for (int i = 0; i < s.length; i++) {
            System.out.append(s[i].getNodeName());
            System.out.print(s[i].getEntropy() + "\t");
            System.out.println(s[i].getNodeColor(maxe));
        }
    }
}
