// 16.16 fixed-point arithmetic
public final class FixedMath {

    /**
     * Widens to long before shifting, so the 16 fraction bits are kept. A b of 0 throws.
     */
    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }
}
