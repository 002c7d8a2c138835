// The 16 dance combos, each a sequence of key bits: 1 left, 2 right, 4 up, 8 down.
// Four tiers of four; no combo's start ends with another combo, so each can be danced.
// The last one closes the battle's third round.
public final class Items {
    private static final int[][] COMBOS = {
        {1, 1}, {2, 2}, {4, 4}, {8, 8},
        {1, 2, 1}, {2, 1, 2}, {4, 8, 4}, {8, 4, 8},
        {1, 4, 2, 8}, {2, 4, 1, 8}, {1, 8, 2, 4}, {2, 8, 1, 4},
        {4, 2, 8, 1, 4}, {8, 1, 4, 2, 8}, {1, 2, 4, 8, 2}, {4, 1, 2, 8, 4}
    };

    public static int[][] all() {
        return COMBOS;
    }
}
