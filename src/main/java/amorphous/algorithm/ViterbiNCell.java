/*
 * Keeps the npaths cheapest partial paths for one lattice cell in ascending cost order. The list
 * starts with npaths default paths. addPath inserts into rank order and drops the last entry, so
 * the size stays fixed. toString lists each path's morph as characters, or -1 when it has none,
 * followed by its state and jump cost.
 */
package amorphous.algorithm;

import amorphous.Constants;

import java.util.ArrayList;
import java.util.List;

public class ViterbiNCell {

	private int pathCount;
	private List<Path> paths;
	private Constants constants;

    public ViterbiNCell(Constants constants){
    	this.constants = constants;
    	pathCount = this.constants.npaths;
        paths = new ArrayList<Path>();
        for(int i=0;i<pathCount;i++)
            paths.add(new Path(this.constants));
    }

    public Path getPath(int rank){
        return paths.get(rank);
    }

    /**
     * Example with pathCount 3 and costs [1,4,9]: a new cost 4 is inserted at index 1, ahead of
     * the equal cost because of <=, giving [1,4,4,9], and then 9 is dropped. A cost above every
     * entry adds nothing.
     */
    public void addPath(int morph, int state, double newCost, Path parent) {
    	for( int i = 0; i < pathCount; i++ ) {
    		if(newCost <= paths.get(i).getCost()) {
    			Path newPath = new Path(morph, state, newCost, parent, this.constants);
    			paths.add(i, newPath);
    			// After the insert the list holds pathCount+1 entries, so index pathCount is the
    			// worst path.
    			paths.remove(pathCount);
    			break;
    		}
    	}
    }
    
    @Override
    public String toString() {
    	return getOriginalToString();
    }
    
    private String getOriginalToString() {
    	StringBuilder sb = new StringBuilder();
    	for (Path p : paths) {
    		if( p.getMorph() == -1)
    			sb.append(p.getMorph());
    		else
    			for (byte b : this.constants.allMorphs[p.getMorph()])
			    	sb.append(this.constants.customCharsetIndex[b & 0xFF]);
    		
    		sb.append(" ");
    		sb.append(Integer.toString(p.getState()));
    		sb.append(" ");
    		sb.append(p.getJumpCost());
    		sb.append("\n");
    	}
    	return sb.toString();
    }
    
    private String getDebugToString() {
    	StringBuilder sb = new StringBuilder();
    	for (Path p : paths) {
    		if( p.getMorph() == -1)
    			sb.append(p.getMorph());
    		else
    			for (byte b : this.constants.allMorphs[p.getMorph()])
			    	sb.append(this.constants.customCharsetIndex[b & 0xFF]);
    		
    		sb.append(" ");
    		sb.append(Integer.toString(p.getState()));
    		sb.append(" ");
    		sb.append(p.getJumpCost());
    		// Follows parent links until null, listing the states from this path back to its first
    		// step.
    		for(Path par = p; par != null; par = par.getParent())
    			sb.append(" | "+par.getState());
    		sb.append("\n");
    	}
    	return sb.toString();
    	
    }

}
