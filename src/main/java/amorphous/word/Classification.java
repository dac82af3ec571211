/*
 * Holds the class numbers chosen for the morphs of one segmentation, one integer per morph; Word
 * keeps one per n-best slot beside the matching Segmentation, and toString renders the list as
 * comma-separated numbers.
 */
package amorphous.word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Classification implements Serializable
{
    private List<Integer> classification;

    public Classification( Classification other )
    {
        // A new list is built, so later edits to either object's list stay separate.
        classification = new ArrayList<Integer>( other.classification );
    }

    public Classification()
    {
        classification = null;
    }

    public void setClassification( List<Integer> classification )
    {
        this.classification = classification;
    }

    public List<Integer> getClassification()
    {
        return classification;
    }

    @Override
    public String toString()
    {
        return classification.stream()
                             .map( i -> Integer.toString( i ) )
                             .collect( Collectors.joining( ", " ) );
    }

}
