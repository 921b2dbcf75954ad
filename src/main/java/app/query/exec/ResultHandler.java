package app.query.exec;

/**
 * Handles result of request execution
 */
public interface ResultHandler<T> {
}
