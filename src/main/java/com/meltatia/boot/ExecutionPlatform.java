/*
 * Wraps a Reactor bounded-elastic scheduler sized by the application properties and exposes it
 * through Platform, with disposal passed straight to the scheduler.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import reactor.core.Disposable;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * A bounded-elastic scheduler sized by app.platform.pool-size, whose idle threads live for
 * app.platform.max-idle.
 */
public class ExecutionPlatform implements Platform, Disposable {
    private final Scheduler scheduler;

    public ExecutionPlatform(String name, ApplicationProperties props) {
        int poolSize = props.APP_PLATFORM_POOL_SIZE.get();
        // toSeconds truncates, so a max-idle of 1500 ms gives a thread time-to-live of 1 second,
        // and anything under one second gives 0.
        int maxIdle = (int) props.APP_PLATFORM_MAX_IDLE.get().toSeconds();
        // The final true makes worker threads daemons, so they do not keep the JVM alive; each
        // worker's task queue is capped at Reactor's default size.
        scheduler = Schedulers.newBoundedElastic(poolSize, Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, name, maxIdle, true);
    }

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public void dispose() {
        scheduler.dispose();
    }

    @Override
    public boolean isDisposed() {
        return scheduler.isDisposed();
    }
}
