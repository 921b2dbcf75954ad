package app.query;

/**
 * Named values resolver
 */
public interface Resolver {
    /**
     * Returns the named value for the given name.
     */
    NamedValue resolve(final String name);
}
