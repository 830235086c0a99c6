/*
 * Turns exceptions and other throwables into text for messages and logs: a plain message, a full
 * stack trace, or a trimmed block of trace lines. All trace text comes from stackTraceOf, which
 * passes null and Exception values to ExceptionUtils and prints any other Throwable itself;
 * generatekernelMessage reads that text line by line, and the other generators build on it, one
 * after first walking to the innermost cause.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import kd.bos.util.ExceptionUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Description 异常助手
 */
public class ThrowableHelper {

    /**
     * 返回异常的原因
     */
    public static String getMessage(Exception exception) {
        if (exception != null) {
            // A null or empty message falls back to the full trace text.
            if (StringUtils.isNotEmpty(exception.getMessage())) {
                return exception.getMessage();
            } else {
                return toString(exception);
            }
        }
        return null;
    }

    /**
     * Description 将异常信息转为字符串
     * @param exception 异常
     * @return 异常字符串
     */
    public static String toString(Exception exception) {
        return ExceptionUtils.getExceptionStackTraceMessage(exception);
    }

    /**
     * Description 转换异常为字符串
     * @param t 异常
     * @return 异常字符串
     */
    public static String toString(Throwable t) {
        // An Error or another non-Exception Throwable is printed from its own stack trace. The
        // same applies in printError and generatekernelMessage.
        return stackTraceOf(t);
    }

    /**
     * 返回内核异常信息
     */
    public static String[] generatekernelMessage(Throwable throwable, int level) {
        // This empty array is both the result for null input and the type template for toArray.
        String[] result = new String[] {};

        if (throwable == null) {
            return result;
        }
        ArrayList<String> lines = new ArrayList<>();

        try {
            LineNumberReader reader = new LineNumberReader(new StringReader(stackTraceOf(throwable)));
            String line = reader.readLine();
            boolean foundCased = false;
            while (line != null) {

                // Once a line contains "Caused By" or "Exception", that line and every later line
                // are kept; earlier lines are skipped.
                if (line.contains("Caused By") || line.contains("Exception") || foundCased) {
                    lines.add(line);
                    foundCased = true;
                }
                // level caps the line count: with level 3, the first matching line and the next
                // two are kept. With level 0 or less the loop stops on its first pass, so the
                // result is empty.
                if (lines.size() >= level) {
                    break;
                }
                line = reader.readLine();
            }

        } catch (IOException ex) {
            // A read failure becomes the single returned line.
            lines.add(ex.toString());
        }
        return lines.toArray(result);

    }

    /**
     * 生成内核异常信息
     */
    public static String generatekernelMessageInfo(Throwable throwable, int level) {
        return String.join("\n", generatekernelMessage(throwable, level));
    }
    
    /**
     * 生成最内层原因异常的内核异常信息
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable throwable, int level) {
    	Throwable tmp = throwable;
    	// Follows getCause to the last link in the chain; null input stays null and yields an
    	// empty string.
    	while (tmp!=null && tmp.getCause()!=null) {
    		tmp = tmp.getCause();
    	}
    	return generatekernelMessageInfo(tmp, level);
    }

    /**
     * Description 返回异常堆栈字符串
     * @param t 异常
     * @return 异常字符串
     */
    public static String printError(Throwable t) {
        return stackTraceOf(t);
    }

    private static String stackTraceOf(Throwable t) {
        if (t == null || t instanceof Exception) {
            return ExceptionUtils.getExceptionStackTraceMessage((Exception) t);
        }
        // Throwables that are not Exceptions, such as Errors, print their own trace into a string
        // buffer.
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
