import java.util.Random;

/**
 * Small math helpers for the game.
 */
public class MathUtils
{
    private static Random random = new Random();

    /** Returns a random number from min to max, both included. */
    public static int randomInRange(int min, int max) {
        // Equal bounds give min; max below min makes nextInt throw.
        return min + random.nextInt(max - min + 1);
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
