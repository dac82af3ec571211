package amorphous.classgraph;

import java.util.Comparator;

public class MorphSortByFreq implements Comparator<MorphInfo> {

    /**
     * Orders morphs by descending frequency.
     *
     * @param   o1   First morph to be compared.
     * @param   o2   Second morph to be compared.
     *
     * @return  Difference between frequencies of the two morphs.
     */
    @Override
    public int compare(MorphInfo o1, MorphInfo o2) {
        // Non-negative counts cannot overflow here; ties keep their input order because
        // Collections.sort is stable.
        return o2.getFrequency() - o1.getFrequency();
    }

}
