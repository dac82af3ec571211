package amorphous.model;

import amorphous.Constants;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The interface for a class in the lexicon. A class could for example contain
 * information about it's size, frequency and morphs. A state contains a
 * symbol-map that keeps information of its own set of morphs. Each key in the
 * symbol-map corresponds to an unique symbol (character) and index of
 * custom-charset file. The value of each key corresponds to the number of
 * morphs that contain that symbol (called symbol-count).
 */
public interface State extends Serializable {
    /**
     * The sum of the frequencies of the state's morphs.
     */
    public double classFrequency();

    /**
     * The number of distinct morphs, returned as a double.
     */
    public double classSize();

    public void addMorph(Morphable m, Constants constants);

    public void removeMorph(Morphable m, Constants constants);

    public void increaseMorphCount(int id, double frequency, int wordIndex,
            int segIndex, int posIndex, Constants constants);

    /**
     * frequency is added, so callers pass a zero or negative amount to decrease.
     */
    public void decreaseMorphCount(int id, double frequency, int wordIndex, Constants constants)
            throws Exception;

    public Morphable getMorph(int morphId);

    public List<Morphable> getMorphList();

    public boolean hasMorph(Integer id);

    /**
     * Keys are symbol bytes, plus one extra key counting the morphs.
     */
    public Map<Byte, Integer> getSymbolMap();
}
