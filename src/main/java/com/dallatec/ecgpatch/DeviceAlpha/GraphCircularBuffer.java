/*
 * Holds decoded samples for one plotted trace in a 2000-slot ring. addToBuffer writes at writePtr.
 * getDataToDraw copies sizePlot samples from readPtr into a linear array, can replace filler
 * markers with neighbouring values and median-filter the copy, then advances readPtr and returns
 * the window as doubles. resetBuffer drops unread samples by moving readPtr up to writePtr.
 */
package com.dallatec.ecgpatch.DeviceAlpha;

import android.util.Log;

import com.dallatec.ecgpatch.utility.HeartRateSensor;
import com.dallatec.ecgpatch.utility.MedianFilter;

import java.util.ArrayList;
import java.util.List;

public class GraphCircularBuffer {
    private static final String TAG = GraphCircularBuffer.class.getSimpleName();

    public String bufferName = "";
    public int readPtr = 0;
    public int writePtr = 0;
    public List<Integer> lastPlottingSize = new ArrayList<>();

    int [] bufferPlot;


    public GraphCircularBuffer(String name) {
        bufferName = name;
        initialParams();
    }

    public void initialParams() {
        // Reinitialising discards stored samples and puts both pointers back at slot 0.
        bufferPlot = new int[2000];
        readPtr = 0;
        writePtr = 0;
    }

    public void resetBuffer() {
        readPtr = writePtr;
    }

    public int getBufferLen(){
        return bufferPlot.length;
    }

    public int[] getBufferPlot(){
        return bufferPlot;
    }

    public void addToBuffer(List<Integer> values) {
        for(int i = 0; i < values.size(); i++) {
            bufferPlot[writePtr] = values.get(i);
            // writePtr wraps to 0 after slot 1999.
            writePtr = (++writePtr) % bufferPlot.length;
        }


        Log.d(TAG, bufferName + " - values.len:" + values.size() + ",  writePtr:" + writePtr + ", cur_readPtr:" + readPtr);
    }

    public double[] getDataToDraw(int sizePlot, boolean isToApplyMedianFilter) {
        int[] orderedBufferPlot = new int[bufferPlot.length];
        // Example: readPtr 1900 with sizePlot 250 copies slots 1900 to 1999, then 0 to 149, and
        // the new readPtr is 150. A sizePlot above the buffer length makes arraycopy throw.
        if((readPtr+sizePlot) < bufferPlot.length) {
            System.arraycopy(bufferPlot,readPtr,orderedBufferPlot,0,sizePlot);
        }
        else {
            int len = bufferPlot.length - readPtr;
            System.arraycopy(bufferPlot,readPtr,orderedBufferPlot,0,len);
            System.arraycopy(bufferPlot,0,orderedBufferPlot,len,sizePlot-len);
        }


        if(isToApplyMedianFilter){
            // fill missing samples with the neighbouring value
            // it should be applied before the median filter
            if(HeartRateSensor.checkSampleIsInFakePacket(orderedBufferPlot,0, 1)){ // window starts with a fake value, fill backwards
                // Back-fill from the end: each marker takes the slot after it, so a leading run of
                // markers becomes the first real value that follows.
                for(int i = orderedBufferPlot.length - 2;i>=0; i--) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(orderedBufferPlot, i, 1)){
                        orderedBufferPlot[i] = orderedBufferPlot[i + 1];
                    }
                }
            }else {
                // Forward-fill: each marker copies the slot before it, so 5, marker, marker, 9
                // becomes 5, 5, 5, 9.
                for(int i =1;i < orderedBufferPlot.length ; i++) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(orderedBufferPlot, i, 1)) {
                        orderedBufferPlot[i] = orderedBufferPlot[i-1];
                    }
                }
            }


            // applying median filter
            orderedBufferPlot = MedianFilter.execute(orderedBufferPlot, new int[orderedBufferPlot.length]);
        }

        // increasing the read pointer
        readPtr = (readPtr + sizePlot) % bufferPlot.length;
        Log.d(TAG, bufferName + " - drawRT - new readPtr:" + readPtr + ", sizePlot:" + sizePlot);

        // Only the first sizePlot slots of the copy are returned; the rest of the copy stays zero.
        double[] dPoints = new double[sizePlot];
        int j = 0;
        for(int i=0;i<sizePlot;i++) {
            // Markers still present, as when no filter was requested, become Double.MAX_VALUE
            // instead of a sample value.
            if((HeartRateSensor.checkSampleIsInFakePacket(orderedBufferPlot,i, 1))){
                dPoints[j] = Double.MAX_VALUE;
            }else {
                dPoints[j] = orderedBufferPlot[i];
            }

            j++;
        }


        return dPoints;

    }

}
