/**
 * Provides integer math for a fixed-point game world where a full turn is 512 angle units:
 * table-driven sine and cosine, angle reflection, a shared pseudo-random generator, clamping
 * helpers, linear interpolation and a damped spring step.
 */
public final class MathUtil
{

    public static int sin(int angle)
    {
        // Masking with 0x1ff wraps any angle, negative ones included, into the 512 table entries.
        return sinTable[angle & 0x1ff];
    }

    public static int cos(int angle)
    {
        // Adding 128, a quarter of the 512-unit turn, turns the sine lookup into cosine.
        return sinTable[angle + 128 & 0x1ff];
    }

    public static int reflectAngle(int angle, int normal)
    {
        // Reversing the incoming direction by half a turn lets the reflection be normal plus the
        // wrapped difference between normal and reversed angle.
        angle += 256;
        int diff;
        if((diff = (normal &= 0x1ff) - (angle &= 0x1ff)) >= 0)
        {
            // The difference is wrapped into -256..256 so the mirrored angle goes the short way
            // round. Example: angle 0, normal 128 gives reversed 256, difference -128 and result
            // 0.
            if(diff > 256)
                diff -= 512;
        } else
        if(diff < -256)
            diff += 512;
        return normal + diff & 0x1ff;
    }

    public static int nextRandom()
    {
        // Linear congruential step on the shared seed; the result is the seed shifted right 16
        // bits, cut to an int.
        return (int) ((randomSeed = randomSeed * 0x41c64e6dL + 12345L) >> 16);
    }

    public static int randomBelow(int bound)
    {
        // abs keeps the result non-negative, except for Integer.MIN_VALUE, which abs leaves
        // negative; bound must be non-zero.
        return abs(nextRandom()) % bound;
    }

    public static int randomRange(int low, int high)
    {
        if(low == high)
            return low;
        // When high is greater than low the result lies in low..high-1, so high is exclusive.
        return low + abs(nextRandom()) % (high - low);
    }

    public static int max(int i, int j)
    {
        if(i >= j)
            return i;
        return j;
    }

    public static int min(int i, int j)
    {
        if(i <= j)
            return i;
        return j;
    }

    public static int abs(int value)
    {
        if(value >= 0)
            return value;
        return -value;
    }

    /**
     * Example: value 5 between start 0 and end 10 gives fraction 128, so from 100 to 200 yields
     * 150.
     */
    public static int interpolate(int value, int start, int end, int from, int to)
    {
        // The fraction is fixed-point with 256 as one, clamped to 0..256; start and end must differ.
        return from + min(max((value - start << 8) / (end - start), 0), 256) * (to - from) / 256;
    }

    // damped spring: velocities pull the positions toward the targets
    public static void springStep(int positions[], int targets[], int velocities[], int j)
    {
        for(int k = 0; k < positions.length; k++)
        {
            // Acceleration is twenty times the remaining distance; velocities is in 1/256 units of
            // position.
            velocities[k] += (targets[k] - positions[k]) * 20;
            positions[k] += velocities[k] >> 8;
            // Each step keeps 192/256, three quarters, of the velocity, which damps the motion.
            velocities[k] = velocities[k] * 192 >> 8;
        }

    }

    static int[] sinTable;
    static byte[] atanTable;
    /**
     * Shared by every nextRandom call, so all random helpers advance one sequence.
     */
    static long randomSeed;

    public MathUtil()
    {
    }

}
