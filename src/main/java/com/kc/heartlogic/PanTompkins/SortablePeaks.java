package com.kc.heartlogic.PanTompkins;

/**
 * A candidate peak: its position in the candidate list and its height, ordered by height.
 */
public class SortablePeaks implements Comparable<SortablePeaks> {
    private final int id;
    private final double height;

    public SortablePeaks(int id, double height) {
        this.id = id;
        this.height = height;
    }

    public int getID() {
        return id;
    }

    @Override
    public int compareTo(SortablePeaks o) {
        // Ascending by height only. Equal heights compare as 0 whatever their ids.
        return Double.compare(height, o.height);
    }
}
