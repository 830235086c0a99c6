/*
 * Builds Elasticsearch index names for audit data, one index per model, type and month, in the
 * form epm-audit-model-type.yyyy-MM with the model lowercased. buildOlapIndex and
 * buildBusinessIndex name the current month's index. listIndexNames and decideSearchIndexName turn
 * a date range into the month indexes to search.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class OlapDataAuditESIndexStrategy {
    /**
     * Constant names go into index names verbatim through name(), so renaming a constant changes
     * which indexes are written and searched.
     */
    public static enum OlapDataAuditIndexType {
        business,
        olap;


        OlapDataAuditIndexType() {
        }


    }

    private static final String DATE_YEAR_MONTH_FORMATTER = "yyyy-MM";

    /**
     * A null date means the current month, and a null type fails the precondition.
     */
    private static String buildAuditIndexName(String modelNumber,
                                              OlapDataAuditIndexType type,
                                              Date dataDate){
        Preconditions.checkArgument(type != null, "param AuditLogIndexType can not be null");
        if (Objects.isNull(dataDate)) {
            dataDate = new Date();
        }
        String dateString = formatDate(dataDate);
        return buildAuditIndexName(modelNumber, type, dateString);
    }

    private static String formatDate(final Date dataDate) {
        return ESDateUtils.formatUTCDateFormat(dataDate, DATE_YEAR_MONTH_FORMATTER);
    }

    private static String buildAuditIndexName(String modelNumber,
                                              OlapDataAuditIndexType type,
                                              String date) {
        // Model ModelA and type olap give epm-audit-modela-olap followed by the month;
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return String.format("epm-audit-%s-%s.%s",
                modelNumber.toLowerCase(Locale.ENGLISH),
                type.name(), date);
    }


    /**
     * Up to five month names are joined with commas; more than five become a wildcard covering
     * every month.
     */
    public static String decideSearchIndexName(String modelNumber,
                                               OlapDataAuditIndexType type,
                                               Date startDate,
                                               Date endDate) {
        List<String> availableMonthIndexes = listIndexNames(modelNumber, type, startDate, endDate);
        if (availableMonthIndexes.size() <= 5) {
            return String.join(",", availableMonthIndexes);
        }

        // too many monthly indexes: search all months through a wildcard instead
        Date now = new Date();
        String thisMonthIndex = buildAuditIndexName(modelNumber, type, now);
        thisMonthIndex = thisMonthIndex.replace(formatDate(now), "*");
        return thisMonthIndex;
    }

    /**
     * Starts with startDate's month and steps one month at a time while the cursor is before
     * endDate. The contains checks keep names unique, and endDate's month is added last if it is
     * missing. A startDate after endDate fails the precondition.
     */
    public static List<String> listIndexNames(String modelNumber, OlapDataAuditIndexType type, @NotNull  Date startDate, @NotNull Date endDate) {
        Preconditions.checkArgument(type != null, "param AuditLogIndexType can not be null");
        Preconditions.checkArgument(startDate.getTime() <= endDate.getTime(), "param startDate can not exceed endDate");

        List<String> indexes = new ArrayList<>(10);
        String startDateIndex = buildAuditIndexName(modelNumber, type, startDate);
        indexes.add(startDateIndex);

        while (startDate.getTime() < endDate.getTime()) {
            startDate = DateUtils.addMonths(startDate, 1);
            String oneMonthIndex = buildAuditIndexName(modelNumber, type, startDate);
            if (!indexes.contains(oneMonthIndex)) {
                indexes.add(oneMonthIndex);
            }
        }
        String endDateIndex = buildAuditIndexName(modelNumber, type, endDate);
        if (!indexes.contains(endDateIndex)) {
            indexes.add(endDateIndex);
        }
        return indexes;
    }


    public static String buildOlapIndex(String modelNumber) {
        return buildAuditIndexName(modelNumber,
                OlapDataAuditIndexType.olap,
                new Date());
    }

    public static String buildBusinessIndex(String modelNumber) {
        return buildAuditIndexName(modelNumber,
                OlapDataAuditIndexType.business,
                new Date());
    }

}
