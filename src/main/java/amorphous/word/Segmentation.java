/*
 * Holds one candidate segmentation of a word as a list of morph IDs that index
 * constants.allMorphs, with its probability and an optional list of per-morph weights. Word keeps
 * one per n-best slot. setSegmentationWeights walks the morphs, works out each morph's span within
 * the word, and combines it with its class to get a weight, caching the result for
 * getSegmentationWeights. toString maps the morph bytes back to characters.
 */
package amorphous.word;

import amorphous.Constants;
import amorphous.math.AmorphousMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Segmentation implements Serializable
{
    private List<Integer> segmentation;

    private double segprob;

    /**
     * Per-morph weights in the same order as segmentation; null until setSegmentationWeights has
     * run.
     */
    private List<Double> segmentaioWeigths = null;

    public Segmentation( final Segmentation other )
    {
        segmentation = new ArrayList<Integer>( other.segmentation );
        segprob = other.segprob;
        // The weight list is copied only when present, so a copy of an unweighted object keeps
        // null here.
        if( other.segmentaioWeigths != null ) {
            segmentaioWeigths = new ArrayList<Double>( other.segmentaioWeigths );
        }
    }

    public Segmentation( Constants constants )
    {
        segmentation = null;
        segprob = 0.0;
    }

    public void setSegmentation( List<Integer> segmentation )
    {
        this.segmentation = segmentation;
    }

    public List<Integer> getSegmentation()
    {
        return segmentation;
    }

    public double getSegprob()
    {
        return segprob;
    }

    public void setSegprob( double segprob )
    {
        this.segprob = segprob;
    }

    public String toString( Constants constants )
    {
        StringBuilder sb = new StringBuilder();

        for( int i = 0; i < segmentation.size(); i++ ) {
            for( byte b : constants.allMorphs[segmentation.get( i )] ) {
                // b & 0xFF turns the signed byte into an index from 0 to 255, so codes above 127
                // never give a negative array index; each morph is followed by one space.
                sb.append( constants.customCharsetIndex[b & 0xFF] );
            }
            sb.append( " " );
        }

        return sb.toString();
    }

    List<Double> getSegmentationWeights( Word w, Constants constants )
    {
        // Returns the list cached by the last setSegmentationWeights call, or null if there was
        // none, without computing anything.
        return segmentaioWeigths;
    }

    void setSegmentationWeights( List<Integer> classification, int wordLength, double temperature,
                                 Word w, int iterationNumber, Constants constants )
    {
        segmentaioWeigths = new ArrayList<Double>();

        // Positions are one-based and inclusive: for morphs of length 2 and 3 the spans are 1..2
        // and then 3..5.
        int startOfMorph = 1;

        for( int i = 0; i < segmentation.size(); i++ ) {
            Integer morphId = segmentation.get( i );
            // The classification list must be index-aligned with segmentation and at least as
            // long, since class i belongs to morph i.
            int clsNumber = classification.get( i );
            int endOfMorph = startOfMorph + constants.allMorphs[morphId].length - 1;

            double weight = AmorphousMath.getMorphWeight( startOfMorph,
                                                          endOfMorph,
                                                          clsNumber,
                                                          wordLength,
                                                          constants.numberOfClasses,
                                                          temperature,
                                                          constants.getInitialTemperature(),
                                                          constants.temperatureLimit,
                                                          iterationNumber,
                                                          constants );

            String morphStr = "";
            for( byte b : constants.allMorphs[morphId] ) {
                morphStr += constants.customCharsetIndex[b & 0xFF];
            }

            // Weights are printed only once the temperature has fallen below the limit.
            if( temperature < constants.temperatureLimit ) {
                System.out.println(
                    String.format(
                        "Reporting %.20f for %s of %s at temperature %f",
                        weight,
                        morphStr,
                        w.wordString( constants ),
                        temperature
                    ) );
            }

            segmentaioWeigths.add( weight );

            startOfMorph = endOfMorph + 1;
        }
    }

}
