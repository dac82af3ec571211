/*
 * Holds a mutable pair of a word index and a segmentation index, ordered by word first and then by
 * segmentation.
 */
package amorphous.algorithm;

public class Tuple implements Comparable{

    private int word;
    private int segmentation;

    public Tuple(int word, int segmentation) {

        this.word = word;
        this.segmentation = segmentation;
    }


    public int getSegmentation() {
        return segmentation;
    }

    public void setSegmentation(int segmentation) {
        this.segmentation = segmentation;
    }

    public int getWord() {
        return word;
    }

    public void setWord(int word) {
        this.word = word;
    }

    /**
     * With raw Comparable, passing anything other than a Tuple throws ClassCastException. For
     * example, (3,1) < (3,2) < (4,0).
     */
    @Override
    public int compareTo(Object o) {

        int anotherWord = ((Tuple)o).getWord();
        int anotherSeg = ((Tuple)o).getSegmentation();

        if (this.word>anotherWord){
            return 1;
        }else if (this.word<anotherWord){
            return -1;
        }else if (this.segmentation>anotherSeg){
            return 1;
        }else if (this.segmentation<anotherSeg){
            return -1;
        }else {
            return 0;
        }

    }



}
