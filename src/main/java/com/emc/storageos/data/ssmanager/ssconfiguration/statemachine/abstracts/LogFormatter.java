package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

/**
 * Utility class used for the beautification of the logs and
 * camouflaging the prevalence of abstract class name
 * 
 */
public class LogFormatter {
    /**
     * Prefixes every message with "[name] ".
     */
    private final String _name;

    public LogFormatter(final String name) {
        this._name = name;
    }

    /**
     * Message formatter without arguments
     * 
     * @param msg Message to format
     * @return Formatted message
     */
    public String fmt(final String msg) {
        // msg is passed as an argument, not as a format, so "%" stays literal: name "SS1" and msg
        // "50% done" give "[SS1] 50% done".
        return String.format("[%s] %s", this._name, msg);
    }

    /**
     * Message formatter for (String, Object) arguments
     * 
     * @param msg Message to format
     * @param arg1 First argument
     * @return Formatted message
     */
    public String fmt(final String msg, final Object arg1) {
        // Here msg is a format string, so a literal "%" must be written as "%%".
        final String formattedMsg = String.format(msg, arg1);
        return String.format("[%s] %s", this._name, formattedMsg);
    }

    /**
     * Message formatter for (String, Object, Object) arguments
     * 
     * @param msg Message to format
     * @param arg1 First argument
     * @param arg2 Second argument
     * @return Formatted message
     */
    public String fmt(final String msg, final Object arg1, final Object arg2) {
        final String formattedMsg = String.format(msg, arg1, arg2);
        return String.format("[%s] %s", this._name, formattedMsg);
    }

    /**
     * Message formatter for many arguments
     * 
     * @param msg Message to format
     * @param args Arguments specified
     * @return Formatted message
     */
    public String fmt(final String msg, final Object... args) {
        // Calls with one or two arguments resolve to the fixed-arity overloads above. This one
        // serves three or more.
        final String formattedMsg = String.format(msg, args);
        return String.format("[%s] %s", this._name, formattedMsg);
    }
}
