/*
 * Averages angles in degrees by storing each as a unit vector (cos, sin) in a ring buffer of
 * capacity slots and keeping a running vector sum. The mean heading is the atan2 of that sum, so
 * 350 and 10 average to about 0 rather than 180.
 */
package app.geo;

/**
 * Provides a running circular average over the most recently added angles.
 *
 */
public final class RunningHeadingAverage {

    private final float[][][] history;
    private final float[][] sums;

    private final int capacity;
    private int count;
    private int index;

    public final float addAngle(float angle) {
        // Once the buffer is full, the oldest vector at index is subtracted from the sum before
        // its slot is overwritten.
        if (this.count == this.capacity) {
            float[] fArr = this.sums[0];
            fArr[0] = fArr[0] - this.history[this.index][0][0];
            fArr[1] = fArr[1] - this.history[this.index][0][1];
        }
        else {
            this.count++;
        }
        this.history[this.index][0][0] = (float) Math.cos(Math.toRadians(angle));
        this.history[this.index][0][1] = (float) Math.sin(Math.toRadians(angle));
        float[] fArr = this.sums[0];
        float f2 = fArr[0] + this.history[this.index][0][0];
        fArr[0] = f2;
        fArr[1] = fArr[1] + this.history[this.index][0][1];
        this.index++;
        if (this.index >= this.capacity) {
            this.index = 0;
        }
        // Result lies in (-180, 180], e.g. a single 270 comes back near -90.
        return (float) Math.toDegrees(Math.atan2(this.sums[0][1], this.sums[0][0]));
    }

    public RunningHeadingAverage(int length) {
        super();
        this.capacity = length;
        this.count = 0;
        this.index = 0;
        this.history = new float[capacity][][];
        for (int i = 0; i < capacity; i++) {
            history[i] = new float[][] { new float[2] };
        }
        this.sums = new float[][] { new float[2] };
    }

}
