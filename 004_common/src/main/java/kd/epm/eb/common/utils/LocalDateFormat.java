package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Writes dates as ISO 8601 UTC text, such as "2024-01-31T08:00:00.000Z", the form the audit log
 * index stores and {@link kd.epm.eb.common.elasticsearch.ESDateUtils#parseUTCDate} reads.
 * Like every SimpleDateFormat it is not thread-safe; create one per use.
 */
public class LocalDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
