/*
 * A one-argument action that may throw checked exceptions, usable as a lambda target.
 */
package com.meltatia.common;

@FunctionalInterface
public interface ThrowableAction1<V> {

    void apply(V value) throws Exception;
}
