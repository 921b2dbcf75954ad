package app.query;

/**
 * Lookup named values
 */
public interface Lookup extends Resolver {
}
