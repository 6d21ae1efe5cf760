package com.kc.heartlogic.ObsoloteADCCompat;

import android.util.Log;

import com.kc.heartlogic.LibConfig;

/**
 * Stateful filter over a rolling 151-sample window held in Old_Data. Instance state carries across
 * median() calls, so reuse an instance only for one continuous stream.
 */
public class Preprocess {

    private static final String TAG = "Preprocess";
    private final int bits;
    /**
     * Both trees have 2^bits slots, so every input sample must lie between 0 and 2^bits - 1; a
     * larger value indexes past the array.
     */
    private int[] sampleTree;       // sample value histogram tree
    private int[] sampleTreeH;      // peak window histogram tree

    private int h_60s[] = new int [60];     // peak count per second
    private int peak[] = new int [8];       // peak score slots
    private int []Old_Data = new int [151];

    private int sampleInSecond =0;
    private int sec_h = 0;          // time indicate 1sec
    private int flag_h = 0;         //flag peak time
    private int peak_index = 0;
    private int  sum_peak = 0;
    private int flagStartIndex = 0;
    private int index = 0;     //Rolling index
    private double z_th =0.0;       //peak threshhold

    private int time_init = 0;

    public Preprocess() {
        this.bits = LibConfig.getSampleBitCount();
        // The tree sizes are fixed from LibConfig.getSampleBitCount() at construction, so changing
        // the bit count affects only instances created afterwards.
        this.sampleTree = new int[power_of2(bits)];
        this.sampleTreeH = new int[power_of2(bits)];
    }

    public int power_of2(int in){
        return 1 <<in;
    }

    public int[] median(int[] sample, int size) {
        int[] result = new int[size];
        int bits = this.bits;
        for (int index = 0; index < size; index++) {
            // Rank 76 of the 151-sample window is its median. Rank 19 is the median of the 37 most
            // recent samples held in sampleTreeH.
            int size_a = 76, kth = 19;      // ranks searched in the two trees
            int k = 0, kH = 0, j = 0, jH = 0,pH = 0;
            for (int b = 1; b <= this.bits; b++) {
                if (sampleTree[power_of2(b-1) + k] >= size_a) {
                    k = 2 * k + 1;
                    j += power_of2(bits - b);
                } else {
                    size_a -= sampleTree[power_of2(b-1) + k];
                    k = 2 * k;
                }

                if (sampleTreeH[power_of2(b-1)+ kH] >= kth) {
                    kH = 2 * kH + 1;
                    jH += power_of2(bits - b);
                } else {
                    kth -= sampleTreeH[power_of2(b-1) + kH];
                    kH = 2 * kH;
                }
            }
            // The output is the sample 75 positions back minus the window median, plus 100, so the
            // result is delayed by 75 samples and the baseline sits at 100. Adding 151 wraps the
            // ring index.
            if (this.index >= 75)
                result[index] = Old_Data[this.index-75] -j +100;    //median filter
            else
                result[index] = Old_Data[this.index-75+151] -j +100;    //median filter, offset by 100

            // start peak search
            if (this.index >= 18)
                pH = Math.abs(Old_Data[this.index-18] -jH    );// history data search
            else
                pH = Math.abs(Old_Data[this.index-18+151] -jH    );
            // data pushing to current data tree
            k = sample[index];
            // Insertion and both removals use the same bit walk, so each sample's counts are
            // cancelled exactly when it leaves a window.
            kH = this.bits;

            j = power_of2(kH-1);
            for(int i = kH; i>= 1; i--)
            {
                if ((k&1) == 1)
                {
                    k= k >>>1;
                    sampleTree[k + j]++;
                    sampleTreeH[k + j]++;
                }
                else{
                    k= k >>>1;
                    }
                if( k==0)
                    break;
                j = j>>>1;
            }

            // old data remove
            k = Old_Data[this.index];

            kH = this.bits;
            j = power_of2(kH-1);
            for(int i = kH; i>= 1; i--)
            {
                if ((k&1) == 1)
                {
                    k= k >>>1;
                    sampleTree[k + j]--;
                }
                else
                    {k= k >>>1;}
                if( k== 0)
                    break;
                j = j>>>1;
            }
            // clear old peak histogram
            if (this.index >= 37)
                k = Old_Data[this.index-37];
            else
                k = Old_Data[this.index-37+151];

            kH = this.bits;
            j = power_of2(kH-1);
            for(int i = kH; i>= 1; i--)
            {
                if ((k&1) == 1)
                {
                    k= k >>>1;
                    sampleTreeH[k+j]--;
                }
                else
                    k= k >>>1;
                if( k == 0)
                    break;
                j = j>>>1;
            }
            // replace data rolling index ++
            Old_Data[this.index] = sample[index];
            this.index++;
            if( this.index >=151 )          // wrap the rolling index
                this.index = 0;

            // timing update per 1sec
            if(sampleInSecond == 200) {
                sampleInSecond = 0;
                sec_h++;
                time_init++;    // seconds since the start; peaks are searched once the threshold has filled its 8 slots
                if( sec_h ==60)
                    sec_h = 0;
                // update the peak threshold every other second
                if ((sec_h & 1) == 1) {
                    sum_peak += peak[peak_index];

                    // The threshold is the sum of the eight peak slots divided by 14.4. For
                    // example, slot totals of 144 give z_th = 10.
                    z_th = sum_peak /14.4;

                    Log.d(TAG, "Z_th : " + z_th);
                    // advance to the next peak slot and drop its old score
                    peak_index++;
                    peak_index &=7;
                    sum_peak -= peak[peak_index];
                    // A freshly opened slot starts at a score of 5, not zero.
                    peak[peak_index] = 5;
                }

                // reset this second's peak count
                h_60s[sec_h] = 0;
            }
            //peak compare
            if( pH >peak[peak_index])
                peak[peak_index] = pH;
            sampleInSecond++;
            if( time_init > 18){
                if((pH > z_th) & (flag_h == 0))  {
                    for( int i = 0; i< 60; i++)
                        h_60s[i]++;
                    flag_h = 1;
                    flagStartIndex = index;
                }
                if( flag_h ==1)
                {
                    // 50 samples is 0.25 s at 200 Hz; after that a new peak may be flagged.
                    if( index -flagStartIndex >50)          // 50 samples = 0.25sec
                        flag_h = 0;
                }
            }
        }
        // Shifting by the buffer size keeps flagStartIndex relative to the start of the next
        // buffer.
        flagStartIndex -= size;
        return result;
    }

}
