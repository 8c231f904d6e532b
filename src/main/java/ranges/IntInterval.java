package ranges;

/**
 * The closed range of ints from start to endInclusive.
 */
public final class IntInterval {
    private final int start;
    private final int endInclusive;

    public IntInterval(int start, int endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public boolean contains(int value) {
        return value >= start && value <= endInclusive;
    }
}
