package com.meltatia.cfg;

import com.netflix.archaius.api.config.CompositeConfig;

/**
 * A composite config that also hands out the property factory reading through it.
 */
public interface DynamicCompositeConfig extends CompositeConfig {

    DynamicPropertyFactory factory();
}
