package com.github.quavobex.jdsp.signal;

import org.apache.commons.math3.util.MathArrays;

/**
 * Performs convolution operation on 2 input signals.
 *
 */
public class Convolution {

    private double[] signal;
    private double[] kernel;
    private double[] output;

    /**
     * Convolution Class constructor
     *
     * @param signal Input signal to convolve
     * @param kernel Kernel to convolve with
     */
    public Convolution(double[] signal, double[] kernel){
        this.signal = signal;
        this.kernel = kernel;
        this.output = null;
    }

    /**
     * Perform convolution operation on input array and kernel
     *
     * @param mode Mode of convolution. Can be full, same or valid
     * @return Array after convolution based on mode
     */
    public double[] convolve(String mode){
        double[] intermediate = MathArrays.convolve(this.signal, this.kernel);
        if(mode.equals("full")) {
            this.output = intermediate;
        }
        else if(mode.equals("same")){
            this.output = new double[this.signal.length];
            for(int i=0, j=Math.abs(intermediate.length - this.signal.length)/2; i< this.output.length; i++, j++){
                this.output[i] = intermediate[j];
            }
        }
        else if(mode.equals("valid")){
            this.output = new double[this.signal.length - this.kernel.length + 1];
            for(int i=0, j=this.kernel.length - 1; i<this.output.length; i++, j++){
                this.output[i] = intermediate[j];
            }
        }
        else{
            throw new IllegalArgumentException("convolve modes can only be full, same or valid");
        }
        return this.output;
    }

}
