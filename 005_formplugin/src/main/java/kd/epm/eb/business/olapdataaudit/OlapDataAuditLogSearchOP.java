package kd.epm.eb.business.olapdataaudit;

import java.util.Date;
import java.util.Map;

public class OlapDataAuditLogSearchOP {

    public static Object search(Long modelId, Long dataSetId, OlapDataAuditLogSearchOP.AuditLogQueryParam queryParam, int value, int value2) {
        // GAP: body to write
        return null;
    }

    public static class AuditLogQueryParam {

        public AuditLogQueryParam() {
            // GAP: body to write
        }

        public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
            // GAP: body to write
        }

        public void setUserIds(long[] userIds) {
            // GAP: body to write
        }

        public void setTransactionTag(String transactionTag) {
            // GAP: body to write
        }

        public void setDimMemberMap(Map dimMemberMap) {
            // GAP: body to write
        }

        public boolean equals(OlapDataAuditLogSearchOP.AuditLogQueryParam lastTimeQueryParam) {
            // GAP: body to write
            return false;
        }

        public Object getEndTime() {
            // GAP: body to write
            return null;
        }

        public void setEndTime(Date endTime) {
            // GAP: body to write
        }
    }

}
