/*
 * Decorates another ExecutorService so each submitted task runs with its submitter's tenant id,
 * MDC logging context and Shiro subject. Each wrap overload captures that context on the calling
 * thread at submission. The returned task installs the context on the worker, runs, and then
 * unbinds the subject, clears the MDC and closes its TenantHolder. A failing task is logged with
 * the submitting thread's name and a stack trace taken at submission, then rethrown. Lifecycle
 * methods pass straight through to the wrapped executor.
 */
package com.minevo.newretail.commons.thread;

import com.minevo.newretail.commons.tenant.TenantHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ExecutorServiceWithCallerContext implements ExecutorService {

    private static final Logger log = LoggerFactory.getLogger(ExecutorServiceWithCallerContext.class);

    /**
     * Runs the wrapped tasks and owns the threads; shutdown and termination calls reach it
     * unchanged.
     */
    protected final ExecutorService target;

    public ExecutorServiceWithCallerContext(ExecutorService target) {
        this.target = target;
    }

    @Override
    public void shutdown() {
        target.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return target.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return target.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return target.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return target.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        // clientTrace and the thread name are taken here on the submitting thread, so a later
        // error log shows the submit call site rather than the worker's stack.
        return target.submit(wrap(task, clientTrace(), Thread.currentThread().getName()));
    }

    @Override
    public void execute(Runnable command) {
        target.execute(wrap(command, clientTrace(), Thread.currentThread().getName()));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // The Runnable is adapted into a Callable that returns the given result after run
        // finishes, and the Future yields that value.
        return target.submit(wrap(task, result, clientTrace(), Thread.currentThread().getName()));
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Uses the same adapter with a null result, so the Future's get returns null once the task
        // completes.
        return target.submit(wrap(task, null, clientTrace(), Thread.currentThread().getName()));
    }

    @Override
    public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // Every task in the batch gets its own context snapshot and stack trace. collect runs the
        // mapping on the calling thread before any task is handed over.
        Collection<? extends Callable<T>> wrapperTasks = tasks.stream().map((Callable<T> callable) -> wrap(callable, clientTrace(), Thread.currentThread().getName())).collect(Collectors.toList());
        return target.invokeAll(wrapperTasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        Collection<? extends Callable<T>> wrapperTasks = tasks.stream().map((Callable<T> callable) -> wrap(callable, clientTrace(), Thread.currentThread().getName())).collect(Collectors.toList());
        return target.invokeAll(wrapperTasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        Collection<? extends Callable<T>> wrapperTasks = tasks.stream().map((Callable<T> callable) -> wrap(callable, clientTrace(), Thread.currentThread().getName())).collect(Collectors.toList());
        return target.invokeAny(wrapperTasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Collection<? extends Callable<T>> wrapperTasks = tasks.stream().map((Callable<T> callable) -> wrap(callable, clientTrace(), Thread.currentThread().getName())).collect(Collectors.toList());
        return target.invokeAny(wrapperTasks, timeout, unit);
    }

    /**
     * The tenant is resolved now, at submission. If the caller has no thread-set id, the
     * authorized user's tenant is captured, and the worker sees that value as a thread-set id.
     */
    private <T> Callable<T> wrap(final Callable<T> task, final Exception clientStack, String clientThreadName) {
        // 捕获调用方线程的租户ID
        final Long tenantId = TenantHolder.getTenantId();
        // 捕获MDC上下文
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        // SecurityUtils.getSubject throws when no SecurityManager is available, and safeGetSubject
        // turns that into null so submission still succeeds.
        final Subject subject = safeGetSubject();
        return () -> {
            // try-with-resources sets the captured tenant on the worker, or clears it when the
            // captured value is null. On exit it restores the worker's previous tenant, one level
            // deep, even when the task throws.
            try (TenantHolder ignored = TenantHolder.setTenantId(tenantId)) {
                try {
                    // getCopyOfContextMap returns null when the caller had no MDC; the worker's
                    // MDC is then left untouched until the finally clears it.
                    if (contextMap != null) {
                        MDC.setContextMap(contextMap);
                    }
                } catch (Exception ignored2) {
                }
                try {
                    // A null subject unbinds instead of binding, so a pooled worker does not run
                    // this task under the subject of an earlier one.
                    if (subject == null) {
                        ThreadContext.unbindSubject();
                    } else {
                        ThreadContext.bind(subject);
                    }
                } catch (Exception ignored2) {
                }
                return task.call();
            } catch (Exception e) {
                // The exception has two placeholders and three arguments, so SLF4J prints
                // clientStack, the last argument, as the throwable, showing where the task was
                // submitted, while e is rendered by toString. Rethrowing lets the Future report
                // the failure.
                log.error("Exception {} in task submitted from thrad {} here:", e, clientThreadName, clientStack);
                throw e;
            } finally {
                try {
                    // This cleanup runs on every exit, so the pooled thread does not carry the
                    // caller's subject or MDC into later tasks. The tenant is restored separately
                    // when the TenantHolder closes.
                    ThreadContext.unbindSubject();
                } catch (Exception ignored) {
                }
                try {
                    MDC.clear();
                } catch (Exception ignored) {
                }
            }
        };
    }

    /**
     * Same context handling as the Callable overload, adapting a Runnable for submit by returning
     * result after run completes.
     */
    private <T> Callable<T> wrap(final Runnable task, T result, final Exception clientStack, String clientThreadName) {
        // 捕获调用方线程的租户ID
        final Long tenantId = TenantHolder.getTenantId();
        // 捕获MDC上下文
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        final Subject subject = safeGetSubject();
        return () -> {
            try (TenantHolder ignored = TenantHolder.setTenantId(tenantId)) {
                try {
                    if (contextMap != null) {
                        MDC.setContextMap(contextMap);
                    }
                } catch (Exception ignored2) {
                }
                try {
                    if (subject == null) {
                        ThreadContext.unbindSubject();
                    } else {
                        ThreadContext.bind(subject);
                    }
                } catch (Exception ignored2) {
                }
                task.run();
                return result;
            } catch (Exception e) {
                log.error("Exception {} in task submitted from thrad “{}” here:", e, clientThreadName, clientStack);
                throw e;
            } finally {
                try {
                    ThreadContext.unbindSubject();
                } catch (Exception ignored) {
                }
                try {
                    MDC.clear();
                } catch (Exception ignored) {
                }
            }
        };
    }

    /**
     * Runnable variant used by execute. With no Future to report to, an exception is logged here
     * and then propagates out of run on the worker thread.
     */
    private Runnable wrap(final Runnable task, final Exception clientStack, String clientThreadName) {
        // 捕获调用方线程的租户ID
        final Long tenantId = TenantHolder.getTenantId();
        // 捕获MDC上下文
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        final Subject subject = safeGetSubject();
        return () -> {
            try (TenantHolder ignored = TenantHolder.setTenantId(tenantId)) {
                try {
                    if (contextMap != null) {
                        MDC.setContextMap(contextMap);
                    }
                } catch (Exception ignored2) {
                }
                try {
                    if (subject == null) {
                        ThreadContext.unbindSubject();
                    } else {
                        ThreadContext.bind(subject);
                    }
                } catch (Exception ignored2) {
                }
                task.run();
            } catch (Exception e) {
                log.error("Exception {} in task submitted from thrad “{}” here:", e, clientThreadName, clientStack);
                throw e;
            } finally {
                try {
                    ThreadContext.unbindSubject();
                } catch (Exception ignored) {
                }
                try {
                    MDC.clear();
                } catch (Exception ignored) {
                }
            }
        };
    }

    /**
     * Returns null instead of throwing when Shiro cannot supply a subject, which the wrappers
     * treat as having no subject.
     */
    private Subject safeGetSubject() {
        try {
            return SecurityUtils.getSubject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The exception is only logged, never thrown. Its stack trace, filled in when it is built on
     * the submitting thread, records the path that submitted the task.
     */
    private Exception clientTrace() {
        return new Exception("Client stack trace");
    }
}
