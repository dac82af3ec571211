/*
 * A node of a path through the Viterbi lattice: a morph, its class state and the accumulated cost,
 * linked to a parent so that a full segmentation is read by walking parents back to a start node
 * with no parent. The jump fields are scratch values that NPathsSimAnn writes onto a predecessor
 * while scoring a target cell. compareTo orders paths by that jump cost for its sorts.
 */
package amorphous.algorithm;

import amorphous.Constants;

public class Path implements Comparable {

    /**
     * morph index
     */
    private int morph;
    /**
     * Hidden state index
     */
    private int state;
    /**
     * Path cost (considers the jump morph and the hidden state)
     */
    private double cost;
    /**
     * morph index used to jump to the current hidden state
     */
    private int jumpMorph;
    /**
     * Path jump cost - used by NPathsSimAnn
     */
    private double jumpCost;
    /**
     * Previous node on the path; null marks the start of the word.
     */
    private Path parent;
    /**
     * Used only by toString to render the morph.
     */
    private final Constants constants;

    /**
     * Infinite cost and -1 indices mark an empty slot that holds no path.
     */
    public Path(Constants constants) {
        morph = -1;
        state = -1;
        cost = Double.POSITIVE_INFINITY;
        jumpMorph = -1;
        jumpCost = Double.POSITIVE_INFINITY;
        parent = null;
        this.constants = constants;
    }

    /**
     * jumpMorph and jumpCost keep Java's defaults of 0 and 0.0 here, not -1 and infinity.
     */
    public Path(int morph, int state, double cost, Path parent, Constants constants) {
        this.morph = morph;
        this.state = state;
        this.cost = cost;
        this.parent = parent;
        this.constants = constants;
    }

    public int getMorph() {
        return morph;
    }

    public void setMorph(int morph) {
        this.morph = morph;
    }

    public Path getParent() {
        return parent;
    }

    public void setParent(Path parent) {
        this.parent = parent;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getJumpMorph() {
        return jumpMorph;
    }

    public void setJumpMorph(int jumpMorph) {
        this.jumpMorph = jumpMorph;
    }

    public double getJumpCost() {
        return jumpCost;
    }

    public void setJumpCost(double jumpCost) {
        this.jumpCost = jumpCost;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (morph == -1) {
            sb.append(morph);
        } else {
            // b & 0xFF turns the signed byte into an index from 0 to 255.
            for (byte b : constants.allMorphs[morph]) {
                sb.append(constants.customCharsetIndex[b & 0xFF]);
            }
        }
        sb.append(" ");
        sb.append(Integer.toString(state));
        sb.append(" ");
        sb.append(cost);
        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {
        // Compares jumpCost, not cost; an argument that is not a Path throws ClassCastException.
        double anotherCost = ((Path) o).getJumpCost();
        if (jumpCost < anotherCost) {
            return -1;
        }

        if (jumpCost > anotherCost) {
            return 1;
        }

        return 0;
    }
}
