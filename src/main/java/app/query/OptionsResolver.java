/*
 * A resolver of named values that also exposes its options as a Counter.
 */
package app.query;

/**
 * Options resolver
 */
public interface OptionsResolver extends Resolver {
    Counter getOptions();
}
