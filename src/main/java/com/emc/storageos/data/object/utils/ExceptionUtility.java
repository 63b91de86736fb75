/*
 * Turns an exception's printed stack trace, causes included, into a string through an in-memory
 * writer.
 */
package com.emc.storageos.data.object.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtility {

    public static String getExceptionStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
