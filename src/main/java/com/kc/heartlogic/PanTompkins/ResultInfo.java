package com.kc.heartlogic.PanTompkins;

import java.util.ArrayList;

/**
 * What PanTompkins finds: the heart rate, the R-peak indices, the candidate peak indices and, per
 * candidate, the signal level, noise level and threshold on the integrated (ss) and filtered (fs)
 * signals.
 */
public class ResultInfo {
    public int hr;
    /**
     * All lists start empty rather than null. rPeaks and locs_out hold sample indices.
     */
    public ArrayList<Integer> rPeaks = new ArrayList<>();
    public ArrayList<Integer> locs_out = new ArrayList<>();
    public ArrayList<Double> sigL_ss = new ArrayList<>();
    public ArrayList<Double> noiseL_ss = new ArrayList<>();
    public ArrayList<Double> thrs_ss = new ArrayList<>();
    public ArrayList<Double> sigL_fs = new ArrayList<>();
    public ArrayList<Double> noiseL_fs = new ArrayList<>();
    public ArrayList<Double> thrs_fs = new ArrayList<>();
}
