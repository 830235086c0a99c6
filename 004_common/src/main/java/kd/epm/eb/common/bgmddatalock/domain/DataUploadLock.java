/*
 * Carries the scope of a data upload lock: a model id, a source and a target, and the period and
 * org numbers the lock covers. The source and the target are each a business model id plus
 * version, data type and audit trail numbers. The constructor sets only the model id and the two
 * scope collections. fillSrcField and fillTarField then set the four source or four target values
 * and return the same instance, so both can be chained after construction. Until they run, the
 * business model ids stay 0 and the numbers stay null.
 */
package kd.epm.eb.common.bgmddatalock.domain;

import java.util.List;
import java.util.Set;

public class DataUploadLock {

    private long modelId;

    //original
    private long srcBusinessModel;
    private String srcVersionNumber;
    private String srcDataTypeNumber;
    private String srcAuditTrailNumber;


    //target
    private long tarBusinessModel;
    private String tarVersionNumber;
    private String tarDataTypeNumber;
    private String tarAuditTrailNumber;

    /**
     * Stored as passed, by reference, so later changes the caller makes to this list or to the org
     * set show through the getters.
     */
    private List<String> periodNumbers;
    private Set<String> orgNumbers;

    /**
     * Leaves every source and target field at its default, so a lock built only through this
     * constructor has business model ids of 0 and null numbers.
     */
    public DataUploadLock(long modelId, List<String> periodNumbers, Set<String> orgNumbers) {
        this.modelId = modelId;
        this.periodNumbers = periodNumbers;
        this.orgNumbers = orgNumbers;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSrcBusinessModel() {
        return srcBusinessModel;
    }

    public void setSrcBusinessModel(long srcBusinessModel) {
        this.srcBusinessModel = srcBusinessModel;
    }

    public String getSrcVersionNumber() {
        return srcVersionNumber;
    }

    public void setSrcVersionNumber(String srcVersionNumber) {
        this.srcVersionNumber = srcVersionNumber;
    }

    public String getSrcDataTypeNumber() {
        return srcDataTypeNumber;
    }

    public void setSrcDataTypeNumber(String srcDataTypeNumber) {
        this.srcDataTypeNumber = srcDataTypeNumber;
    }

    public String getSrcAuditTrailNumber() {
        return srcAuditTrailNumber;
    }

    public void setSrcAuditTrailNumber(String srcAuditTrailNumber) {
        this.srcAuditTrailNumber = srcAuditTrailNumber;
    }

    public long getTarBusinessModel() {
        return tarBusinessModel;
    }

    public void setTarBusinessModel(long tarBusinessModel) {
        this.tarBusinessModel = tarBusinessModel;
    }

    public String getTarVersionNumber() {
        return tarVersionNumber;
    }

    public void setTarVersionNumber(String tarVersionNumber) {
        this.tarVersionNumber = tarVersionNumber;
    }

    public String getTarDataTypeNumber() {
        return tarDataTypeNumber;
    }

    public void setTarDataTypeNumber(String tarDataTypeNumber) {
        this.tarDataTypeNumber = tarDataTypeNumber;
    }

    public String getTarAuditTrailNumber() {
        return tarAuditTrailNumber;
    }

    public void setTarAuditTrailNumber(String tarAuditTrailNumber) {
        this.tarAuditTrailNumber = tarAuditTrailNumber;
    }

    public List<String> getPeriodNumbers() {
        return periodNumbers;
    }

    public void setPeriodNumbers(List<String> periodNumbers) {
        this.periodNumbers = periodNumbers;
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    /**
     * Overwrites all four source fields through the setters, so a null argument clears an earlier
     * value. Returning this lets new DataUploadLock(m, periods,
     * orgs).fillSrcField(...).fillTarField(...) build a whole lock in one expression.
     */
    public DataUploadLock fillSrcField(long srcBusinessModel, String srcVersionNumber, String srcDataTypeNumber, String srcAuditTrailNumber){
        setSrcBusinessModel(srcBusinessModel);
        setSrcVersionNumber(srcVersionNumber);
        setSrcDataTypeNumber(srcDataTypeNumber);
        setSrcAuditTrailNumber(srcAuditTrailNumber);
        return this;
    }

    /**
     * Target counterpart of fillSrcField, with the same overwrite and chaining behaviour. It never
     * touches the source fields, so the two fill calls may run in either order.
     */
    public DataUploadLock fillTarField(long tarBusinessModel, String tarVersionNumber, String tarDataTypeNumber, String tarAuditTrailNumber){
        setTarBusinessModel(tarBusinessModel);
        setTarVersionNumber(tarVersionNumber);
        setTarDataTypeNumber(tarDataTypeNumber);
        setTarAuditTrailNumber(tarAuditTrailNumber);
        return this;
    }
}
