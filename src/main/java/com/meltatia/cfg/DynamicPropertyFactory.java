/*
 * An Archaius property factory that returns its backing config as a DynamicCompositeConfig; build
 * it with from().
 */
package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Config;

public class DynamicPropertyFactory extends DefaultPropertyFactory {
    private DynamicPropertyFactory(Config config) {
        super(config);
    }

    @Override
    public DynamicCompositeConfig getConfig() {
        // The cast only succeeds when the factory was created from a DynamicCompositeConfig, such
        // as an ApplicationConfig.
        return (DynamicCompositeConfig) super.getConfig();
    }

    public static DynamicPropertyFactory from(Config config) {
        return new DynamicPropertyFactory(config);
    }
}
