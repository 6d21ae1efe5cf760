/*
 * Normalises both coefficient lists by a[0], pads the signal at both ends, filters it forward,
 * reverses it, filters it again and reverses it back, then cuts off the padding. steadyState
 * supplies the starting state, which filter scales by each pass's first sample.
 */
package com.kc.heartlogic.PanTompkins.filtfilt;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

import java.util.ArrayList;

/**
 * Zero-phase forward-backward IIR filtering, as MATLAB's filtfilt: the signal is extended at both
 * ends by odd reflection of 3*(nfilt-1) samples, and each pass starts from the filter's steady
 * state scaled by the first sample.
 */
public class Filtfilt {

    public static ArrayList<Double> doFiltfilt(ArrayList<Double> b, ArrayList<Double> a, ArrayList<Double> x) {
        // Coefficients past the end of the shorter list stay 0, so both arrays have nfilt entries.
        int nfilt = Math.max(a.size(), b.size());
        double[] bn = new double[nfilt];
        double[] an = new double[nfilt];
        for (int i = 0; i < b.size(); i++)
            bn[i] = b.get(i) / a.get(0);
        for (int i = 0; i < a.size(); i++)
            an[i] = a.get(i) / a.get(0);
        // For a second-order filter (nfilt 3) the pad is 6 samples, but a 4-sample signal allows
        // only 3. x must hold at least one sample, since x.get(0) follows.
        int nfact = Math.min(3 * (nfilt - 1), x.size() - 1);
        double[] zi = steadyState(bn, an);

        double[] y = new double[x.size() + 2 * nfact];
        double first = x.get(0);
        double last = x.get(x.size() - 1);
        for (int i = 0; i < nfact; i++) {
            // With nfact 3, y[0] = 2*first - x[3] and y[2] = 2*first - x[1], so the front pad
            // mirrors the signal through its first point and runs smoothly into it. The end pad
            // mirrors through the last point in the same way.
            y[i] = 2 * first - x.get(nfact - i);
            y[nfact + x.size() + i] = 2 * last - x.get(x.size() - 2 - i);
        }
        for (int i = 0; i < x.size(); i++)
            y[nfact + i] = x.get(i);

        y = filter(bn, an, zi, y);
        reverse(y);
        // The second pass runs over the reversed output and cancels the first pass's phase shift;
        // the final reverse puts the samples back in time order.
        y = filter(bn, an, zi, y);
        reverse(y);

        ArrayList<Double> out = new ArrayList<>(x.size());
        for (int i = 0; i < x.size(); i++)
            out.add(y[nfact + i]);
        return out;
    }

    /**
     * The final state of a step response: solves (I - A) zi = b[1..] - a[1..] * b[0] for the
     * transposed direct-form II state.
     */
    private static double[] steadyState(double[] b, double[] a) {
        int n = b.length - 1;
        // With only b[0] the filter is a pure gain and has no state.
        if (n == 0)
            return new double[0];
        double[][] m = new double[n][n];
        double[] rhs = new double[n];
        for (int i = 0; i < n; i++) {
            // Row i encodes a[i+1]*zi[0] + zi[i] - zi[i+1] = b[i+1] - a[i+1]*b[0]. Row 0 therefore
            // has 1 + a[1] on its diagonal, and the last row has no zi[i+1] term.
            m[i][0] = a[i + 1];
            m[i][i] += 1;
            if (i + 1 < n)
                m[i][i + 1] = -1;
            rhs[i] = b[i + 1] - a[i + 1] * b[0];
        }
        return new LUDecomposition(new Array2DRowRealMatrix(m)).getSolver().solve(new ArrayRealVector(rhs)).toArray();
    }

    private static double[] filter(double[] b, double[] a, double[] zi, double[] x) {
        int n = zi.length;
        double[] z = new double[n];
        for (int i = 0; i < n; i++)
            z[i] = zi[i] * x[0];
        double[] y = new double[x.length];
        for (int k = 0; k < x.length; k++) {
            // In transposed direct form II, the output is b[0]*x[k] plus the first state. Each
            // state is then updated from the current input, the current output and the next state.
            y[k] = b[0] * x[k] + (n > 0 ? z[0] : 0);
            for (int i = 0; i < n; i++)
                z[i] = b[i + 1] * x[k] - a[i + 1] * y[k] + (i + 1 < n ? z[i + 1] : 0);
        }
        return y;
    }

    private static void reverse(double[] y) {
        for (int i = 0, j = y.length - 1; i < j; i++, j--) {
            double t = y[i];
            y[i] = y[j];
            y[j] = t;
        }
    }
}
