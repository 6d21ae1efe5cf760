/*
 * Filters a stream of unsigned integer ECG samples and derives a heart rate, keeping every window
 * between calls so that consecutive chunks act as one continuous signal. median() subtracts a
 * running 151-sample median from a delayed sample, and in the same pass measures how far a sample
 * strays from a running 37-sample median to drive an adaptive beat threshold. HR() repeats the
 * 37-sample detector on its own buffers, treating every 200 samples as one second. It counts
 * threshold crossings into sliding 60-second totals, marks positions in public per-sample arrays
 * and returns beats per minute. The two methods share no state, so each must receive its own
 * stream chunk after chunk, in order.
 */
package com.dallatec.ecgpatch.utility;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Preprocess{

    private static final String TAG = Preprocess.class.getSimpleName();
    // for median filer
    private final int bits= Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET;
    /**
     * Bit-prefix count tree for the 151-sample window. Node 2^(i-1)+p counts window samples whose
     * top i-1 bits equal p and whose next bit is 1, so slots 1 to 2^bits-1 are used and slot 0
     * never is.
     */
    private int[] histogram = new int[power_of2(bits)];
    /**
     * Same tree over the most recent 37 samples, queried at rank 19.
     */
    private int[] histogramAlt = new int[power_of2(bits)];

    /**
     * Per-second beat counters: a detection adds one to all 60, and each second boundary clears
     * the slot for the new second, so a slot read just before clearing holds the beats of the last
     * 60 seconds.
     */
    private int[] h_60s=new int[60];
    /**
     * Largest deviation seen in each two-second slot, eight slots in a ring; the threshold is
     * built from the seven slots that are not current.
     */
    private int[] peak=new int[8];
    /**
     * Ring of the last 151 raw samples; index is the slot about to be overwritten, which holds the
     * oldest sample.
     */
    private int[] Old_Data=new int[151];
    private int i_h=0, sec_h=0;
    private int flag_h=0;
    private int peak_index=0;
    private int sum_peak=0;
    private int tf=0;
    private int index=0;
    private double z_th=0;
    private int time_init=0;

    //for HR
    private int[] histogramHr = new int[power_of2(bits)];

    private int[] h_60s_hr=new int[60];
    /**
     * Per-sample marks from the latest HR call: rIndexes where a refractory period ends, tfIndexes
     * at each crossing and i_rIndexes at the chosen R sample. HR replaces these arrays on each
     * call, so a reference taken earlier keeps the old marks.
     */
    public int[] rIndexes=new int[60];
    public int[] i_rIndexes=new int[60];
    public int[] tfIndexes=new int[60];

    private int[] peak_hr= {0,0,0,0,0,0,0,0};
    private int[] Old_Data_hr=new int[151];
    private int i_h_hr=0, sec_h_hr=0;
    private int flag_h_hr=0;
    private int heart_rate_hr=0;
    private int peak_index_hr=0;
    private int sum_peak_hr=0;
    private int tf_hr=0;
    private int index_hr=0;
    private double z_th_hr=0;
    private int time_init_hr =0;
    private int tempIR=0; // 지역 신호 크기
    private int tempIRindex=0;

    /**
     * Returns len filtered samples delayed by 75; NewData must hold at least len values, each in
     * 0..2^bits-1, so every tree index stays in range.
     */
    public int[] median(int[] NewData, int len) {
        int[] y = new int[len];

        for (int k = 0; k < len; k++) {
            // Median-------------------------------------------
            int i, j, rank = 76, x = 0, n = 0, k1 = 19, x1 = 0, n1 = 0;

            // Walks from the top bit: if the node for the current prefix holds at least rank
            // samples, the rank-th largest has a 1 here; otherwise those samples are subtracted
            // from rank and the 0 branch is taken. Rank 76 of 151 and 19 of 37 are medians, and a
            // rank no node satisfies falls to 0.
            for (i = 1; i <= bits; i++)// total bit no. of input data
            {
                if (histogram[power_of2(i - 1) + n] >= rank) {
                    n = 2 * n + 1;
                    x += power_of2(bits - i);
                } else {
                    rank = rank - histogram[power_of2(i - 1) + n];
                    n = 2 * n;
                }

                if (histogramAlt[power_of2(i - 1) + n1] >= k1) {
                    n1 = 2 * n1 + 1;
                    x1 += power_of2(bits - i);
                } else {
                    k1 = k1 - histogramAlt[power_of2(i - 1) + n1];
                    n1 = 2 * n1;
                }
            }

            // Output: sample delayed by 75 minus the running median, offset by 100
            if (this.index >= 75) {
                y[k] = Old_Data[this.index - 75] - x + 100;
            } else {
                y[k] = Old_Data[this.index + 151 - 75] - x + 100;
            }

            // QRS----------------------------------------------

            if (this.index >= 18)
                x1 = Old_Data[this.index - 18] - x1;
            else
                x1 = Old_Data[this.index + 151 - 18] - x1;
            x = Math.abs(x1);

            // Histogram update---------------------------------

            n = NewData[k];
            // Adds the sample from its low bit up: each 1 bit increments the node named by the
            // remaining higher bits at that level, stopping once no 1 bits remain. With bits 3,
            // value 5 (101) increments nodes 6 and 1.
            for (i = bits, j = power_of2(i - 1); i >= 1; i--, j >>>= 1) {
                if ((n & 1) == 1) {
                    n >>>= 1;
                    histogram[n + j] = histogram[n + j] + 1;
                    histogramAlt[n + j] = histogramAlt[n + j] + 1;
                } else
                    n >>>= 1;
                if (n == 0) break;
            }

            // Removes the sample leaving the 151 window; the zeros the buffer starts with touch no
            // node, so early removals cannot push a count below zero.
            n = Old_Data[this.index];
            for (i = bits, j = power_of2(i - 1); i >= 1; i--, j >>>= 1) {
                if ((n & 1) == 1) {
                    n >>>= 1;
                    histogram[n + j] = histogram[n + j] - 1;
                } else
                    n >>>= 1;
                if (n == 0) break;
            }

            // The new sample is already counted, so dropping the one 37 places back leaves the
            // last 37 buffered samples for the next query.
            if (this.index >= 37)
                n1 = Old_Data[this.index - 37];
            else
                n1 = Old_Data[this.index + 151 - 37];
            for (i = bits, j = power_of2(i - 1); i >= 1; i--, j >>>= 1) {
                if ((n1 & 1) == 1) {
                    n1 >>>= 1;
                    histogramAlt[n1 + j] = histogramAlt[n1 + j] - 1;
                } else
                    n1 >>>= 1;
                if (n1 == 0) break;
            }

            // Data buffer

            Old_Data[this.index++] = NewData[k];
            if (this.index >= 151) this.index = 0;

            // heart rate calculation
            if (i_h == 200) {              // a second
                i_h = 0;
                sec_h++;
                if (sec_h == 60) sec_h = 0;

                if ((sec_h & 0x01) == 1) {
                    sum_peak += peak[peak_index];
                    // sum_peak covers the seven non-current slots, so the threshold is about 0.49
                    // of their mean: seven peaks of 144 give 1008 / 14.4 = 70.
                    z_th = sum_peak / 14.4;
                    Log.d(TAG, "Z_th : " + z_th);
                    peak_index = (peak_index + 1) & 0x07;
                    // The reused slot leaves the sum before it restarts at 5, a floor so a quiet
                    // slot never contributes zero.
                    sum_peak -= peak[peak_index];
                    peak[peak_index] = 5;

                }

                h_60s[sec_h] = 0;
            }

            if (x > peak[peak_index]) // Peak for each second.
                peak[peak_index] = x;

            i_h++;

            // Heart beat detection
            if (time_init > 18) {
                // A crossing counts one beat, then flag_h blocks further counts until more than 50
                // samples after tf.
                if (x > z_th & flag_h == 0) {
                    for (int m = 0; m < 60; m++) h_60s[m]++;// 60 seconds
                    flag_h = 1;
                    tf = k;
                }

                if (flag_h == 1 && (k - tf) > 50) flag_h = 0; // 250 ms HRV
            }
        }
        // Rebases tf onto the next chunk's indices so k - tf keeps counting across calls: a beat
        // at k 990 of a 1000-sample chunk becomes -10 and clears at k 41.
        tf -= len;

        return y;
    }

    /**
     * Returns beats per minute as a char, 0 during warm-up or after an exception; results depend
     * on every earlier call, so chunks must arrive in order.
     */
    public char HR(int[] NewData, int len)
    { 
        int i = 0, j = 0, k = 0;
        try{
            int[] y = new int[len];
            rIndexes = new int[NewData.length];
            i_rIndexes = new int[NewData.length];
            tfIndexes = new int[NewData.length];

            for (k = 0; k < len; k++)
            {
                y[k]= NewData[k];  // 입력 복사

                int rank_hr = 19, x_hr = 0, n_hr = 0;
                for (i = 1; i <= bits; i++) // total bit no. of input data
                {
                    if (histogramHr[power_of2(i - 1) + n_hr] >= rank_hr)
                    {
                        n_hr = 2 * n_hr + 1;
                        x_hr += power_of2(bits - i);
                    }
                    else
                    {
                        rank_hr = rank_hr - histogramHr[power_of2(i - 1) + n_hr];
                        n_hr = 2 * n_hr;
                    }
                }

                // Deviation of the sample 18 places back from the 37-sample median, computed
                // before the new sample enters the tree.
                if (this.index_hr >= 18)
                    x_hr = Math.abs(Old_Data_hr[(this.index_hr-18)]-x_hr);
                else
                    x_hr = Math.abs(Old_Data_hr[(this.index_hr-18) + 151] -x_hr);

                n_hr = NewData[k];
                for (i = bits, j = power_of2(i - 1); i >= 1; i--, j >>>= 1)
                {
                    if ((n_hr & 1) == 1)
                    {
                        n_hr >>>= 1;
                        histogramHr[n_hr + j] = histogramHr[n_hr + j] + 1;
                    }
                    else
                        n_hr >>>= 1;
                    if (n_hr == 0) break;
                }

                if (this.index_hr >= 37)
                    n_hr = Old_Data_hr[(this.index_hr - 37)];
                else
                    n_hr = Old_Data_hr[(this.index_hr-37)+151];

                for (i = bits, j = power_of2(i - 1); i >= 1; i--, j >>>= 1)
                {
                    if ((n_hr & 1) == 1)
                    {
                        n_hr >>>= 1;
                        histogramHr[n_hr + j] = histogramHr[n_hr + j] - 1;
                    }
                    else
                        n_hr >>>= 1;

                    if (n_hr == 0) break;
                }


                //QRS detection
                // Data buffer
                Old_Data_hr[this.index_hr] = NewData[k];
                this.index_hr = this.index_hr + 1;
                if (this.index_hr >= 151) this.index_hr = 0;

                //Heart rate detection------------------------------

                if (i_h_hr == 200) {                     //a second
                    i_h_hr = 0;
                    sec_h_hr++;
                    if (sec_h_hr == 60) sec_h_hr = 0;
                    if ((sec_h_hr & 0x01) == 1)
                    {
                        sum_peak_hr += peak_hr[peak_index_hr];

                        z_th_hr = sum_peak_hr/16.0f;

                        peak_index_hr = (peak_index_hr + 1) & 0x07;
                        sum_peak_hr -= peak_hr[peak_index_hr];
                        peak_hr[peak_index_hr] = 2;

                    }

                    // The new second's slot is read just before clearing, so heart_rate_hr holds
                    // the beats of the last 60 seconds and changes only at second boundaries.
                    heart_rate_hr = h_60s_hr[sec_h_hr];
                    h_60s_hr[sec_h_hr] = 0;

                    Log.d(TAG, "z_th_hr = " + z_th_hr + ", index = " + peak_index_hr);

                }

                if (Math.abs(x_hr) > peak_hr[peak_index_hr])
                {
                    peak_hr[peak_index_hr] = Math.abs(x_hr);
                }
                i_h_hr++;

                // R Wave detecting : time initialization.
                if(k > 400) {
                    time_init_hr++;
                    if (Math.abs(x_hr) > z_th_hr & flag_h_hr == 0) {

                        for (int m = 0; m < 60; m++) h_60s_hr[m]++;
                        flag_h_hr = 1;
                        tf_hr = k;
                        Log.d(TAG, "z_h = " + Math.abs(x_hr) + ", z_th_hr = " + z_th_hr + ", tf_hr = " + tf_hr);

                        //R wave: from the sample before k, as y[k + 1] is not read yet
                        for (j = k - 1; (k - j) < 85; j--) {
                            if (j < 0) break;
                            if ((y[j] - y[j - 1]) * (y[j] - y[j + 1]) < 0) //local maxima
                            {
                                if (tempIR < y[j]) {
                                    tempIR  = y[j];
                                    tempIRindex = j;
                                }
                            }
                        }
                    }

                    //R wave
                    if (flag_h_hr == 1 && (k - tf_hr) > 50) {   // HRV R 지점
                        flag_h_hr = 0; // HRV
                        rIndexes[k] = 1;        // R 지점 매핑
                        if (tf_hr >= 0) tfIndexes[tf_hr] = 1; // a beat of the last chunk has no slot here
                        i_rIndexes[tempIRindex] = 1;
                        tempIR = 0;
                    }
                }

            }

            // Same rebasing as tf in median.
            tf_hr -= len;

            // Calculate Heart rate
            int result = 0;
            Log.d(TAG,"time_init_hr 00: " + time_init_hr);

            // time_init_hr also grows per sample inside the loop. Below 2000 the result stays 0,
            // and from 12000 on the 60-second count is the rate. Between them the count is scaled
            // to a minute: 30 beats at 6000 gives 30 * 200 * 60 / 6000 = 60.
            if(time_init_hr < 2000) {
                time_init_hr += len;
            }else if(time_init_hr >=  12000) {
                result = heart_rate_hr;
            }else{
                result = (int)Math.round((double) (heart_rate_hr * 200) * 60.0 / time_init_hr);
                time_init_hr += len;
            }

            String rSecs = "[";
            String tfSecs = "[";
            String log_Test = "[";
            int sum_RIndexes = 0;
            int sum_tfIndexes = 0;
            for(int n=0; n<rIndexes.length; n++) {
                sum_RIndexes += rIndexes[n];
                sum_tfIndexes +=  tfIndexes[n];
                // n * 5 turns a sample index into milliseconds at 200 samples per second.
                if(rIndexes[n] == 1) rSecs += (n * 5) + ",";
                if(tfIndexes[n] == 1) tfSecs += (n * 5) + ",";
                if(rIndexes[n] == 1 || tfIndexes[n] == 1) {
                    if(rIndexes[n]-tfIndexes[n] !=255)
                    {
                        log_Test +=  "\n" + rIndexes[n] + "-" + tfIndexes[n] + "=" + (rIndexes[n]-tfIndexes[n]) + ", ";
                    }
                }
            }
            rSecs += "]";
            tfSecs += "]";
            Log.d(TAG, "rIndexes.len: " + rIndexes.length + ", sum_RIndexes: " + sum_RIndexes + ", rSecs:" + rSecs);
            Log.d(TAG, "tfIndexes.len: " + tfIndexes.length + ", sum_tfIndexes: " + sum_tfIndexes + ", tfSecs:" + tfSecs);

            Log.d(TAG,"time_init_hr: " + time_init_hr + ", heart_rate_hr: " + heart_rate_hr + ", resultChar: " + (char)result + ", resultInt: " + result);
            // The cast keeps the low 16 bits as an unsigned value.
            return (char)result;

        }catch(Exception e) {
		    e.printStackTrace();
		    FirebaseCrashlytics.getInstance().recordException(e);
		    Log.e(TAG, "Exception: " + e.getMessage());
            return 0;
		}
    }


    /**
     * Java uses only the low five bits of a shift count, so only exponents 0 to 30 give a positive
     * result.
     */
    public int power_of2( int powerexp)
    {
        int r = 1;
        r = r << powerexp;
        return r;
    }

}
