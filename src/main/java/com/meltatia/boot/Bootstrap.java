/*
 * Defines the application runtime contract: Spring bean lookup and the cloud's user-provided
 * services, plus accessors for identity, ports, configuration, metrics, health, tracing and
 * per-name execution platforms. The default methods add shared behaviour on top of the abstract
 * accessors. User-provided service changes are forwarded to cloud(). The retry helpers run an
 * action inside a Reactor pipeline that is resubscribed under the policy built by
 * props().retry(scheduler), blocking the caller until it succeeds or the policy gives up. In dev
 * mode, the self-signed certificate helpers create a keystore on disk once and reuse it to build
 * an SSLContext.
 */
package com.meltatia.boot;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.common.base.Throwables;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.common.SelfSignedCertificateGenerator;
import com.meltatia.common.ThrowableAction1;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyStore;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public interface Bootstrap extends BeanFactory, SmartCloud {

    ConfigurableApplicationContext run(String... args);

    void shutdown() throws Exception;

    void exit(int status);

    DynamicCloud cloud();

    String spaceName();

    String appId();

    String release();

    boolean isHealthy();

    boolean isDevMode();

    default boolean isProdMode() {
        // Negates isDevMode(), so exactly one of the two modes is reported as true at any time.
        return BooleanUtils.isFalse(isDevMode());
    }

    GenericApplicationContext context();

    Platform globalPlatform();

    ExecutionPlatform platform(String name);

    ApplicationProperties props();

    ApplicationConfig cfg();

    KeyStore keyStore();

    Tracer tracer();

    void refreshCfg() throws Exception;

    void squashLogging() throws Exception;

    int port();

    int secondaryPort();

    int tertiaryPort();

    MetricRegistry metricRegistry();

    MeterRegistry meterRegistry();

    HealthCheckRegistry healthCheckRegistry();

    void registerHealthCheck(String name, HealthCheck check);

    @Override
    default void addUps(ServiceInfo info) {
        // The three UPS overrides forward to cloud(), so the bootstrap and its DynamicCloud always
        // see the same set of services.
        cloud().addUps(info);
    }

    @Override
    default boolean removeUps(String id) {
        return cloud().removeUps( id );
    }

    @Override
    default boolean removeUps(ServiceInfo si) {
        return cloud().removeUps(si);
    }

    default Retry retry() {
        // The policy comes from application properties, and its delays run on the global
        // platform's scheduler.
        return props().retry(globalPlatform().scheduler());
    }

    default <V> void retry(final V value, final ThrowableAction1<V> action) {
        // Blocks the calling thread until the action succeeds or the retry policy stops.
        retry(value, action, globalPlatform().scheduler());
    }

    default <V> void retry(final V value, final ThrowableAction1<V> action, final Scheduler scheduler) {
        // The logger is named after the runtime implementing class, not this interface.
        final Logger logger = LoggerFactory.getLogger(getClass());
        // Counts failed attempts for the warning log: the first failure is logged as iteration 0,
        // the second as 1, and so on.
        final AtomicLong seq = new AtomicLong();

        // retryWhen resubscribes to Mono.just(value), so each attempt runs doOnNext again with the
        // same value; block() waits for the final outcome and throws once the policy gives up.
        Mono.just(value)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            })
            .doOnNext(new Consumer<V>() {
                @Override
                public void accept(final V target) {
                    try {
                        // Any exception thrown here becomes an error signal in the pipeline, and
                        // that error is what triggers the next retry.
                        action.apply(target);
                    }
                    catch (Exception err) {
                        logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                        // Unchecked exceptions are rethrown unchanged; checked ones are wrapped
                        // because Consumer.accept cannot declare them.
                        Throwables.throwIfUnchecked(err);
                        throw new UndeclaredThrowableException(err);
                    }
                }
            })
            .retryWhen(props().retry(scheduler))
            .block();
    }

    default <V> void retry(final Flux<V> stream, final ThrowableAction1<List<V>> action) {
        retry(stream, action, globalPlatform().scheduler());
    }

    default <V> void retry(final Flux<V> stream, final ThrowableAction1<List<V>> action, final Scheduler scheduler) {
        // Each call gets its own logger and failure counter, so iteration numbers start at 0
        // again.
        final Logger logger = LoggerFactory.getLogger(getClass());
        final AtomicLong seq = new AtomicLong();

        // collectList hands the action the whole stream as one list; a retry resubscribes through
        // collectList to the source, so a cold Flux is read again on every attempt.
        stream
            .collectList()
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            })
            .doOnNext(new Consumer<List<V>>() {
                @Override
                public void accept(final List<V> target) {
                    try {
                        action.apply(target);
                    }
                    catch (Exception err) {
                        logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                        Throwables.throwIfUnchecked(err);
                        throw new UndeclaredThrowableException(err);
                    }
                }
            })
            .retryWhen(props().retry(scheduler))
            .block();
    }

    /**
     * Like retry(), this overload runs its retry delays on the global platform scheduler; the
     * immediate scheduler cannot delay, so it would fail at the first retry.
     */
    default <V> V retryCallable(final Callable<V> callback) {
        return retryCallable(callback, globalPlatform().scheduler());
    }

    default <V> V retryCallable(final Callable<V> callback, final Scheduler scheduler) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        // The pipeline only carries the Callable itself, so the value it returns is kept here for
        // the caller after block() completes.
        final MutableObject<V> result = new MutableObject<>();
        // Counts failures for the warning log, starting at 0.
        final AtomicLong seq = new AtomicLong();

        Mono.just(callback)
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            })
            .doOnNext(new Consumer<Callable<V>>() {
                @Override
                public void accept(final Callable<V> target) {
                    try {
                        V value = target.call();
                        // Each successful call overwrites the held value, so the value returned is
                        // the one from the attempt that succeeded.
                        result.setValue(value);
                    }
                    catch (Exception err) {
                        logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                        Throwables.throwIfUnchecked(err);
                        throw new UndeclaredThrowableException(err);
                    }
                }
            })
            .retryWhen(props().retry(scheduler))
            .block();

        // Returns null if the Callable itself returned null.
        return result.getValue();
    }

    default void createSelfSignedKeyStoreIfAbsent(File file) throws Exception {
        createSelfSignedKeyStoreIfAbsent(file, SelfSignedCertificateGenerator.PASSWORD);
    }

    default void createSelfSignedKeyStoreIfAbsent(File file, String password) throws Exception {
        // An existing file is left as it is, whatever password it was written with, so a change of
        // password does not regenerate it.
        if (file.exists() == false) {
            SelfSignedCertificateGenerator ssc = new SelfSignedCertificateGenerator();
            // The generator receives this bootstrap before call() builds the keystore.
            ssc.setBootstrap(this);

            KeyStore keystore = ssc.call();
            // The keystore is serialised in memory first, then written in a single call;
            // commons-io creates any missing parent directories.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                keystore.store(out, password.toCharArray());
                FileUtils.writeByteArrayToFile(file, out.toByteArray());
            }
        }
    }

    default Optional<SSLContext> generateSelfSignedCertificate() throws Exception {
        Boolean selfSigned = props().APP_USE_SELF_SIGNED_CERTIFICATE.get();
        // Runs only when the self-signed flag is set and the app is in dev mode; in every other
        // case the result is empty and no file is touched.
        if (selfSigned == true && isDevMode()) {

            // Always uses the same path in the user's home directory, so one generated keystore is
            // shared across runs.
            File keystoreFile = new File(FileUtils.getUserDirectory().getAbsolutePath() + "/self_signed_keystore");
            createSelfSignedKeyStoreIfAbsent(keystoreFile);

            SSL ssl = new SSL();
            // Uses the default password, the same one the single-argument
            // createSelfSignedKeyStoreIfAbsent wrote the keystore with.
            ssl.loadKeyStore(keystoreFile, SelfSignedCertificateGenerator.PASSWORD);
            return Optional.of(ssl.build());
        }
        else {
            return Optional.empty();
        }
    }

}
