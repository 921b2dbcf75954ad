/*
 * Runs a Request and returns either an OptionsResolver or the value that a ResultHandler produces,
 * with an overload of each form that also takes an ExecutionContext.
 */
package app.query.exec;

import app.query.OptionsResolver;
import app.query.context.ExecutionContext;
import app.query.exec.request.Request;

/**
 * Query executor
 */
public interface Executor {
    OptionsResolver execute(final Request request);

    OptionsResolver execute(final Request request, final ExecutionContext context);

    <T> T execute(final Request request, final ResultHandler<? extends T> handler);

    <T> T execute(final Request request, final ResultHandler<? extends T> handler, final ExecutionContext context);
}
