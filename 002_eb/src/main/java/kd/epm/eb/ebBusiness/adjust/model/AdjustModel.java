/*
 * Holds one budget adjustment document as a keyed map over the "eb_rptadjust" entity. Scalar
 * fields sit under fixed keys, and two lists hold the common-dimension and spread-dimension entry
 * rows. loadDynaObj2Model fills the map from a platform record and reduces each referenced record
 * to its id. It builds both entry lists through the entry classes' loaders, which receive this
 * model as their parent. When the entry classes are constructed they read their own entity paths
 * back from this model, so the two entity-path methods and the loaders rely on each other.
 */
package kd.epm.eb.ebBusiness.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.ebBusiness.template.model.DynaEntityObject;

public class AdjustModel extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public AdjustModel() {
        // Both entry lists are created up front, so the add methods have a list to append to
        // before anything is loaded.
        put("commembentry", new ArrayList<>());
        put("spreadmembentry", new ArrayList<>());
        setDataEntityNumber("eb_rptadjust");
    }


    public List<CommDimensionEntry> getCommDimensionEntries() {
        // The unchecked cast relies on the list stored by the constructor. The live list is
        // returned, so changes made through it change the model.
        return (List<CommDimensionEntry>) get("commembentry");
    }

    public void addCommDimensionEntries(CommDimensionEntry e) {
        getCommDimensionEntries().add(e);
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return (List<SpreadDimensionEntry>) get("spreadmembentry");
    }

    public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
        getSpreadDimensionEntries().add(e);
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public long getModelId() {
        // The stored value is unboxed, so calling this before setModelId or loadDynaObj2Model
        // throws NullPointerException. The same holds for the other primitive getters, except
        // getMergeId and the two that call get with a default value.
        return (Long) get("model");
    }

    public void setScenarioId(long id) {
        put("scenario", id);
    }

    public long getScenarioId() {
        return (Long) get("scenario");
    }

    public void setYearId(long id) {
        put("year", id);
    }

    public long getYearId() {
        return (Long) get("year");
    }

    public void setPeriodId(long id) {
        put("period", id);
    }

    public long getPeriodId() {
        return (Long) get("period");
    }

    public String getData() {
        return (String) get("data");
    }

    public void setData(String data) {
        put("data", data);
    }

    public String getSpreadJson() {
        // The value lives under "spreadJson", while loadDynaObj2Model reads it from the record's
        // lower-case "spreadjson" field.
        return (String) get("spreadJson");
    }

    public void setSpreadJson(String spreadJson) {
        put("spreadJson", spreadJson);
    }

    public void setJournaltype(int journaltype) {
        put("journaltype", journaltype);
    }

    public int getJournaltype() {
        return (Integer) get("journaltype");
    }

    public void setBalancetype(int balancetype) {
        put("balancetype", balancetype);
    }

    public int getBalancetype() {
        return (Integer) get("balancetype");
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public String getStatus() {
        return (String) get("status");
    }

    public void setCheckStatus(String checkstatus) {
        put("checkstatus", checkstatus);
    }

    public String getCheckStatus() {
        return (String) get("checkstatus");
    }

    public void setAudittrail(long id) {
        put("audittrail", id);
    }

    public long getAudittrail() {
        return (Long) get("audittrail");
    }

    public void setProcess(String process) {
        put("process", process);
    }

    public String getProcess() {
        return (String) get("process");
    }

    public void setBussnesstype(String bussnesstype) {
        put("bussnesstype", bussnesstype);
    }

    public String getBussnesstype() {
        return (String) get("bussnesstype");
    }

    public void setMultiplecurrency(String multiplecurrency) {
        put("multiplecurrency", multiplecurrency);
    }

    public String getMultiplecurrency() {
        return (String) get("multiplecurrency");
    }

    public void setUpdatecycle(String updatecycle) {
        put("updatecycle", updatecycle);
    }

    public String getUpdatecycle() {
        return (String) get("updatecycle");
    }

    public void setBelongOrg(Long belongOrg) {
        put("belongOrg", belongOrg);
    }

    /**
     * The id is kept boxed, so this can return null where the primitive getters would fail.
     */
    public Long getBelongOrg() {
        return (Long) get("belongOrg");
    }

    public void setInputMode(String inputMode) {
        put("inputmode", inputMode);
    }

    public String getInputMode() {
        return (String) get("inputmode");
    }

    public void setEntrySource(String entrysource) {
        put("entrysource", entrysource);
    }

    public String getEntrySource() {
        return (String) get("entrysource");
    }

    public Date getCreateTime() {
        return (Date) get("createTime");
    }

    public void setCreateTime(Date createTime) {
        put("createTime", createTime);
    }

    public Date getModifyTime() {
        return (Date) get("modifytime");
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }

    public long getCreatorId() {
        return (Long) get("creator");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public long getModifierId() {
        return (Long) get("modifier");
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public String getDescription() {
        return (String) get("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public long getMergeId() {
        // Unlike the other id getters, a missing "entity" value yields 0 instead of an unboxing
        // exception.
        return get("entity") == null ? 0 : (Long) get("entity");
    }

    public void setMergeId(long entity) {
        put("entity", entity);
    }

    public void setIsContinuous(String iscontinuous) {
        put("iscontinuous", iscontinuous);
    }

    public String getIsContinuous() {
        return (String) get("iscontinuous");
    }

    public long getCheckrecordId() {
        return (Long) get("checkrecord");
    }

    public void setCheckrecordId(long checkrecord) {
        put("checkrecord", checkrecord);
    }

    public long getCvtBeforeCurrencyId() {
        return get("cvtbeforecurrency", 0L);
    }

    public void setCvtBeforeCurrencyId(long cvtBeforeCurrency) {
        put("cvtbeforecurrency", cvtBeforeCurrency);
    }

    public long getTemplateId() {
        return get("template", 0L);
    }

    public void setTemplateId(long templateId) {
        put("template", templateId);
    }

    // dyna -> obj
    public void loadDynaObj2Model(DynamicObject dyna) {
        // Every reference field is read as a whole record and reduced to its id. p treats a null
        // record as missing, so an unset reference becomes 0L instead of failing on getLong.
        Predicate<Object> p = t -> t == null;
        setId(dyna.getLong("id"));
        setName(dyna.getString("name"));
        setNumber(dyna.getString("number"));
        // For example, a record with an empty model field stores 0 under "model", while a model
        // record with id 42 stores 42.
        setModelId(defaultIfNull(p, dyna.getDynamicObject("model"), 0L, v -> (((DynamicObject) v).getLong("id"))));
        setScenarioId(defaultIfNull(p, dyna.getDynamicObject("scenario"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setYearId(defaultIfNull(p, dyna.getDynamicObject("year"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setPeriodId(defaultIfNull(p, dyna.getDynamicObject("period"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setAudittrail(defaultIfNull(p, dyna.getDynamicObject("audittrail"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setMergeId(defaultIfNull(p, dyna.getDynamicObject("entity"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setCreatorId(defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setModifierId(defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, v -> ((DynamicObject) v).getLong("id")));

        // Dates are copied as they are and may be null.
        setCreateTime(dyna.getDate("createTime"));
        setModifyTime(dyna.getDate("modifytime"));

        setData(dyna.getString("data"));
        setSpreadJson(dyna.getString("spreadjson"));
        setStatus(dyna.getString("status"));
        setCheckStatus(dyna.getString("checkstatus"));
        setProcess(dyna.getString("process"));
        setJournaltype(dyna.getInt("journaltype"));
        setBalancetype(dyna.getInt("balancetype"));
        setDescription(dyna.getString("description"));
        setIsContinuous(dyna.getString("iscontinuous"));
        setCheckrecordId(dyna.getLong("checkrecord"));
        // A null entry source becomes "0", and any other string passes through unchanged.
        setEntrySource(defaultIfNull(p, dyna.getString("entrysource"), "0", v -> (String) v));
        // Template catalog and belonging organisation are read from their raw "_id" fields, not
        // through referenced records.
        setTemplatecatalog(dyna.getString("templatecatalog_id"));
        setMultiplecurrency(dyna.getString("multiplecurrency"));
        setBussnesstype(dyna.getString("bussnesstype"));
        setUpdatecycle(dyna.getString("updatecycle"));
        setBelongOrg(dyna.getLong("belongOrg_id"));
        setInputMode(dyna.getString("inputmode"));
        setCvtBeforeCurrencyId(defaultIfNull(p, dyna.getDynamicObject("cvtbeforecurrency"), 0L, v -> (((DynamicObject) v).getLong("id"))));

        // A throwaway entry serves only as the loader, and the supplier makes this model the
        // parent of every loaded row. Rows are appended, so calling this method twice on one model
        // duplicates both entry lists.
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("commembentry");
        getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> (this)));
        entries = dyna.getDynamicObjectCollection("spreadmembentry");
        getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> (this)));
        // The template id is read through the dotted path "template.id" instead of loading the
        // template record.
        setTemplateId(dyna.getLong("template.id"));
    }


    public void setTemplatecatalog(String templatecatalog) {
        put("templatecatalog", templatecatalog);
    }

    public String getTemplatecatalog() {
        return (String) get("templatecatalog");
    }

    /**
     * Returns defaultValue when p accepts v, otherwise f(v). Because f runs only on values that
     * passed the check, its casts and getLong calls act on a non-null record.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
        if (p.test(v)) {
            // 为null，返回一个默认值
            return defaultValue;
        } else {
            return f.apply(v);
        }
    }

    @Override
    public boolean isIncludeField(Object key) {
        // Adds the header reference keys and both entry lists to the keys the parent type
        // includes. Scalar keys such as data or status count only if the parent's rule already
        // includes them.
        return super.isIncludeField(key)
                || "scenario".equals(key)
                || "year".equals(key)
                || "period".equals(key)
                || "model".equals(key)
                || "process".equals(key)
                || "audittrail".equals(key)
                || "commembentry".equals(key)
                || "spreadmembentry".equals(key)
                ;
    }

    @Override
    public String getCommonDataEntityNumber() {
        // This is the entity path of the common-dimension rows. CommDimensionEntry adopts it as
        // its own data entity number when it is built with this model as parent.
        return "eb_rptadjust.commembentry";
    }

    @Override
    public String getSpreadDataEntityNumber() {
        // This is the entity path of the spread-dimension rows, which SpreadDimensionEntry adopts
        // in the same way.
        return "eb_rptadjust.spreadmembentry";
    }


}
