/*
 * Checks the fixed-point sine and cosine, where ONE = 1 << 20 stands for 1.0, on angles below zero
 * and past a turn. Also checks that the seeded random generator covers its range and repeats for a
 * repeated seed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
    private static final int ONE = 1 << 20;

    @Test
    public void anglesBelowZeroAndPastATurnMatchTheirTurnInside() {
        // Rounding lets sin(30) miss ONE / 2 by one, but the other checks are exact. For example,
        // 390 % 360 = 30, and cos(720) becomes sin(810) = sin(90) = ONE.
        assertEquals(ONE / 2, MathUtil.sin(30), 1);
        assertEquals(MathUtil.sin(30), MathUtil.sin(390));
        assertEquals(-MathUtil.sin(30), MathUtil.sin(-30));
        assertEquals(MathUtil.sin(150), MathUtil.sin(-210));
        assertEquals(MathUtil.cos(60), MathUtil.cos(-300));
        assertEquals(ONE, MathUtil.cos(720));
        assertEquals(0, MathUtil.cos(-90));
        assertEquals(-ONE, MathUtil.sin(270 + 360));
    }

    @Test
    public void nextIntGivesEveryValueOfItsBitsAndNoMore() {
        MathUtil.seed = 12345L;
        // The seed is not reset between widths, so each width continues the sequence where the
        // last one stopped.
        for (int bits = 1; bits <= 4; bits++) {
            boolean[] seen = new boolean[1 << bits];
            for (int i = 0; i < 500; i++) {
                int n = MathUtil.nextInt(bits);
                assertTrue(n >= 0 && n < 1 << bits);
                seen[n] = true;
            }
            for (int n = 0; n < seen.length; n++) {
                assertTrue(bits + " bits never gave " + n, seen[n]);
            }
        }
    }

    @Test
    public void oneSeedGivesOneSequence() {
        int[] first = new int[20];
        MathUtil.seed = 987654321L;
        for (int i = 0; i < first.length; i++) {
            first[i] = MathUtil.nextInt(4);
        }
        MathUtil.seed = 987654321L;
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], MathUtil.nextInt(4));
        }
    }
}
