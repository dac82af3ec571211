package twister;

import java.util.List;

/**
 * Holds a morph id with its score, word count and weight. first, second, third and fourth return
 * them in that order.
 */
class ThreeTuple
{                
    private int morphId;
    private double freq;
    private int count;
    private double weight;
    private List<Integer> wordInds;//Inverse list of words in which this morph occurs
    
    /**
     * Create a tuple (3-tuple) with the morphId, score and count associated 
     * with that morph with the current task.
     * @param m The morph id
     * @param f Score of the morph
     * @param c Number of words that contain this morph
     * @param w Weight of the morph (the largest per-word weight of an n-paths morph)
     */
    public ThreeTuple(int m, double f, int c, double w)
    {
        morphId = m;
        freq = f;
        count = c;
        weight = w;
    }        

    public int first()
    {return morphId;}

    public double second()
    {return freq;}

    public int third()
    {return count;}

    public double fourth()
    {return weight;}
    
    @Override
    public String toString(){
        // The score is printed under the label "freq".
        return morphId+" freq:"+freq+" count:"+count;
    }
}
