/*
 * Represents one corpus word as byte codes from the custom charset, together with n-best slots
 * that each pair a Segmentation with the Classification at the same index. The one-argument
 * accessors and setters work on slot 0, and the indexed ones address a given slot. The string
 * methods map bytes back to characters through constants.customCharsetIndex.
 * calculateSegmentationWeights hands slot 0's classes to its segmentation to compute per-morph
 * weights.
 */
package amorphous.word;

import amorphous.Constants;

import java.io.Serializable;
import java.util.List;

/////////////////////////////////////////////////////////////////////////////////////////
//Words are stored as byte codes of their characters, mapped through the custom charset.
// word.word stores the codes of characters
// word.word[i] represents i'th character in the word
/////////////////////////////////////////////////////////////////////////////////////////

public class Word implements Serializable
{
    private byte[] word;

    private int[] morphList;

    private int id;

    private int nbest;

    private Segmentation[] segmentation;
    private Classification[] classification;

    private double cost;

    public Word( String word, int nbest, final Constants constants )
    {
        this.word = new byte[word.length()];
        for( int i = 0; i < word.length(); i++ ) {
            Character c = new Character( word.charAt( i ) );
            // Each character is turned into its byte code through constants.customCharset.
            this.word[i] = constants.customCharset.get( c );
        }

        this.nbest = nbest;
        this.segmentation = new Segmentation[nbest];
        this.classification = new Classification[nbest];
        // Every slot gets its own new objects, so no slot is null after construction; with nbest
        // of 0 the arrays are empty, and the slot-0 methods would fail on index 0.
        for( int i = 0; i < this.nbest; i++ ) {
            segmentation[i] = new Segmentation( constants );
            classification[i] = new Classification();
        }
    }

    public Word( Word word )
    {
        this.id = word.id;
        this.cost = word.cost;
        // The morph list and the word's byte array are shared with the source rather than copied,
        // while each slot's classification and segmentation below are copied one by one.
        this.morphList = word.morphList;
        this.nbest = word.nbest;
        this.word = word.word;

        classification = new Classification[word.classification.length];
        for( int i = 0; i < word.classification.length; i++ ) {
            classification[i] = new Classification( word.classification[i] );
        }

        segmentation = new Segmentation[word.segmentation.length];

        for( int i = 0; i < word.segmentation.length; i++ ) {
            segmentation[i] = new Segmentation( word.segmentation[i] );
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    public byte[] getWord()
    {
        return word;
    }

    public int length()
    {
        return word.length;
    }

    public void setMorphList( int[] morphList )
    {
        this.morphList = morphList;
    }

    public int[] getMorphList()
    {
        return this.morphList;
    }

    public void setSegmentation( List<Integer> segmentation )
    {
        // Fills slot 0 and fixes its probability at 1, leaving the other slots as they were.
        this.segmentation[0].setSegmentation( segmentation );
        this.segmentation[0].setSegprob( 1 );
    }

    public void setSegmentation( List<Integer> segmentation, double segprob, int segnumber )
    {
        // Double.MIN_VALUE is the smallest positive double, so this branch runs only for a
        // probability of zero or below; the slot's list is cleared, but its earlier segprob is
        // kept.
        if( segprob < Double.MIN_VALUE ) {
            /* empty segmentation */
            this.segmentation[segnumber].setSegmentation( null );
        } else {
            this.segmentation[segnumber].setSegmentation( segmentation );
            this.segmentation[segnumber].setSegprob( segprob );
        }
    }

    public List<Double> getSegmentationWeights( Constants constants )
    {
        return this.segmentation[0].getSegmentationWeights( this, constants );
    }

    public List<Double> getSegmentationWeights( int segIndex, Constants constants )
    {
        return this.segmentation[segIndex].getSegmentationWeights( this, constants );
    }

    public List<Integer> getSegmentation()
    {
        return this.segmentation[0].getSegmentation();
    }

    public List<Integer> getSegmentation( int segnumber )
    {
        return this.segmentation[segnumber].getSegmentation();
    }

    public Segmentation getSegmentationObject( int segnumber )
    {
        return this.segmentation[segnumber];
    }

    public double getSegmentationProb( int segnumber )
    {
        return this.segmentation[segnumber].getSegprob();
    }

    public void setClassification( List<Integer> classification )
    {
        this.classification[0].setClassification( classification );
    }

    public void setClassification( List<Integer> classification, double segprob, int segnumber )
    {
        // Same test as in setSegmentation: a non-positive probability clears this slot's classes,
        // and the probability itself is never stored here.
        if( segprob < Double.MIN_VALUE ) {
            /* empty classification */
            this.classification[segnumber].setClassification( null );
        } else {
            this.classification[segnumber].setClassification( classification );
        }
    }

    public List<Integer> getClassification()
    {
        return this.classification[0].getClassification();
    }

    public List<Integer> getClassification( int segnumber )
    {
        return this.classification[segnumber].getClassification();
    }

    public String toString( final Constants constants )
    {
        return segmentationString( constants );
    }

    private String segmentationString( Constants constants )
    {
        StringBuilder sb = new StringBuilder( word.length );

        // slot keeps the classification index in step with the segmentation being printed; for a
        // slot with morphs ab and c in classes 3 and 7, the output is "ab c 3, 7 ".
        int slot = 0;
        for( Segmentation seg : segmentation ) {
            sb.append( seg.toString( constants ) );
            sb.append( classification[slot++].toString() ).append( " " );
        }

        return sb.toString();
    }

    public String wordString( final Constants constants )
    {
        StringBuilder sb = new StringBuilder( word.length );

        for( byte b : word ) {
            // The mask keeps byte codes above 127 from giving a negative index.
            sb.append( constants.customCharsetIndex[b & 0xFF] );
        }

        return sb.toString();
    }

    public String toTempString()
    {
        if( null != getSegmentationObject( 0 ) ) {
            return getSegmentationObject( 0 ).toString().replace( "\n", "" );
        } else {
            return "null";
        }

    }

    public double getCost()
    {
        return cost;
    }

    public void setCost( double cost )
    {
        this.cost = cost;
    }

    public void calculateSegmentationWeights( int numClasses, double temperature,
                                              int iterationNumber, Constants constants )
    {
        // Only slot 0 gets weights, built from its own class list so that each weight uses the
        // class of the same morph position; they are read back through getSegmentationWeights.
        this.segmentation[0].setSegmentationWeights( classification[0].getClassification(),
                                                     length(), temperature, this, iterationNumber,
                                                     constants );
    }
}
