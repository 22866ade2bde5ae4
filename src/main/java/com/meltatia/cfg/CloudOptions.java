/*
 * Declares how single keys or whole Properties sets are set and cleared in three config layers,
 * local, command-line and default, and how local-dev and resource-based defaults are loaded. The
 * loaders return the options object so calls can be chained.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.exceptions.ConfigException;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Setters and loaders of the local, command-line and default layers.
 */
public interface CloudOptions {

    void clearLocalProperty(String key);

    void setLocalProperty(String key, Object value);

    void setLocalProperties(Properties props);

    void clearCmdLineParams(String key);

    /**
     * SimpleBootstrap.run passes each --key=value argument through this setter, with the value as
     * a String.
     */
    void setCmdLineParams(String key, Object value);

    void setCmdLineParams(Properties props);

    void clearDefaultProperty(String key);

    void setDefaultProperty(String key, Object value);

    void setDefaultProperties(Properties props);

    void clearAllDefaultProperties() throws ConfigException;

    CloudOptions loadLocalDevProperties(String username) throws Exception;

    CloudOptions loadLocalDevProperties() throws Exception;

    CloudOptions loadDefaultPropsFromResource(URL resource) throws IOException;
}
