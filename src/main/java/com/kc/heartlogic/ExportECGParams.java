/*
 * Wraps a list of Float arrays of ECG values in a package-private field set by the constructor.
 */
package com.kc.heartlogic;

import java.util.ArrayList;

public class ExportECGParams {
    ArrayList<Float[]> ecgList;
    public ExportECGParams(ArrayList<Float[]> ecgList) {
        this.ecgList = ecgList;
    }
}
