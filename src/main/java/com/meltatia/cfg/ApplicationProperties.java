/*
 * Exposes the application's settings as typed, live Archaius properties, each bound to a
 * configuration key and usually given a default, all created once in the constructor from the
 * factory of the supplied ApplicationConfig. Helper methods build list, set and map properties
 * through Guava TypeToken, duration properties whose range is watched and logged, and a Reactor
 * retry spec taken from the backoff settings. readValues reflects over the public instance fields
 * to map each key to its current value, and warnInconsistency and analyze use that map to find
 * unknown or redundant keys in property files. When no external IP is configured, it is fetched on
 * first use and then cached.
 */
package com.meltatia.cfg;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.reflect.TypeToken;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.logging.ClassUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * Each public instance field holds a Property whose get() returns the current value for its key,
 * so later configuration changes show up without rebuilding this object. readValues relies on
 * every public non-static field being a Property.
 */
public class ApplicationProperties implements TypedPropertyFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProperties.class);
	/**
	 * Default file name that warnInconsistency checks when it is called with no file names.
	 */
	public static final String APPLICATION_PROPERTIES = "application.properties";

	/**
	 * The three port constants are the defaults for CLOUD_APP_PORT, CLOUD_APP_SECONDARY_PORT and
	 * CLOUD_APP_TERTIARY_PORT. They are static, so readValues leaves them out.
	 */
	public static final int PRIMARY_PORT = 8089;
	public static final int SECONDARY_PORT = 8091;
	public static final int TERTIARY_PORT = 8093;

	public final Property<String> CLOUD_APP_ID;
	public final Property<String> CLOUD_APP_SPACE_NAME;
	public final Property<String> CLOUD_APP_NAME;
	public final Property<String> CLOUD_APP_INSTANCE_INDEX;
	public final Property<String> CLOUD_APP_HOST;
	public final Property<Integer> CLOUD_APP_PORT;
	public final Property<Integer> CLOUD_APP_SECONDARY_PORT;
	public final Property<Integer> CLOUD_APP_TERTIARY_PORT;

	public final Property<Duration> CACHE_DEFAULT_MAX_TTL;
	public final Property<Duration> CACHE_DEFAULT_MAX_IDLE;
	public final Property<Integer> CACHE_DEFAULT_MAX_SIZE;
	public final Property<Boolean> CACHE_REPLICATED_NEVER_EXPIRE;
	public final Property<Boolean> CACHE_LOCAL_NEVER_EXPIRE;

	public final Property<Boolean> TCP_REUSE_ADDRESS;
	public final Property<Boolean> TCP_NO_DELAY;
	public final Property<Boolean> TCP_KEEP_ALIVE;
	public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
	public final Property<Duration> TCP_CONNECTION_TIMEOUT;
	public final Property<Duration> TCP_SOCKET_TIMEOUT;
	public final Property<Integer> TCP_SOCKET_BACKLOG;
	public final Property<Integer> TCP_FRAME_MAX_SIZE;

	public final Property<Integer> HTTP_POOL_MAX_SIZE;

	public final Property<Integer> NETTY_ACCEPTOR_POOL_SIZE;
	public final Property<Integer> NETTY_WORKER_POOL_SIZE;
	public final Property<Boolean> NETTY_VERSION_SEND_HTTP_HEADER;
	public final Property<String> NETTY_VERSION_HTTP_HEADER_NAME;

	public final Property<Integer> JETTY_POOL_MAX_SIZE;
	public final Property<Integer> JETTY_POOL_MIN_SIZE;
	public final Property<Integer> JETTY_POOL_QUEUE_MAX_SIZE;
	public final Property<Duration> JETTY_POOL_MAX_IDLE;
	public final Property<Boolean> JETTY_HTTP_SEND_DATE_HEADER;
	public final Property<Boolean> JETTY_GZIP_ENABLED;

	public final Property<List<String>> CORS_ALLOWED_ORIGINS;
	public final Property<List<String>> CORS_ALLOWED_HEADERS;
	public final Property<List<String>> CORS_ALLOWED_METHODS;
	public final Property<List<String>> CORS_EXPOSED_HEADERS;
	public final Property<Boolean> CORS_ALLOW_CREDENTIALS;
	public final Property<Duration> CORS_MAX_AGE;

	public final Property<Integer> JDBC_PERSIST_BATCH_SIZE;
	public final Property<Integer> JDBC_QUERY_BATCH_SIZE;
	public final Property<Integer> JDBC_LAZY_BATCH_SIZE;
	public final Property<Integer> JDBC_LAZY_SEQUENCE_BATCH_SIZE;
	public final Property<Integer> JDBC_POOL_MIN_SIZE;
	public final Property<Integer> JDBC_POOL_MAX_SIZE;
	public final Property<Integer> JDBC_READ_ONLY_POOL_MIN_SIZE;
	public final Property<Integer> JDBC_READ_ONLY_POOL_MAX_SIZE;
	public final Property<Duration> JDBC_CONNECTION_TIMEOUT;

	public final Property<Duration> KAFKA_MAX_BLOCK;
	public final Property<Boolean> KAFKA_IDEMPOTENCE_ENABLE;
	public final Property<String> KAFKA_ACKS;
	public final Property<String> KAFKA_COMPRESSION_TYPE;
	public final Property<Integer> KAFKA_RECORD_MAX_REQUEST_SIZE;
	public final Property<String> KAFKA_AUTO_OFFSET_RESET;

	public final Property<Duration> KAFKA_HEARTBEAT_INTERVAL;
	public final Property<Duration> KAFKA_SESSION_TIMEOUT;
	public final Property<Duration> KAFKA_POLL_MAX_INTERVAL;

	public final Property<Integer> KAFKA_POLL_MAX_RECORDS;
	public final Property<Integer> KAFKA_MIN_WORKERS;
	public final Property<Integer> KAFKA_MAX_WORKERS;
	public final Property<Integer> KAFKA_MAX_POLL_CONCURRENCY;
	public final Property<Boolean> KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL;
	public final Property<Boolean> KAFKA_NACK_ON_QUEUE_FULL;
	public final Property<Integer> KAFKA_SYSTEM_EXIT_CODE;
	public final Property<Duration> KAFKA_SYSTEM_EXIT_DELAY;

	public final Property<String> QUARTZ_SCHEDULER_ID;
	public final Property<Integer> QUARTZ_WORKER_POOL_COUNT;
	public final Property<String> QUARTZ_JOBSTORE_TABLE_PREFIX;
	public final Property<Boolean> QUARTZ_JOBSTORE_USE_PROPS;
	public final Property<Boolean> QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MIN;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MAX;
	public final Property<Boolean> QUARTZ_JOBSTORE_IS_CLUSTERED;
	public final Property<String> QUARTZ_INSTANCE_ID;
	public final Property<Duration> QUARTZ_AUTO_RECOVERY_INTERVAL;
	public final Property<Boolean> QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION;
	public final Property<Boolean> QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED;

	public final Property<List<Pattern>> HTTP_METRICS_INBOUND_PATH_MASK;
	public final Property<List<Pattern>> HTTP_METRICS_OUTBOUND_PATH_MASK;
	public final Property<String> HTTP_METRICS_LATENCY_KEY;
	public final Property<String> HTTP_PROXY;
	public final Property<Integer> HTTP_POOL_MAX_PER_ROUTE;
	public final Property<List<Pattern>> HTTP_REQUEST_TO_PROXY_PATTERNS;
	public final Property<String> MOCK_HTTP_PROXY;
	public final Property<List<Pattern>> MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS;

	public final Property<List<String>> HTTP_HEADERS_TO_MASK;
	public final Property<List<String>> HTTP_QUERY_PARAMS_TO_MASK;
	public final Property<List<String>> HTTP_COOKIES_TO_MASK;

	public final Property<Boolean> APP_DEV_MODE;
	public final Property<String> APP_DNS_QUERY;
	public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
	public final Property<Duration> APP_BACKOFF_RETRY_MAX;
	public final Property<Integer> APP_BACKOFF_RETRY_NUM;
	public final Property<Boolean> APP_SENTRY_ENABLED;
	public final Property<Boolean> APP_USE_SELF_SIGNED_CERTIFICATE;
	public final Property<String> APP_LOGGING_RESET_TO;
	public final Property<Boolean> APP_LOGGING_DRY_RUN;
	public final Property<Boolean> APP_METRICS_DRY_RUN;
	public final Property<Boolean> APP_METRICS_ELK_REPORTER_ENABLED;
	public final Property<Boolean> APP_METRICS_INFLUX_REPORTER_ENABLED;
	public final Property<Boolean> APP_METRICS_PROMETHEUS_REPORTER_ENABLED;
	public final Property<Boolean> APP_ALERTS_DRY_RUN;
	public final Property<String> APP_EXTERNAL_IP;
	public final Property<String> APP_JMX_DOMAIN;
	public final Property<Boolean> APP_DB_MIGRATION_ENABLED;
	public final Property<String> APP_DB_MIGRATION_PATH;
	public final Property<Integer> APP_PLATFORM_POOL_SIZE;
	public final Property<Duration> APP_PLATFORM_MAX_IDLE;
	public final Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
	public final Property<Duration> APP_TIMER_INTERVAL;
	public final Property<Integer> APP_METRICS_BULK_SIZE;
	public final Property<Boolean> APP_HEAP_DUMP_ON_OOM_ENABLED;
	public final Property<String> APP_HEAP_DUMP_DIR;
	public final Property<Boolean> APP_DATA_START_CLEAN;
	public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_INTERVAL;
	public final Property<Boolean> APP_WAIT_FOR_HEALTHCHECKS_ENABLED;
	public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
	public final Property<Boolean> APP_SHUTDOWN_HOOK_ENABLED;
	public final Property<Boolean> APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED;
	public final Property<Boolean> APP_CFG_DYNAMIC_POLLING_ENABLED;

	public final Property<Boolean> SENTRY_ALERTS_FILTER_ENABLED;
	public final Property<List<Class<? extends Throwable>>> SENTRY_ALERTS_EX_CLASSES_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_EX_MSGS_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_LOGGERS_TO_IGNORE;

	/**
	 * Source of the property factory for the constructor and for every helper method. rangeValue
	 * and the collection helpers call cfg.factory() again on each use.
	 */
	private final ApplicationConfig cfg;

	/**
	 * Fields are assigned in groups by prefix. A chained orElse supplies a default when the key is
	 * unset. Keys with no orElse (for example cloud.application.name, kafka.auto.offset.reset,
	 * http.proxy) have no default, so callers must handle an unset value.
	 */
	public ApplicationProperties(ApplicationConfig cfg) {
		// cfg must be assigned before any rangeValue or listOf call below, because those helpers
		// read it. A null config fails here at once rather than later inside a helper.
		this.cfg = Objects.requireNonNull(cfg);

		DynamicPropertyFactory pf = cfg.factory();

		// The fallback is read from the JVM user.name system property once, at construction, and
		// not on each get().
		CLOUD_APP_ID = pf.get("cloud.application.app-id", String.class).orElse(System.getProperty("user.name"));
		CLOUD_APP_INSTANCE_INDEX = pf.get("cloud.application.instance_index", String.class).orElse("0");
		CLOUD_APP_NAME = pf.get("cloud.application.name", String.class);
		CLOUD_APP_SPACE_NAME = pf.get("cloud.application.space_name", String.class);
		CLOUD_APP_HOST = pf.get("cloud.application.host", String.class).orElse("localhost");
		// int.class keys fall back to the static port constants, so with nothing configured the
		// ports are 8089, 8091 and 8093.
		CLOUD_APP_PORT = pf.get("cloud.application.port", int.class).orElse(PRIMARY_PORT);
		CLOUD_APP_SECONDARY_PORT = pf.get("cloud.application.secondary-port", int.class).orElse(SECONDARY_PORT);
		CLOUD_APP_TERTIARY_PORT = pf.get("cloud.application.tertiary-port", int.class).orElse(TERTIARY_PORT);

		CACHE_DEFAULT_MAX_TTL = pf.get("cache.default.max-ttl", Duration.class).orElse(Duration.ofMinutes(30));
		CACHE_DEFAULT_MAX_IDLE = pf.get("cache.default.max-idle", Duration.class).orElse(Duration.ofMinutes(1));
		CACHE_DEFAULT_MAX_SIZE = pf.get("cache.default.max-size", int.class).orElse(16384);
		CACHE_LOCAL_NEVER_EXPIRE = pf.get("cache.local.never-expire", boolean.class).orElse(false);
		CACHE_REPLICATED_NEVER_EXPIRE = pf.get("cache.replicated.never-expire", boolean.class).orElse(true);

		TCP_REUSE_ADDRESS = pf.get("tcp.reuse-address", boolean.class).orElse(true);
		TCP_NO_DELAY = pf.get("tcp.no-delay", boolean.class).orElse(true);
		TCP_KEEP_ALIVE = pf.get("tcp.keep-alive", boolean.class).orElse(true);
		// rangeValue neither rejects nor clamps out-of-range values. For example,
		// tcp.keep-alive.timeout set to 20 minutes is outside [0s, 15m], so an error is logged,
		// but get() still returns 20 minutes.
		TCP_KEEP_ALIVE_TIMEOUT = rangeValue("tcp.keep-alive.timeout", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(15)));
		TCP_CONNECTION_TIMEOUT = rangeValue("tcp.connection.timeout", Duration.ofSeconds(15), Range.closed(Duration.ofSeconds(0), Duration.ofMinutes(1)));
		// The default of 60 seconds equals the upper bound of the closed range [1s, 1m], so it is
		// in range.
		TCP_SOCKET_TIMEOUT = rangeValue("tcp.socket.timeout", Duration.ofSeconds(60), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
		TCP_SOCKET_BACKLOG = pf.get("tcp.socket.backlog", int.class).orElse(1024);
		// 16 * 1024 * 1024 = 16,777,216 bytes.
		TCP_FRAME_MAX_SIZE = pf.get("tcp.frame.max-size", int.class).orElse(16 * 1024 * 1024);

		// The default is the processor count seen by the JVM at construction time. It does not
		// change later if the available processors change.
		NETTY_ACCEPTOR_POOL_SIZE = pf.get("netty.acceptor-pool.size", int.class).orElse(Runtime.getRuntime().availableProcessors());
		NETTY_WORKER_POOL_SIZE = pf.get("netty.worker-pool.size", int.class).orElse(32);
		NETTY_VERSION_SEND_HTTP_HEADER = pf.get("netty.version.send-http-header", boolean.class).orElse(false);
		NETTY_VERSION_HTTP_HEADER_NAME = pf.get("netty.version.http-header-name", String.class).orElse("X-Netty-Version");

		JETTY_POOL_MIN_SIZE = pf.get("jetty.pool.min-size", int.class).orElse(32);
		JETTY_POOL_MAX_SIZE = pf.get("jetty.pool.max-size", int.class).orElse(64);
		JETTY_POOL_QUEUE_MAX_SIZE = pf.get("jetty.pool.queue-max-size", int.class).orElse(1024 * 16);
		JETTY_POOL_MAX_IDLE = pf.get("jetty.pool.max-idle", Duration.class).orElse(Duration.ofMinutes(1));
		JETTY_HTTP_SEND_DATE_HEADER = pf.get("jetty.http.send-date-header", boolean.class).orElse(true);
		JETTY_GZIP_ENABLED = pf.get("jetty.gzip.enabled", boolean.class).orElse(true);

		// With no orElse, an unset key gives no allowed-origin list from here. The other CORS list
		// fields below do have defaults.
		CORS_ALLOWED_ORIGINS = listOfStrings("cors.allowed-origins");// @formatter:off
		CORS_ALLOWED_HEADERS = listOfStrings("cors.allowed-headers").orElse(
				Lists.newArrayList("access-control-allow-origin", "content-type", "sentry-trace", "x-platform"));// @formatter:on
		CORS_ALLOWED_METHODS = listOfStrings("cors.allowed-methods").orElse(Lists.newArrayList("GET", "POST", "DELETE", "PUT", "PATCH"));
		CORS_EXPOSED_HEADERS = listOfStrings("cors.exposed-headers").orElse(Lists.newArrayList("location"));
		CORS_ALLOW_CREDENTIALS = pf.get("cors.allow-credentials", boolean.class).orElse(true);
		// The closed range is 15 seconds to 1 hour, and the 1-minute default falls inside it.
		CORS_MAX_AGE = rangeValue("cors.max-age", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(15), Duration.ofHours(1)));

		JDBC_PERSIST_BATCH_SIZE = pf.get("jdbc.persist-batch.size", int.class).orElse(100);
		JDBC_QUERY_BATCH_SIZE = pf.get("jdbc.query-batch.size", int.class).orElse(250);
		JDBC_LAZY_BATCH_SIZE = pf.get("jdbc.lazy-batch.size", int.class).orElse(100);
		JDBC_LAZY_SEQUENCE_BATCH_SIZE = pf.get("jdbc.lazy-sequence-batch.size", int.class).orElse(100);

		JDBC_POOL_MIN_SIZE = pf.get("jdbc.pool.min-size", int.class).orElse(1);
		JDBC_POOL_MAX_SIZE = pf.get("jdbc.pool.max-size", int.class).orElse(10);
		JDBC_READ_ONLY_POOL_MIN_SIZE = pf.get("jdbc.read-only-pool.min-size", int.class).orElse(1);
		JDBC_READ_ONLY_POOL_MAX_SIZE = pf.get("jdbc.read-only-pool.max-size", int.class).orElse(5);
		JDBC_CONNECTION_TIMEOUT = rangeValue("jdbc.connection.timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));

		KAFKA_MAX_BLOCK = rangeValue("kafka.max-block", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
		KAFKA_IDEMPOTENCE_ENABLE = pf.get("kafka.idempotence.enable", boolean.class).orElse(true);
		KAFKA_ACKS = pf.get("kafka.acks", String.class).orElse("all");
		KAFKA_COMPRESSION_TYPE = pf.get("kafka.compression.type", String.class).orElse("none");
		// 1024 * 1024 * 4 = 4,194,304 bytes.
		KAFKA_RECORD_MAX_REQUEST_SIZE = pf.get("kafka.record.max-request-size", int.class).orElse(1024 * 1024 * 4);
		KAFKA_AUTO_OFFSET_RESET = pf.get("kafka.auto.offset.reset", String.class);
		KAFKA_HEARTBEAT_INTERVAL = rangeValue("kafka.heartbeat.interval", Duration.ofSeconds(5), Range.closed(Duration.ofSeconds(1), Duration.ofSeconds(15)));
		KAFKA_SESSION_TIMEOUT = rangeValue("kafka.session.timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
		KAFKA_POLL_MAX_INTERVAL = rangeValue("kafka.poll.max-interval", Duration.ofMinutes(10), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(30)));
		KAFKA_POLL_MAX_RECORDS = pf.get("kafka.poll.max-records", int.class).orElse(1024);
		KAFKA_MIN_WORKERS = pf.get("kafka.min-workers", int.class).orElse(16);
		KAFKA_MAX_WORKERS = pf.get("kafka.max-workers", int.class).orElse(128);
		KAFKA_MAX_POLL_CONCURRENCY = pf.get("kafka.max-poll-concurrency", int.class).orElse(1);
		KAFKA_NACK_ON_QUEUE_FULL = pf.get("kafka.nack.on-queue-full", boolean.class).orElse(false);
		KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL = pf.get("kafka.system-exit.on-queue-full", boolean.class).orElse(true);
		// A default of -1 is a non-zero exit status. If a caller passes it to System.exit, the OS
		// normally reports it as 255.
		KAFKA_SYSTEM_EXIT_CODE = pf.get("kafka.system-exit.code", int.class).orElse(-1);
		KAFKA_SYSTEM_EXIT_DELAY = rangeValue("kafka.system-exit.delay", Duration.ofSeconds(5), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));

		QUARTZ_SCHEDULER_ID = pf.get("quartz.scheduler.id", String.class).orElse("AUTO");
		QUARTZ_WORKER_POOL_COUNT = pf.get("quartz.worker-pool.count", Integer.class).orElse(8);
		QUARTZ_JOBSTORE_TABLE_PREFIX = pf.get("quartz.jobstore.table-prefix", String.class).orElse("qrtz_");
		QUARTZ_JOBSTORE_USE_PROPS = pf.get("quartz.jobstore.use-props", Boolean.class).orElse(false);
		QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK = pf.get("quartz.jobstore.acquire-triggers-within-lock", Boolean.class).orElse(false);
		QUARTZ_JOBSTORE_IS_CLUSTERED = pf.get("quartz.jobstore.is-clustered", Boolean.class).orElse(false);
		QUARTZ_CONNECTION_POOL_MIN = pf.get("quartz.connection-pool.min", Integer.class).orElse(1);
		QUARTZ_CONNECTION_POOL_MAX = pf.get("quartz.connection-pool.max", Integer.class).orElse(5);
		QUARTZ_INSTANCE_ID = pf.get("quartz.instance.id", String.class);
		QUARTZ_AUTO_RECOVERY_INTERVAL = pf.get("quartz.auto-recovery.interval", Duration.class).orElse(Duration.ofHours(1));
		// Unlike most boolean keys here, this one has no default.
		QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION = pf.get("quartz.shutdown.wait-for-jobs-completion", boolean.class);
		QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED = pf.get("quartz.enforce-disabled-jobs.enabled", boolean.class).orElse(true);

		APP_DEV_MODE = pf.get("app.dev.mode", boolean.class).orElse(true);
		APP_DNS_QUERY = pf.get("app.dns.query", String.class);
		// The first backoff and the maximum backoff feed retry(). Their ranges overlap but do not
		// force first <= max. A configured first of 45s with max 15s passes both range checks.
		APP_BACKOFF_RETRY_FIRST = rangeValue("app.backoff-retry.first", Duration.ofSeconds(1), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
		APP_BACKOFF_RETRY_MAX = rangeValue("app.backoff-retry.max", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(1)));
		APP_BACKOFF_RETRY_NUM = pf.get("app.backoff-retry.num", int.class).orElse(10);
		APP_SENTRY_ENABLED = pf.get("app.sentry.enabled", boolean.class).orElse(true);
		APP_USE_SELF_SIGNED_CERTIFICATE = pf.get("app.use.self-signed-certificate", boolean.class).orElse(false);
		APP_LOGGING_RESET_TO = pf.get("app.logging.reset-to", String.class);
		APP_LOGGING_DRY_RUN = pf.get("app.logging.dry-run", boolean.class).orElse(false);
		APP_METRICS_DRY_RUN = pf.get("app.metrics.dry-run", boolean.class).orElse(false);
		APP_METRICS_ELK_REPORTER_ENABLED = pf.get("app.metrics.elk-reporter.enabled", boolean.class).orElse(false);
		APP_METRICS_INFLUX_REPORTER_ENABLED = pf.get("app.metrics.influx-reporter.enabled", boolean.class).orElse(true);
		APP_METRICS_PROMETHEUS_REPORTER_ENABLED = pf.get("app.metrics.prometheus-reporter.enabled", boolean.class).orElse(true);
		APP_ALERTS_DRY_RUN = pf.get("app.alerts.dry-run", boolean.class).orElse(false);
		APP_EXTERNAL_IP = pf.get("app.external.ip", String.class);
		APP_JMX_DOMAIN = pf.get("app.jmx.domain", String.class).orElse("metrics");
		APP_DB_MIGRATION_ENABLED = pf.get("app.db-migration.enabled", boolean.class).orElse(true);
		APP_DB_MIGRATION_PATH = pf.get("app.db-migration.path", String.class).orElse("db/sql-migration");
		APP_PLATFORM_POOL_SIZE = pf.get("app.platform.pool-size", int.class).orElse(64);
		APP_PLATFORM_MAX_IDLE = rangeValue("app.platform.max-idle", Duration.ofMinutes(1), Range.closed(Duration.ofSeconds(1), Duration.ofHours(1)));
		APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = rangeValue("app.platform.graceful-shutdown-timeout", Duration.ofSeconds(30), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
		APP_TIMER_INTERVAL = rangeValue("app.timer.interval", Duration.ofSeconds(15), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
		APP_METRICS_BULK_SIZE = pf.get("app.metrics.bulk-size", int.class).orElse(1024);
		APP_HEAP_DUMP_ON_OOM_ENABLED = pf.get("app.heap-dump-on-oom.enabled", boolean.class).orElse(true);
		// Falls back to the JVM temp directory, read once when the object is built.
		APP_HEAP_DUMP_DIR = pf.get("app.heap-dump.dir", String.class).orElse(System.getProperty("java.io.tmpdir"));
		APP_WAIT_FOR_HEALTHCHECKS_INTERVAL = rangeValue("app.wait-for-healthchecks.interval", Duration.ofSeconds(1), Range.closed(Duration.ofSeconds(1), Duration.ofMinutes(1)));
		APP_WAIT_FOR_HEALTHCHECKS_ENABLED = pf.get("app.wait-for-healthchecks.enabled", boolean.class).orElse(false);
		APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = rangeValue("app.wait-for-healthchecks.timeout", Duration.ofSeconds(60), Range.closed(Duration.ofSeconds(15), Duration.ofMinutes(5)));
		APP_DATA_START_CLEAN = pf.get("app.data.start-clean", boolean.class).orElse(false);
		APP_SHUTDOWN_HOOK_ENABLED = pf.get("app.shutdown-hook.enabled", boolean.class).orElse(true);
		APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED = pf.get("app.clear-config-at-shutdown.enabled", boolean.class).orElse(false);
		APP_CFG_DYNAMIC_POLLING_ENABLED = pf.get("app.cfg-dynamic-polling.enabled", boolean.class).orElse(true);

		HTTP_POOL_MAX_PER_ROUTE = pf.get("http.pool.max-per-route", int.class).orElse(32);
		HTTP_POOL_MAX_SIZE = pf.get("http.pool.max-size", int.class).orElse(256);
		HTTP_METRICS_LATENCY_KEY = pf.get("http.metrics.latency-key", String.class).orElse("server-latency");
		HTTP_HEADERS_TO_MASK = listOfStrings("http.headers.to-mask").orElse(Lists.newArrayList("Authorization", "X-Api-Key"));
		HTTP_COOKIES_TO_MASK = listOfStrings("http.cookies.to-mask");
		HTTP_QUERY_PARAMS_TO_MASK = listOfStrings("http.query-params.to-mask").orElse(Lists.newArrayList("password"));
		HTTP_METRICS_INBOUND_PATH_MASK = listOfPatterns("http.metrics.inbound-path-mask");
		HTTP_METRICS_OUTBOUND_PATH_MASK = listOfPatterns("http.metrics.outbound-path-mask");
		HTTP_PROXY = pf.get("http.proxy", String.class);
		HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns("http.request-to-proxy.patterns");
		MOCK_HTTP_PROXY = pf.get("mock.http.proxy", String.class);
		MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns("mock.http.request-to-proxy.patterns");

		// The Sentry ignore lists use a custom parser with an empty-string default. An unset key
		// therefore goes through the same parser as an empty value.
		SENTRY_ALERTS_FILTER_ENABLED = pf.get("sentry.alerts-filter.enabled", boolean.class).orElse(true);
		SENTRY_ALERTS_EX_CLASSES_TO_IGNORE = pf.getProperty("sentry.alerts.ex.classes.to.ignore").asType(s -> ClassUtils.parseThrowableClasses(s, ","), "");
		// Messages are separated by "~", so a message can contain commas. For example,
		// "timeout~connection refused" becomes ["timeout", "connection refused"].
		SENTRY_ALERTS_EX_MSGS_TO_IGNORE = pf.getProperty("sentry.alerts.ex.msgs.to.ignore").asType(s -> splitString(s, "~"), "");
		SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE = pf.getProperty("sentry.alerts.ex.patterns.to.ignore").asType(s -> splitString(s, "~"), "");
		SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE = pf.getProperty("sentry.alerts.log.messages.to.ignore").asType(s -> splitString(s, "~"), "");
		SENTRY_ALERTS_LOGGERS_TO_IGNORE = pf.getProperty("sentry.alerts.loggers.to.ignore").asType(s -> splitString(s, "~"), "");
	}

	/**
	 * Parses a comma-separated list of regexes. It is all or nothing: if any piece fails to
	 * compile, the whole result is an empty list. For example, "a.*,(b" throws
	 * PatternSyntaxException on "(b", which is logged, and an empty list is returned.
	 */
	protected List<Pattern> parsePatterns(String patterns) {
		try {
			// A null argument throws NullPointerException at isEmpty(). The catch turns that into
			// an empty list as well. Pieces are not trimmed, so "a, b" compiles " b" with its
			// leading space.
			return patterns.isEmpty() ? Collections.emptyList() : Arrays.stream(patterns.split(",")).map(Pattern::compile).collect(Collectors.toList());
		}
		catch (Exception e) {
			LOGGER.error("Error on patter init {}", patterns, e);
			return Collections.emptyList();
		}
	}

	/**
	 * The separator is treated as a regular expression by String.split. "~" has no special
	 * meaning, but a separator such as "|" or "." would match differently.
	 */
	protected List<String> splitString(String value, String separator) {
		try {
			// A blank or whitespace-only value gives an empty list. Otherwise the untrimmed value
			// is split, and Arrays.asList returns a fixed-size list, so add or remove on the
			// result throws. Trailing empty pieces are dropped by split, so "a~b~" gives ["a",
			// "b"].
			return value.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(separator));
		}
		catch (Exception e) {
			LOGGER.error("Error on string list parse {}", value);
			return Collections.emptyList();
		}
	}

	@Override
	public ApplicationConfig cfg() {
		return cfg;
	}

	/**
	 * Builds a duration property with a default and, when a range is given, subscribes a consumer
	 * that logs an error for each new value outside the range. The property is returned unchanged,
	 * so get() can still yield an out-of-range value.
	 */
	@Override
	public Property<Duration> rangeValue(String key, Duration defaultValue, Range<Duration> boundary) {
		Property<Duration> prop = cfg.factory().get(key, Duration.class).orElse(defaultValue);
		// A null boundary skips the subscription, so the value is never range-checked.
		if (Objects.nonNull(boundary)) {
			prop.subscribe(new Consumer<Duration>() {
				@Override
				public void accept(Duration t) {
					// A null update is ignored. Bounds are inclusive because the constructor
					// passes Range.closed.
					if (Objects.nonNull(t) && !boundary.contains(t))
						LOGGER.error("property: {} is out of range: {}, new value: {}", prop.getKey(), boundary, t);
				}
			});
			LOGGER.debug("subscribed to: {} and will monitor value of range: {}", prop.getKey(), boundary);
		}
		return prop;
	}

	/**
	 * Reads the three backoff settings at the moment of the call. A later configuration change
	 * affects only Retry specs built after it.
	 */
	@Override
	public Retry retry(Scheduler scheduler) {
		final int numRetries = APP_BACKOFF_RETRY_NUM.get();
		final Duration firstBackoff = APP_BACKOFF_RETRY_FIRST.get();
		final Duration maxBackoff = APP_BACKOFF_RETRY_MAX.get();
		// With the defaults, Reactor's exponential backoff allows up to 10 retries. It starts near
		// 1 second, roughly doubles each attempt (1, 2, 4, 8, 16 seconds, with jitter), and never
		// goes above 30 seconds. Delays are timed on the given scheduler.
		return Retry.backoff(numRetries, firstBackoff).maxBackoff(maxBackoff).scheduler(scheduler);
	}

	/**
	 * All the list, set and map helpers follow the same pattern. The anonymous TypeToken subclass
	 * captures the full generic type, so the factory receives List<Integer> rather than a bare
	 * List and can convert each element.
	 */
	@Override
	public Property<List<Integer>> listOfInts(String key) {
		final TypeToken<List<Integer>> type = new TypeToken<List<Integer>>() {};
		// getRawType returns the erased List class. The unchecked cast only gives map() a typed
		// Class to cast the factory's result to. Element types are not checked at runtime.
		final Class<List<Integer>> rawType = (Class<List<Integer>>) type.getRawType();
		// No default is attached, unlike the map helpers, which fall back to an empty map.
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<Long>> listOfLongs(String key) {
		final TypeToken<List<Long>> type = new TypeToken<List<Long>>() {};
		final Class<List<Long>> rawType = (Class<List<Long>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<String>> listOfStrings(String key) {
		final TypeToken<List<String>> type = new TypeToken<List<String>>() {};
		final Class<List<String>> rawType = (Class<List<String>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<Double>> listOfDoubles(String key) {
		final TypeToken<List<Double>> type = new TypeToken<List<Double>>() {};
		final Class<List<Double>> rawType = (Class<List<Double>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<BigDecimal>> listOfBigDecimals(String key) {
		final TypeToken<List<BigDecimal>> type = new TypeToken<List<BigDecimal>>() {};
		final Class<List<BigDecimal>> rawType = (Class<List<BigDecimal>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<LocalDate>> setOfLocalDates(String key) {
		final TypeToken<Set<LocalDate>> type = new TypeToken<Set<LocalDate>>() {};
		final Class<Set<LocalDate>> rawType = (Class<Set<LocalDate>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<Pattern>> setOfPatterns(String key) {
		final TypeToken<Set<Pattern>> type = new TypeToken<Set<Pattern>>() {};
		final Class<Set<Pattern>> rawType = (Class<Set<Pattern>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<Integer>> setOfInts(String key) {
		final TypeToken<Set<Integer>> type = new TypeToken<Set<Integer>>() {};
		final Class<Set<Integer>> rawType = (Class<Set<Integer>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<Long>> setOfLongs(String key) {
		final TypeToken<Set<Long>> type = new TypeToken<Set<Long>>() {};
		final Class<Set<Long>> rawType = (Class<Set<Long>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<String>> setOfStrings(String key) {
		final TypeToken<Set<String>> type = new TypeToken<Set<String>>() {};
		final Class<Set<String>> rawType = (Class<Set<String>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<Double>> setOfDoubles(String key) {
		final TypeToken<Set<Double>> type = new TypeToken<Set<Double>>() {};
		final Class<Set<Double>> rawType = (Class<Set<Double>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<Set<BigDecimal>> setOfBigDecimals(String key) {
		final TypeToken<Set<BigDecimal>> type = new TypeToken<Set<BigDecimal>>() {};
		final Class<Set<BigDecimal>> rawType = (Class<Set<BigDecimal>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<LocalDate>> listOfLocalDates(String key) {
		final TypeToken<List<LocalDate>> type = new TypeToken<List<LocalDate>>() {};
		final Class<List<LocalDate>> rawType = (Class<List<LocalDate>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	@Override
	public Property<List<Pattern>> listOfPatterns(String key) {
		final TypeToken<List<Pattern>> type = new TypeToken<List<Pattern>>() {};
		final Class<List<Pattern>> rawType = (Class<List<Pattern>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast);
	}

	/**
	 * Map helpers add Collections.emptyMap() as the default, so get() gives an empty, unmodifiable
	 * map when the key is unset.
	 */
	@Override
	public Property<Map<String, String>> mapOfStringStrings(String key) {
		final TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {};
		final Class<Map<String, String>> rawType = (Class<Map<String, String>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast).orElse(Collections.emptyMap());
	}

	@Override
	public Property<Map<String, Integer>> mapOfStringInts(String key) {
		final TypeToken<Map<String, Integer>> type = new TypeToken<Map<String, Integer>>() {};
		final Class<Map<String, Integer>> rawType = (Class<Map<String, Integer>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast).orElse(Collections.emptyMap());
	}

	@Override
	public Property<Map<String, Long>> mapOfStringLongs(String key) {
		final TypeToken<Map<String, Long>> type = new TypeToken<Map<String, Long>>() {};
		final Class<Map<String, Long>> rawType = (Class<Map<String, Long>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast).orElse(Collections.emptyMap());
	}

	@Override
	public Property<Map<String, Double>> mapOfStringDoubles(String key) {
		final TypeToken<Map<String, Double>> type = new TypeToken<Map<String, Double>>() {};
		final Class<Map<String, Double>> rawType = (Class<Map<String, Double>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast).orElse(Collections.emptyMap());
	}

	@Override
	public Property<Map<String, BigDecimal>> mapOfStringBigDecimals(String key) {
		final TypeToken<Map<String, BigDecimal>> type = new TypeToken<Map<String, BigDecimal>>() {};
		final Class<Map<String, BigDecimal>> rawType = (Class<Map<String, BigDecimal>>) type.getRawType();
		return cfg.factory().get(key, type.getType()).map(rawType::cast).orElse(Collections.emptyMap());
	}

	/**
	 * Returns true when at least one listed file holds a key that matches no property of this
	 * object. Each file's unknown keys are logged as an error. Files that cannot be found under
	 * the composite configuration are skipped silently.
	 */
	@Override
	public boolean warnInconsistency(String... cfgs) throws Exception {
		boolean toReturn = false;
		// With no arguments, or with an empty array, only application.properties is checked.
		final ImmutableList<String> files = ArrayUtils.isEmpty(cfgs) ? ImmutableList.of(APPLICATION_PROPERTIES) : ImmutableList.copyOf(cfgs);
		// This assumes the config registered as "core.GIT_CFG" is a DefaultCompositeConfig whose
		// children are DefaultSettableConfig instances. Any other type makes the casts throw
		// ClassCastException.
		final DefaultCompositeConfig gitComposeConfig = (DefaultCompositeConfig) cfg.getConfig("core.GIT_CFG");
		final Map<String, Object> map = readValues();

		for (final String file : files) {
			final Path path = Paths.get(CLOUD_APP_ID.get(), file);
			final DefaultSettableConfig config = (DefaultSettableConfig) gitComposeConfig.getConfig(path.toString());
			if (Objects.isNull(config)) {
				continue;
			}

			final Iterator<String> it = config.getKeys();
			final List<String> unknowns = Lists.newArrayList();

			while (it.hasNext()) {
				final String key = it.next();
				// Known keys come from readValues, so only keys backed by a public Property field,
				// or by a subclass's field, count as known.
				if (BooleanUtils.isFalse(map.containsKey(key))) {
					unknowns.add(key);
					// The flag stays true once set, so a single unknown key in any file makes the
					// whole call return true. Every file is still checked and logged.
					toReturn = true;
				}
			}
			if (BooleanUtils.isFalse(unknowns.isEmpty()))
				LOGGER.error("unknown keys: {} in {}", unknowns, path);
		}
		return toReturn;
	}

	/**
	 * Loads a properties file from the URL and writes each key that no property knows to stderr.
	 * It writes "toRemove" to stdout for each key whose value exactly matches the current
	 * effective value, meaning the line does not change the outcome.
	 */
	@Override
	public void analyze(URL url) throws Exception {
		final Map<String, Object> map = readValues();
		final Properties table = new Properties();

		// try-with-resources closes the stream even if load() throws. The exception still
		// propagates to the caller.
		try (InputStream io = url.openStream()) {
			table.load(io);
		}

		for (Map.Entry<Object, Object> it : table.entrySet()) {
			final String key = it.getKey().toString();
			final String value = it.getValue().toString();

			if (BooleanUtils.isFalse(map.containsKey(key))) {
				System.err.println(String.format("unknown: %s", key));
				continue;
			}

			// The match is on text, compared against the value's toString. A Duration of one
			// minute prints as "PT1M", so a file value written in another form (such as "1m") is
			// not reported. A null current value becomes the string "null".
			final String toString = Objects.toString(map.get(key));
			if (Objects.equals(toString, value)) {
				System.out.println(String.format("toRemove: %s", key));
			}
		}
	}

	/**
	 * Uses the configured app.external.ip when set. Otherwise it uses the memoized fetched
	 * address.
	 */
	@Override
	public String externalIp() {
		// ipSupplier.get() is evaluated before orElse, so the first call fetches the address even
		// when the key is set. Memoization keeps that to one fetch for the life of this object.
		final Property<String> prop = APP_EXTERNAL_IP.orElse(ipSupplier.get());
		return prop.get();
	}

	/**
	 * Builds a map from property key to current value by reading every public, non-static field
	 * declared in this class, its subclasses and its superclasses. Every such field must hold a
	 * Property, or the cast throws ClassCastException.
	 */
	protected Map<String, Object> readValues() throws IllegalAccessException {
		final Map<String, Object> map = Maps.newHashMap();
		// getClass() rather than ApplicationProperties.class, so fields added by a subclass are
		// included.
		final Field[] fields = FieldUtils.getAllFields(getClass());

		for (final Field f : fields) {
			if (Modifier.isPublic(f.getModifiers()) && BooleanUtils.isFalse(Modifier.isStatic(f.getModifiers()))) {
				final Property<?> prop = (Property<?>) FieldUtils.readField(f, this);
				final String key = prop.getKey();
				final Object value = prop.get();
				// If two fields share a key, the one read later overwrites the earlier entry.
				// Field order from reflection is not guaranteed.
				map.put(key, value);
			}
		}

		// Removes any entry whose key equals the name of a field declared in CloudOptions or its
		// superclasses. The removal matches on field names, not property keys.
		Arrays.asList(FieldUtils.getAllFields(CloudOptions.class)) //
				.stream() //
				.map(Field::getName) //
				.forEach(map::remove);

		return map;
	}

	/**
	 * Guava memoize runs the fetch once, on the first get(), and returns the cached result after
	 * that, with thread-safe initialisation. The field initializer runs before the constructor
	 * body, so the supplier exists before externalIp() can be called.
	 */
	private final java.util.function.Supplier<String> ipSupplier = Suppliers.memoize(new Supplier<String>() {
		@Override
		public String get() {
			// Passes this object to the fetch. ApplicationProperties.this names the outer instance
			// from inside the anonymous class.
			return PlatformUtil.fetchExternalIp(ApplicationProperties.this);
		}
	});
}
