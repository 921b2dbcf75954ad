/*
 * Marks the kind of value source that a Resolver returns for a name.
 */
package app.query;

public interface NamedValue extends ValueSource {
}
