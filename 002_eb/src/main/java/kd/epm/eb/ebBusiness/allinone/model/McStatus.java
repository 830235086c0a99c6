/*
 * Wraps one merge-control record for a model, org, scenario, year and period, fetched or created
 * through MergeControlHelper, and exposes its single-letter status codes as boolean flags.
 * getMcStatus looks the record up and, when none exists, adds one using the org's
 * epm_entitymembertree row (id, level, isleaf) loaded from cache. Each McStatus owns a single
 * inner Status object. getFlow refills that object from a named column on every call, so its flags
 * reflect only the last column read.
 */
package kd.epm.eb.ebBusiness.allinone.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MergeControlHelper;

public class McStatus {

    private DynamicObject mergeData;

    private Status status;


    public McStatus(DynamicObject mergeData) {
        this.mergeData = mergeData;
        this.status = new Status();
    }


    /**
     * orgId is parsed with Long.valueOf(orgId.toString()) only when no record exists, so in that
     * case its text must be a valid long.
     */
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        DynamicObject mergeData = MergeControlHelper.get(modelId, orgId, scenarioId, yearId, periodId);
        if(mergeData != null) {
           return new McStatus(mergeData);
        }

        return new McStatus(MergeControlHelper.add(modelId,
                BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId.toString()), "epm_entitymembertree", "id,level,isleaf"),
                scenarioId, yearId, periodId, null));
    }

    /**
     * Rereads the flowstatus column on each call and returns the same Status instance every time,
     * so a caller holding it sees any later refill.
     */
    public Status getFlow() {
        status.setStatus("flowstatus");
        return status;
    }


    public class Status {

        /**
         * 未生成
         * A
         */
        private boolean none;

        /**
         * 生成中
         * B
         */
        private boolean needed;

        /**
         * 生成成功
         * C
         */
        private boolean success;

        /**
         * 异步处理
         * Z
         */
        private boolean processing;

        /**
         * 已归档
         * D
         */
        private boolean archive;


        /**
         * At most one flag becomes true: A, B, C, Z or D each set their own flag, and any other
         * value, including null, clears all five. For example "C" sets success and leaves the
         * other four false.
         */
        public void setStatus(String colName) {
            String status = mergeData.getString(colName);
            none = "A".equals(status);
            needed = "B".equals(status);
            success = "C".equals(status);
            processing = "Z".equals(status);
            archive = "D".equals(status);
        }

        public boolean isNone() {
            return none;
        }

        public boolean isNeeded() {
            return needed;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isProcessing() {
            return processing;
        }

        public boolean isArchive() {
            return archive;
        }

        /**
         * Counts both C and D, so an archived record also reports true here.
         */
        public boolean isSubmit() {
        	return success || archive;
        }
    }
}
