/*
 * An eager singleton: the file is read once, when the class is first used, and never reread, so
 * edits need a restart. The path comes from Utils.getInstallPath, which is the working directory.
 */
package com.i2.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read once from conf/config.properties under the install path. Without the file every
 * key is unset.
 */
public class SystemConfig {

    private static final Logger logger = LoggerFactory.getLogger(SystemConfig.class);

    private static final SystemConfig INSTANCE = new SystemConfig();

    private final Properties properties = new Properties();

    private SystemConfig() {
        File file = new File(Utils.getInstallPath() + "conf" + File.separator + "config.properties");
        // A missing file or a directory at that path leaves properties empty, so getConfigByKey
        // returns null for every key.
        if (!file.isFile()) {
            logger.info("{} not found, every setting is unset", file.getAbsolutePath());
            return;
        }
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            properties.load(inputStream);
        } catch (IOException e) {
            // The error is only logged and not thrown, so loading the class never fails here.
            logger.error("fail to read {}", file.getAbsolutePath(), e);
        }
    }

    public static SystemConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @param key setting name
     * @return the value, or null when the key is unset
     */
    public String getConfigByKey(String key) {
        return properties.getProperty(key);
    }
}
