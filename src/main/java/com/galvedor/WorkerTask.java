package com.galvedor;

/**
 * A task run by a session's Worker.
 *
 * @param <R> the result.
 * @param <A> the first argument.
 * @param <B> the second argument.
 */
public interface WorkerTask<R, A, B> {
	R execute(A dat1, B dat2) throws Exception;
}
