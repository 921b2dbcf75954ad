/*
 * Declares a single method that reports a count as an int.
 */
package app.query;

/**
 * Count
 */
public interface Counter {
    int count();
}
