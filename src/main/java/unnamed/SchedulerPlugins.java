/*
 * Global optional hooks for schedulers. hookScheduler passes an existing scheduler through
 * schedulerHook. initScheduler either calls the Callable directly or hands it to callableHook to
 * build the scheduler, and a null result on either of these creation paths becomes a
 * NullPointerException. Exceptions from a callable or hook go to RxErrors.propagate.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class SchedulerPlugins {

	private static volatile Function<Callable<Scheduler>, Scheduler> callableHook;
	private static volatile Function<Scheduler, Scheduler> schedulerHook;

	/**
	 * Applies the scheduler hook, if one is set, to the given scheduler.
	 */
	public static Scheduler hookScheduler(Scheduler scheduler) {
		if (scheduler == null) {
			throw new NullPointerException("scheduler == null");
		}
		// Reading the volatile field once into a local means a hook cleared by another thread
		// between the check and the call is never dereferenced as null.
		Function<Scheduler, Scheduler> f = schedulerHook;
		if (f == null) {
			return scheduler;
		}
		return applyHook(f, scheduler);
	}

	/**
	 * Creates a scheduler from the callable, through the callable hook if one is set.
	 */
	public static Scheduler initScheduler(Callable<Scheduler> scheduler) {
		if (scheduler == null) {
			throw new NullPointerException("scheduler == null");
		}
		Function<Callable<Scheduler>, Scheduler> f = SchedulerPlugins.callableHook;
		if (f == null) {
			return callScheduler(scheduler);
		}
		return applyCallableHook(f, scheduler);
	}

	static Scheduler callScheduler(Callable<Scheduler> scheduler) {
		try {
			Scheduler d = scheduler.call();
			if (d == null) {
				throw new NullPointerException("Scheduler Callable returned null");
			}
			return d;
		} catch (Throwable ex) {
			RxErrors.propagate(ex);
			// Lets the method end without a return value; if propagate ever returns, throwing null
			// raises a NullPointerException.
			throw null;
		}
	}

	static Scheduler applyCallableHook(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> supplier) {
		// Unlike hookScheduler, this path rejects a null from the hook.
		Scheduler d = applyHook(handler, supplier);
		if (d == null) {
			throw new NullPointerException("Scheduler Callable returned null");
		}
		return d;
	}

	static <T, R> R applyHook(Function<T, R> f, T t) {
		try {
			return f.apply(t);
		} catch (Throwable ex) {
			RxErrors.propagate(ex);
			throw null;
		}
	}
}
