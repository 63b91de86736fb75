package com.emc.storageos.data.object.utils;

import org.slf4j.LoggerFactory;

/**
 * Hands out ViprLoggers over slf4j loggers of the same name.
 */
public class ViprLoggerFactory {

    public static ViprLogger getLogger(Class<?> clazz) {
        return new ViprLogger(LoggerFactory.getLogger(clazz));
    }

    public static ViprLogger getLogger(String name) {
        return new ViprLogger(LoggerFactory.getLogger(name));
    }
}
