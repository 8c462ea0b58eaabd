/**
 * Fixed-point trigonometry, 1 << 20 = 1.0, for whole degrees, and the game's random numbers.
 */
public final class MathUtil {
    public static long seed;

    public static final int sin(int degrees) {
        // % 360 keeps the sign, so -30 stays -30; floor of x + 0.5 rounds to the nearest step.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees % 360)) * (1 << 20) + 0.5);
    }

    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    // The next bits random bits, 0 to 2^bits - 1, of a 48-bit linear congruential generator.
    public static final int nextInt(int bits) {
        // Multiplier, addend and mask as in java.util.Random; seed is shared by every caller.
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) (seed >>> (48 - bits));
    }
}
