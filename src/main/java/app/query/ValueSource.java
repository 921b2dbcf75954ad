package app.query;

/**
 * Provides value
 */
public interface ValueSource {
    /**
     * Returns the current value as a string.
     */
    String getValue();
}
