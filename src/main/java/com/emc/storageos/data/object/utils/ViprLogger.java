/*
 * Every level check and log call goes unchanged to the wrapped logger, so its configured level
 * decides what is written and its backend fills in the {} placeholders. This class adds no
 * filtering or formatting of its own. The marker overloads come from MarkerIgnoringBase, which
 * drops the marker and calls the matching method below.
 */
package com.emc.storageos.data.object.utils;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Logger of the object layer: an slf4j Logger that hands every call to the slf4j logger of the
 * same name (markers are ignored).
 */
public class ViprLogger extends MarkerIgnoringBase {
    /**
     * Needed because the slf4j base class is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so only the inherited name is serialized, not the wrapped logger.
     */
    private final transient Logger _logger;

    /**
     * Package-private, so loggers are made within this package, as ViprLoggerFactory does.
     */
    ViprLogger(Logger logger) {
        _logger = logger;
        // Sets the inherited name field, so getName reports the wrapped logger's name instead of
        // null.
        name = logger.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        // Callers can test this before building costly arguments; the answer is the wrapped
        // logger's.
        return _logger.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        _logger.trace(msg);
    }

    @Override
    public void trace(String format, Object arg) {
        // The one- and two-argument forms avoid building a varargs array in the common cases.
        _logger.trace(format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        _logger.trace(format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... args) {
        // The varargs form takes three or more arguments, passed on as the same array.
        _logger.trace(format, args);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // Passing the Throwable as its own argument lets the backend print its stack trace with
        // the message.
        _logger.trace(msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return _logger.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        _logger.debug(msg);
    }

    @Override
    public void debug(String format, Object arg) {
        _logger.debug(format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        _logger.debug(format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... args) {
        _logger.debug(format, args);
    }

    @Override
    public void debug(String msg, Throwable t) {
        _logger.debug(msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return _logger.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        _logger.info(msg);
    }

    @Override
    public void info(String format, Object arg) {
        _logger.info(format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        _logger.info(format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... args) {
        _logger.info(format, args);
    }

    @Override
    public void info(String msg, Throwable t) {
        _logger.info(msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return _logger.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        _logger.warn(msg);
    }

    @Override
    public void warn(String format, Object arg) {
        _logger.warn(format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        _logger.warn(format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... args) {
        _logger.warn(format, args);
    }

    @Override
    public void warn(String msg, Throwable t) {
        _logger.warn(msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return _logger.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        _logger.error(msg);
    }

    @Override
    public void error(String format, Object arg) {
        _logger.error(format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        _logger.error(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... args) {
        _logger.error(format, args);
    }

    @Override
    public void error(String msg, Throwable t) {
        // As at the other levels, the Throwable is logged with its stack trace.
        _logger.error(msg, t);
    }
}
