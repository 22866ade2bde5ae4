/*
 * Exposes the Reactor Scheduler that callers run their work on.
 */
package com.meltatia.boot;

import reactor.core.scheduler.Scheduler;

public interface Platform {

    Scheduler scheduler();
}
