/*
 * Loads one properties file into memory when an instance is built, then answers typed lookups that
 * fall back to a default the caller supplies. The constructor works out the path and calls
 * loadConfig, which fills cfgProp. If loading fails, the constructor logs the error and ends the
 * JVM rather than throwing. The getPropInt, getPropLong, getPropDouble, getPropBoolean and
 * getPropString methods read cfgProp and trim values. They return the default when there are no
 * properties, the key is absent, or the text cannot be parsed. loadProperties reads a classpath
 * resource on its own and uses no instance state.
 */
package com.huawei.flume.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract plugin config class
 */
public class AbstractPluginsConfiguration {
    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractPluginsConfiguration.class);

    // plugins config file name
    private static final String CONGFILE = "propertie.properties";

    /* config file root dir */
    private String confFileDir;

    /**
     * The path actually passed to loadConfig, either the caller's argument or the computed
     * default; getConfigFlie returns it.
     */
    private String confFile;

    /* config properties */
    private Properties cfgProp;

    /**
     * The configuration exception class
     * 
     */
    public static class ConfigException extends Exception {
        /**
         * constructor
         * 
         * @param msg
         *            exception msg
         */
        public ConfigException(final String msg) {
            super(msg);
        }

        /**
         * constructor
         * 
         * @param msg
         *            message
         * @param e
         *            exception
         */
        public ConfigException(final String msg, final Exception e) {
            super(msg, e);
        }
    }

    /*************************************************************
     * constructor method
     * 
     ***********************************************************/
    public AbstractPluginsConfiguration() {
        // Passes null so the other constructor builds the default path.
        this(null);
    }

    /**
     * constructor
     * 
     * @param conf
     *            config file
     */
    public AbstractPluginsConfiguration(
            String conf) {
        // without an explicit file, use the default file name in the
        // directory given by the JVM property
        if (null == conf || conf.isEmpty()) {
            confFileDir = System.getProperty("flume.plugin.conf.dir");
            // If the system property is unset, the working directory is used, giving
            // "./propertie.properties" where File.separator is "/".
            if (null == confFileDir) {
                confFileDir = ".";
            }
            conf = confFileDir + File.separator + CONGFILE;
        }

        this.confFile = conf;

        try {
            // Loading runs inside the constructor, so a constructed instance has already read its
            // file; nothing else sets cfgProp at construction.
            this.loadConfig(confFile);

        } catch (IllegalArgumentException e) {
            LOG.error("Config file have invalid argument. "
                            + e.toString());

            // A bad config stops the whole process with status -1 instead of letting the caller
            // recover.
            System.exit(-1);
        } catch (ConfigException e) {
            LOG.error(e.toString());
            // A ConfigException from loadConfig covers a null path, a missing file and read
            // errors, and each one ends the process here.
            System.exit(-1);
        }
    }

    /**
     * getConfigFlie
     * 
     * @return config file name
     */
    public String getConfigFlie() {
        return confFile;
    }

    /**
     * method for loadConfig
     * 
     * @param configPath
     *            config file
     * @throws ConfigException
     *             config exception
     */
    public final void loadConfig(final String configPath)
            throws ConfigException {
        // A null or empty path is rejected before any file access.
        if (null == configPath || configPath.isEmpty()) {
            throw new ConfigException("null config path");
        }

        final File config = new File(configPath);
        LOG.info("Reading monitor server configuration from: "
                + config);

        try {
            if (!config.exists()) {
                // Thrown only to be caught below and wrapped, so every failure reaches the caller
                // as a ConfigException.
                throw new IllegalArgumentException(config.toString() + " file is missing");
            }
            // A fresh Properties replaces any earlier one before reading, so calling loadConfig
            // again drops the old keys. A read that fails part way can leave only part of the
            // entries.
            cfgProp = new Properties();
            final FileInputStream in = new FileInputStream(config);
            try {
                cfgProp.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConfigException("Error processing " + configPath, e);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("Error processing " + configPath, e);
        } catch (Exception e) {
            // Any other runtime failure is logged here before it is wrapped like the cases above.
            LOG.error(e.toString());
            throw new ConfigException("Error processing " + configPath, e);
        }
    }

    /**
     * load property file
     * 
     * @param res
     *            resource file name
     * @return property object
     */
    public static Properties loadProperties(final String res) {
        // Never throws: a missing class loader, a missing resource or a read error is only logged,
        // and an empty or partly filled Properties is returned.
        Properties prop = new Properties();
        InputStream in = null;
        try {
            final ClassLoader classLoader =
                    AbstractPluginsConfiguration.class.getClassLoader();
            if (null == classLoader) {
                throw new IllegalArgumentException("Can not found classloader.");
            }

            in = classLoader.getResourceAsStream(res);
            if (null == in) {
                throw new IllegalArgumentException("Can not found resource file "
                                + res);
            }
            prop.load(in);

        } catch (Exception e) {
            LOG.error("Failed to read properties.", e);
        } finally {
            // Closes the stream on success and failure alike; a failure to close is only logged.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.info("close properties fail:{}.", e);
                }
            }
        }

        return prop;
    }

    /**
     * method for parseProperties
     * 
     * @param monProp
     *            config properties
     * @throws IOException
     *             exception
     * @throws ConfigException
     *             exception
     */
    public void parseProperties(Properties monProp)
            throws IOException, ConfigException {
    }

    /**
     * getConfProperties
     * 
     * @return Properties
     */
    public Properties getConfProperties() {
        // Returns the held object itself, so changes a caller makes to it are seen by the getters.
        return cfgProp;
    }

    /**
     * int
     * 
     * @param key
     *            properties key
     * @param defaultValue
     *            default value
     * @return int value
     */
    public int getPropInt(final String key, final int defaultValue) {
        if(cfgProp == null)
        {
            return defaultValue;
        }
        int value;
        // StringUtils.trim keeps null as null, so an absent key falls to the default. For example
        // " 42 " gives 42, while "4x" is logged and gives the default.
        final String property = StringUtils.trim(cfgProp.getProperty(key));

        if (null == property) {
            return defaultValue;
        }
        try {
            value = Integer.parseInt(property);
        } catch (NumberFormatException e) {
            LOG.error("NumberFormatException: {}.", e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * Long config
     * 
     * @param key
     *            key
     * @param defaultValue
     *            default value
     * @return long value
     */
    public long getPropLong(final String key, final long defaultValue) {
    	if(cfgProp == null)
		{
			return defaultValue;
		}
        long value;
        final String property = StringUtils.trim(cfgProp.getProperty(key));

        if (null == property) {
            return defaultValue;
        }

        try {
            // For example "9000000000" parses here but would overflow getPropInt and fall back to
            // its default there.
            value = Long.parseLong(property);
        } catch (NumberFormatException e) {
            LOG.error(e.toString(), e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * double method
     * 
     * @param key
     *            properties key
     * @param defaultValue
     *            default value
     * @return double value
     */
    public double getPropDouble(final String key,
            final double defaultValue) {
    	if(cfgProp == null)
		{
			return defaultValue;
		}
        double value;
        final String property = StringUtils.trim(cfgProp.getProperty(key));

        if (null == property) {
            return defaultValue;
        }
        try {
            // Text such as "1e3" is accepted and gives 1000.0.
            value = Double.parseDouble(property);
        } catch (NumberFormatException e) {
            LOG.error(e.toString(), e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * boolean config
     * 
     * @param key
     *            properties key
     * @param defaultValue
     *            default value
     * @return boolean value
     */
    public boolean getPropBoolean(final String key,
            final boolean defaultValue) {
    	if(cfgProp == null)
		{
			return defaultValue;
		}
        boolean value;
        final String property = StringUtils.trim(cfgProp.getProperty(key));

        if (null == property) {
            return defaultValue;
        }

        try {
            // Gives true only for "true" in any letter case. Any other text, such as "yes", gives
            // false rather than the default.
            value = Boolean.parseBoolean(property);
        } catch (NumberFormatException e) {
            LOG.error(e.toString(), e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * String
     * 
     * @param key
     *            properties key
     * @param defaultValue
     *            default value
     * @return Sting value
     */
    public String getPropString(final String key,
            final String defaultValue) {
    	if(cfgProp == null)
		{
			return defaultValue;
		}
    	// The default is passed to getProperty, so it is returned for an absent key and is trimmed
    	// as well: " a " comes back as "a". A null default for an absent key gives null.
    	return StringUtils.trim(cfgProp.getProperty(key, defaultValue));
    }
}
