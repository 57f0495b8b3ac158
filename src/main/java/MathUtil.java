public final class MathUtil
{

    public static int sin(int i)
    {
        // A full turn is 512 steps, so the index wraps with a 0x1ff mask.
        return sinTable[i & 0x1ff];
    }

    public static int cos(int i)
    {
        // A quarter turn of 128 steps shifts sine into cosine.
        return sinTable[i + 128 & 0x1ff];
    }

    public static int approachAngle(int i, int j)
    {
        // Adds half a turn before taking the shortest signed difference, which is kept within -256
        // to 256.
        i += 256;
        int k;
        if((k = (j &= 0x1ff) - (i &= 0x1ff)) >= 0)
        {
            if(k > 256)
                k -= 512;
        } else
        if(k < -256)
            k += 512;
        return j + k & 0x1ff;
    }

    public static int nextRandom()
    {
        // Linear congruential step; the upper bits above bit 16 are returned because the low bits
        // repeat quickly.
        return (int) ((randomSeed = randomSeed * 0x41c64e6dL + 12345L) >> 16);
    }

    public static int randomBelow(int i)
    {
        // abs keeps the result non-negative, except for Integer.MIN_VALUE, which abs leaves
        // negative; i must be non-zero.
        return abs(nextRandom()) % i;
    }

    public static int randomRange(int i, int j)
    {
        if(i == j)
            return i;
        return i + abs(nextRandom()) % (j - i);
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

    public static int abs(int i)
    {
        if(i >= 0)
            return i;
        return -i;
    }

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
            velocities[k] += (targets[k] - positions[k]) * 20;
            positions[k] += velocities[k] >> 8;
            // Multiplying by 192/256 keeps three quarters of the velocity each step as damping.
            velocities[k] = velocities[k] * 192 >> 8;
        }

    }

    static int[] sinTable;
    static byte[] atanTable;
    static long randomSeed;

    public MathUtil()
    {
    }

}
