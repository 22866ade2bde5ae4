/*
 * Declares typed configuration accessors that return Archaius Property objects for lists, sets and
 * string-keyed maps, plus a range-bounded Duration. The two default helpers copy raw string values
 * from cfg() into a Guava ImmutableMap builder, using cfg() for both the presence check and the
 * lookup.
 */
package com.meltatia.cfg;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.netflix.archaius.api.Property;

import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public interface TypedPropertyFactory {

	ApplicationConfig cfg();

	boolean warnInconsistency(String... cfgs) throws Exception;

	Retry retry(Scheduler s);

	// [generic types]
	Property<List<Integer>> listOfInts(String key);

	Property<List<Long>> listOfLongs(String key);

	Property<List<String>> listOfStrings(String key);

	Property<List<Double>> listOfDoubles(String key);

	Property<List<BigDecimal>> listOfBigDecimals(String key);

	Property<List<LocalDate>> listOfLocalDates(String key);

	Property<List<Pattern>> listOfPatterns(String key);

	Property<Map<String, Integer>> mapOfStringInts(String key);

	Property<Map<String, Long>> mapOfStringLongs(String key);

	Property<Map<String, String>> mapOfStringStrings(String key);

	Property<Map<String, Double>> mapOfStringDoubles(String key);

	Property<Map<String, BigDecimal>> mapOfStringBigDecimals(String key);

	Property<Set<Integer>> setOfInts(String key);

	Property<Set<Long>> setOfLongs(String key);

	Property<Set<String>> setOfStrings(String key);

	Property<Set<Double>> setOfDoubles(String key);

	Property<Set<BigDecimal>> setOfBigDecimals(String key);

	Property<Set<LocalDate>> setOfLocalDates(String key);

	Property<Set<Pattern>> setOfPatterns(String key);

	Property<Duration> rangeValue(String key, Duration defaultDuration, Range<Duration> range);

	void analyze(URL url) throws Exception;

	String externalIp();

	/**
	 * Adds an entry only when cfg() contains the key, so absent keys leave the builder untouched.
	 * A present key whose string value is null fails with NullPointerException. Putting the same
	 * key twice makes the builder's later build() call throw IllegalArgumentException.
	 */
	default void putValueIfPresent(String key, ImmutableMap.Builder<String, String> map) {
		if (cfg().containsKey(key)) {
			String v = Objects.requireNonNull(cfg().getString(key));
			map.put(key, v);
		}
	}

	/**
	 * Always adds exactly one entry for the key: the configured value if present, otherwise the
	 * default.
	 */
	default void putValue(String key, ImmutableMap.Builder<String, String> map, String defaultValue) {
		if (cfg().containsKey(key)) {
			String v = Objects.requireNonNull(cfg().getString(key));
			map.put(key, v);
		}
		else {
			// The default is only checked when the key is absent, so a null default passes
			// unnoticed while the key exists.
			map.put(key, Objects.requireNonNull(defaultValue));
		}
	}
}
