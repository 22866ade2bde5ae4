/*
 * Turns a separated list of class names into Throwable classes.
 */
package com.meltatia.logging;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassUtils.class);

    private ClassUtils() {
    }

    /**
     * A name that does not load as a Throwable class is logged and left out.
     */
    public static List<Class<? extends Throwable>> parseThrowableClasses(String text, String separator) {
        List<Class<? extends Throwable>> classes = new ArrayList<>();
        // split takes a regular expression, so separators such as "." or "|" must be escaped.
        // Example: "java.io.IOException, java.lang.String" with "," gives IOException only, while
        // String is logged and skipped.
        for (String name : text.split(separator)) {
            if (name.isBlank()) {
                continue;
            }
            try {
                // Class.forName also initialises the class; asSubclass throws ClassCastException
                // for a class that is not a Throwable.
                classes.add(Class.forName(name.trim()).asSubclass(Throwable.class));
            }
            catch (ClassNotFoundException | ClassCastException err) {
                LOGGER.warn("skipping {}: not a Throwable class ({})", name, err.toString());
            }
        }
        return classes;
    }
}
