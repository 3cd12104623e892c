package com.welmeto.sigtrax.classes;

import java.util.ArrayList;

/**
 * A sliding window of angles stored in radians. The mean is the direction of the summed unit
 * vectors, so it behaves correctly across the ±180° seam.
 */
public class AngleAverager
{
    /**
     * NaN only until the first recompute.
     */
    private double mean = Double.NaN;
    private double[] buffer;
    private int size;
    private int index;
    private boolean filled;

    public AngleAverager(int size)
    {
        /* set the size of the averaging window.
               @param size The number of points to average. */
        this.size = size;
        this.index = 0;
        buffer = new double[size];
    }

    private void reset(int size)
    {
        /* reset to the new size.
           @param The new size of the averaging window. */

        this.size = size;
        this.index = 0;
        buffer = new double[size];
        mean = Double.NaN;
        filled = false;
    }

    /**
     * Until the buffer wraps once, only the slots written so far count. With no samples both sums
     * are 0, and atan2(0, 0) gives 0, not NaN. For example, 350° and 10° sum to sin ≈ 0 and cos ≈
     * 1.97, so the mean is 0° rather than 180°.
     */
    private void recomputeMean()
    {
        // Compute the mean angle using the sine and cosine trick. This works
        // no matter where the zero
        // is located in the coordinate system.
        int numSummands = size;
        if (!filled)
        {
            numSummands = index;
        }

        if (numSummands == 1)
        { // nothing to compute, just return the 1st element.
            mean = buffer[0];
            return;
        }

        double sum_sin = 0.0;
        double sum_cos = 0.0;
        for (int i = 0; i < numSummands; ++i)
        {
            sum_sin += Math.sin(buffer[i]);
            sum_cos += Math.cos(buffer[i]);
        }
        mean = Math.atan2(sum_sin, sum_cos);
    }

    public double getAverageDegrees()
    {
        // Compute the average of the angles that have been added and return
        // the mean in degrees [-180 180].

        return Math.toDegrees(getMeanRadians());
    }

    public void addDegrees(double theta)
    {
        // Add theta as an angle in degrees. Do this if you were planning on
        // calling getAverageDegrees().

        addRadians(Math.toRadians(theta));
        recomputeMean();
    }

    /**
     * Shrinking keeps the newSize most recent samples, read backward from the last one written.
     * Growing re-adds every sample into a fresh buffer. Either way only written slots are
     * re-added, oldest first. A resize to the same size clears every sample.
     */
    public void resize(int newSize)
    {
        if (newSize < this.size)
        {
            ArrayList<Double> samples = new ArrayList<Double>();

            // as this is a circular buffer we need to get the indices correct.
            int tempIdx = (index - 1) < 0 ? this.size - 1 : index - 1;
            int count = filled ? newSize : Math.min(newSize, index);
            while (count-- > 0)
            {
                samples.add(0, buffer[tempIdx]);
                tempIdx = (tempIdx - 1) < 0 ? this.size - 1 : tempIdx - 1;
            }

            // Now clear everything out and reanalyze
            reset(newSize);
            for (Double it : samples)
            {
                addRadians(it);
            }

            this.size = newSize;
            if (this.index > this.size)
            {
                this.index = 0;
            }
        }
        else if (newSize > this.size)
        {
            // throw the samples written so far into a vector, oldest first
            ArrayList<Double> samples = new ArrayList<Double>(newSize);
            for (int i = filled ? -size : -index; i < 0; i++)
            {
                samples.add(buffer[(index + i + size) % size]);
            }

            // clear everything
            reset(newSize);

            // readd everything back in
            for (Double it : samples)
            {
                addRadians(it);
            }

            this.size = newSize;
            filled = false;
        }
        else
        {
            reset(this.size);
        }

    }

    public double getMeanRadians()
    {
        // Compute the average of the angles that have been added and return
        // the mean in radians [-pi pi].
        recomputeMean();

        return mean;
    }


    /**
     * Once the buffer is full, each call overwrites the oldest slot. filled becomes true when
     * index wraps to 0.
     */
    public void addRadians(double theta)
    {
        // Add an angle (in radians). Remember to call getMeanRadians to return
        // the mean.
        buffer[index] = theta;
        if (index == size - 1)
        {
            index = 0;
            filled = true;
        }
        else
        {
            ++index;
        }

        recomputeMean();

    }
}
