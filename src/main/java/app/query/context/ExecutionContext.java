package app.query.context;

/**
 * The context a request is executed in
 */
public interface ExecutionContext {
}
