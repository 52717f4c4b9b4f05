package app.core;

/**
 * The scan geometry a session's decoder works with: lines, samples per line, inner radius,
 * sector angle, steering angle (rad) and the sample rate per depth index.
 */
public class ProbeChannel {
    protected int dataWidth, dataHeight;
    protected double innerRadius, angleSpan, steerAngle;
    protected float[] weights;

    public void setup(int dataWidth, int dataHeight, double innerRadius, double angleSpan, double steerAngle, float[] weights) {
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.innerRadius = innerRadius;
        this.angleSpan = angleSpan;
        this.steerAngle = steerAngle;
        this.weights = weights;
    }
}
