package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility for managing scoped modifications to {@link MSPThreadLocal}.
 * <p>
 * Tasks are run through a simple scoped execution model. The thread-local map that was in place before
 * execution is restored afterwards, whether the task succeeded or failed.
 * </p>
 *
 * <p>
 * <b>Design properties:</b>
 * <ul>
 * <li>Mutable {@link HashMap} based (not immutable snapshots)</li>
 * <li>Accepts lambdas that throw {@link Exception}, with or without a return value</li>
 * </ul>
 *
 * <p>
 * <b>Usage Examples:</b>
 * <pre>{@code
 * // with explicit MSPScopedTask (recommended for readability)
 * MSPThreadLocalScope.withKey("CURRENT_USER", userId, () -> {
 *     // This runs with the new ThreadLocal state
 *     return userService.findCurrentUser();
 * });
 *
 * // Standard functional style also works
 * String result = MSPThreadLocalScope.withKey("REQ_ID", "123", () -> handleRequest());
 * }</pre>
 */
public final class MSPThreadLocalScope {
    private static final Logger LOGGER = Logger.getLogger(MSPThreadLocalScope.class.getName());

    private MSPThreadLocalScope() {
    }

    /**
     * Returns a defensive copy of the current {@link MSPThreadLocal} map, or an empty map if none is set.
     */
    public static HashMap getCurrentMap() {
        HashMap current = MSPThreadLocal.get();
        // Edits to the returned map reach the thread only when it is passed to run.
        return current != null ? new HashMap(current) : new HashMap<>();
    }

    /**
     * Executes a task in a scope where one key is added or overridden in the {@link MSPThreadLocal}.
     *
     * @param key key for the new ThreadLocal entry
     * @param value value for the new ThreadLocal entry
     * @param task the task to execute safely with the new context
     * @param <T> return type
     * @return result of the task
     */
    public static <T, E extends Exception> T withKey(Object key, Object value, MSPScopedTask<T> task) {
        // Other keys stay as they are. The key is added or overridden only while the task runs.
        HashMap map = getCurrentMap();
        map.put(key, value);
        return run(map, task);
    }

    /**
     * Executes a task in a scope where one key is added or overridden in
     * the {@link MSPThreadLocal}.
     *
     * @param key key for the new ThreadLocal entry
     * @param value value for the new ThreadLocal entry
     * @param task the task to execute safely with the new context
     */
    public static void withKey(Object key, Object value, MSPScopedVoidTask task) {
        withKey(key, value, () -> {
            task.execute();
            return null;
        });
    }

    /**
     * Executes a task in a scope with the current ThreadLocal map.
     *
     * @param task the task to execute safely with the new context
     * @param <T> return type
     * @return result of the task
     */
    public static <T> T run(MSPScopedTask<T> task) {
        // No new map is applied here, but the current one is still restored afterwards. Any
        // MSPThreadLocal changes made by the task are therefore undone when it ends.
        return doRun(null, false, task);
    }

    /**
     * Executes a task in a scope with the current ThreadLocal map.
     *
     * @param task the task to execute safely with the new context
     */
    public static void run(MSPScopedVoidTask task) {
        run(() -> {
            task.execute();
            return null;
        });
    }

    /**
     * Executes a task using the provided {@link HashMap} in {@link MSPThreadLocal}.
     *
     * @param newMap ThreadLocal map to use as the current context
     * @param task the task to execute with this context
     * @param <T> return type
     * @return result of the task
     */
    public static <T, E extends Exception> T run(HashMap newMap, MSPScopedTask<T> task) {
        return doRun(newMap, true, task);
    }

    /**
     * Executes a task using the provided {@link HashMap} in {@link MSPThreadLocal}.
     *
     * @param newMap ThreadLocal map to use as the current context
     * @param task the task to execute with this context
     */
    public static void run(HashMap newMap, MSPScopedVoidTask task) {
        run(newMap, () -> {
            task.execute();
            return null;
        });
    }

    /* =========================== Internal core logic =========================== */

    @SuppressWarnings("unchecked")
    private static <T> T doRun(HashMap newMap, boolean applyNew, MSPScopedTask<T> task) {
        HashMap currentMap = MSPThreadLocal.get();
        // The previous map is copied before the new one is applied, so the restore brings back its
        // old contents even if the task edits the live map in place. A null snapshot means no map
        // was set, and the restore then removes the entry.
        HashMap previous = currentMap != null ? new HashMap(currentMap) : null;

        if (applyNew) {
            applyThreadLocal(newMap);
        }

        try {
            return task.execute();
        } catch (RuntimeException | Error re) {
            throw re;
        } catch (Exception e) {
            // Uses the generic 'propagate' trick to avoid being forced to add "throws Exception" to this method, allowing 'run' to have a clean signature without exceptions.
            throwException(e);
            return null; // unreachable
        } finally {
            try {
                // Restoring happens in finally, so it runs after a result, an error, or any
                // exception. A failure while restoring is only logged, so it never replaces the
                // task's own result or exception.
                applyThreadLocal(previous);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to restore MSPThreadLocal", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwException(Throwable t) throws T {
        // The cast is erased at runtime, so the original checked exception propagates unchanged
        // and unwrapped to the caller.
        throw (T) t;
    }

    private static void applyThreadLocal(HashMap map) {
        // A null map clears the thread-local, so a thread that had no map ends up with none.
        if (map != null) {
            MSPThreadLocal.set(map);
        } else {
            MSPThreadLocal.remove();
        }
    }

    // Custom functional interfaces allow 'run' to accept any block of code that throws Exception, including lambdas that do not return a value.
    @FunctionalInterface
    public interface MSPScopedTask<T> {
        T execute() throws Exception;
    }

    @FunctionalInterface
    public interface MSPScopedVoidTask {
        void execute() throws Exception;
    }
}
