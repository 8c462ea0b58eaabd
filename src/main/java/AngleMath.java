/**
 * Angles in whole degrees, fullTurn to a turn, as MathUtil takes them.
 */
public final class AngleMath {
    public static final int fullTurn = 360;

    public static final int addAngles(int a, int b) {
        return a + b;
    }

    // The direction from the point (x, y) back to the origin: the way a unit looks at the player.
    public static final int angleOf(int y, int x) {
        int best = 0;
        // Long products, because cos reaches 1 << 20 and times a coordinate past 2047 it would
        // leave the int range.
        long bestDot = Long.MIN_VALUE;
        for (int angle = 0; angle < fullTurn; angle++) {
            long dot = -((long) MathUtil.cos(angle) * x + (long) MathUtil.sin(angle) * y);
            // Strict >, so among tied angles the smallest wins.
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    public static final int degreesToUnits(int degrees) {
        return degrees * fullTurn / 360;
    }

    // Brings an angle into (-turn / 2, turn / 2].
    public static final int wrapAngle(int angle, int turn) {
        // Java's % keeps the sign: -270 stays -270 and is then raised to 90, while 270 becomes
        // -90.
        angle %= turn;
        if (angle > turn / 2) {
            angle -= turn;
        } else if (angle <= -turn / 2) {
            angle += turn;
        }
        return angle;
    }

    public static final int unitsToDegrees(int units) {
        return units * 360 / fullTurn;
    }
}
