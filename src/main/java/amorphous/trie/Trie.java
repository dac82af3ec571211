package amorphous.trie;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////////////////////////////
//Nodes' children are kept in an ordered list (instance variable "children" in the "Node" class).
// Nodes are found using binary search through this list. Children are added on the way of
// traversing the tree.
////////////////////////////////////////////////////////////////////////////////////////////////////////

public class Trie
{
    public static void main( String[] args )
    {
    }

    // root node object
    private Node rootNode;

    // output stream constructed from the output path
    BufferedOutputStream bos = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Trie()
    {
        rootNode = new Node();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    //addWord(): inserts the bytes of a word along a path from the root, creating missing nodes
    // at their sorted positions among the siblings.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addWord( byte[] word )
    {
        int index;

        Node ptr = rootNode;
        for( byte b : word ) {
            // Children stay sorted by signed byte value, which binarySearch relies on. A word
            // already present follows existing nodes and adds none; an empty word adds nothing.
            index = binarySearch( ptr.children, b );
            if( index < 0 ) {
                // Turns the encoded miss back into the insertion point, e.g. -2 becomes 1.
                index = -( index + 1 );
                ptr.children.add( index, new Node( b ) );
            }
            ptr = ptr.children.get( index );
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    //writeMorphList(): writes members of the morph list in a file with the path filename. Uses a
    // variant of pre-order traversal of the tree.
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public int writeMorphList( String filename )
    {
        // A failed flush or close returns -1 from finally, which replaces the success value.
        try {
            // bufferizing the output stream
            FileOutputStream fos = new FileOutputStream( new File( filename ) );
            bos = new BufferedOutputStream( fos );
            // traverse the tree, write each morph
            traverseTree( rootNode, new byte[0] );
        } catch( FileNotFoundException fnfe ) {
            System.err.println( "Specified file not found" + fnfe );
            return -1;
        } catch( IOException ioe ) {
            System.err.println( "Error while writing file" + ioe );
            return -1;
        } finally {
            if( null != bos ) {
                try {
                    try {
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } catch( Exception e ) {
                    return -1;
                } /* end catch */
            } /* end if */
        } /* end finally */

        // 1 means success; every failure returns -1.
        return 1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void traverseTree( Node node, byte[] morph )
        throws IOException
    {
        byte[] currentMorph;

        // Node does not override equals, so this is an identity test, and the root writes nothing
        // itself.
        if( !node.equals( rootNode ) ) {
            // Every node's prefix is written, not only word ends, parents before children in
            // ascending signed byte order. Words "ab" and "ac" produce a, ab, ac, each followed by
            // the separator.
            currentMorph = new byte[morph.length + 1];
            System.arraycopy( morph, 0, currentMorph, 0, morph.length );
            currentMorph[currentMorph.length - 1] = node.character;
            bos.write( currentMorph );
            // separator byte after each morph
            bos.write( -1 );
        } else {
            currentMorph = morph;
        }

        for( Node child : node.children ) {
            // Recursion depth equals the length of the longest word.
            traverseTree( child, currentMorph );
        }
    }

    /**
     * Siblings hold distinct bytes, so the list has at most 256 entries. Returns the match
     * position, or -(insertion point) - 1 when absent: for children 2 and 5 and b = 3, lower ends
     * at 1 and -2 is returned.
     */
    private int binarySearch( List<Node> children, byte b )
    {
        int middle = 0;
        int lower = 0;
        int upper = children.size() - 1;

        while( lower <= upper ) {
            middle = ( lower + upper ) / 2;
            if( children.get( middle ).character == b ) {
                return middle;
            } else if( children.get( middle ).character < b ) {
                lower = middle + 1;
            } else {
                upper = middle - 1;
            }
        }

        // not found: encodes the insertion point
        return -lower - 1;
    }

}
