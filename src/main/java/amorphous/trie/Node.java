package amorphous.trie;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes of the morph list tree; only character nodes take a serial number.
 */
public class Node
{
    public int index;                // serial number of a node

    public List<Node> children;      // references to children of a node of the morph list tree

    public byte character;

    /**
     * Shared by every Node in the process, so serial numbers run across all tries and the first
     * character node gets 0.
     */
    private static int counter = -1;

    /**
     * Used for the root, which carries no character and does not advance the counter.
     */
    public Node()
    {
        children = new ArrayList<Node>();
    }

    public Node( byte character )
    {
        this.character = character;
        counter++;
        index = counter;
        children = new ArrayList<Node>();
    }

    public static int getNumberOfNodes()
    {
        // counter holds the zero-based index of the last created node
        return counter+1;
    }

}
