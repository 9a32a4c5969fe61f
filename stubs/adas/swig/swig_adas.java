/*
 * Stand-in for the native driving-behaviour detector (the SWIG wrapper of the adas library),
 * which can't be had here. It detects nothing: each step returns what it was fed.
 */
package adas.swig;

public class swig_adas {

    public static void adas_jni_init() {
    }

    public static void adas_jni_exit() {
    }

    public static DetectorOutput process_step(double[] acc, double[] linearAcc, double[] gyro, double[] gps) {
        return new DetectorOutput(acc, linearAcc, gyro, gps);
    }
}
