/*
 * Stand-in for the native detector's output: it holds copies of the four arrays that
 * process_step was given, so a host can see what the detector was fed.
 */
package adas.swig;

import java.util.Arrays;

public class DetectorOutput {

    private final double[] acc;
    private final double[] linearAcc;
    private final double[] gyro;
    private final double[] gps;

    DetectorOutput(double[] acc, double[] linearAcc, double[] gyro, double[] gps) {
        this.acc = acc.clone();
        this.linearAcc = linearAcc.clone();
        this.gyro = gyro.clone();
        this.gps = gps.clone();
    }

    public double[] getAcc() {
        return acc;
    }

    public double[] getLinearAcc() {
        return linearAcc;
    }

    public double[] getGyro() {
        return gyro;
    }

    public double[] getGps() {
        return gps;
    }

    @Override
    public String toString() {
        return "DetectorOutput{acc=" + Arrays.toString(acc) + ", linearAcc=" + Arrays.toString(linearAcc)
                + ", gyro=" + Arrays.toString(gyro) + ", gps=" + Arrays.toString(gps) + "}";
    }
}
