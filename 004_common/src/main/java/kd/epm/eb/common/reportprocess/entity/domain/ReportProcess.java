/*
 * Holds one report progress record, identified by model, template, entity, period, data type and
 * version, and converts it to and from the t_eb_reportprocess table and the eb_reportprocess
 * dynamic object. Factory methods build records from query results (DynamicObject or algo Row),
 * and static builders produce the insert, add, update, delete and select statements. Each SQL text
 * is paired with an instance method that returns its bind values in the same column order, so the
 * two must be changed together. addOtherMessage fills in display names for a batch with one lookup
 * query per kind of reference. Equality and hashing use only the six-part dimension key, not the
 * primary key.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 申报进展
 */
public class ReportProcess implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key. The no-argument constructor leaves it at 0, and the seven-argument constructor
     * assigns a fresh global id.
     */
    private Long id = 0L;

    private Long modelId = 0L;
    private Long entityViewId = 0L;
    /**
     * Defaults to the empty string, not null. isReadOnly compares it with the READONLY enum
     * number, the update statement skips rows whose status is '9', and the delete statement
     * removes only rows with status '7', '0' or '9'.
     */
    private String status = "";
    private Long periodId = 0L;
    private Long dataTypeId = 0L;
    private Long versionId = 0L;
    //当前实体节点信息
    private Long entityId = 0L;
    /**
     * Entity and template numbers and names are filled only by
     * createProcessFromDataSetRow(DynamicObject). The other factories leave them null.
     */
    private String entityNumber;
    private String entityName;
    private Long templateId = 0L;
    private String templateNumber;
    private String templateName;

    /**
     * Read-only flag of the template alone. The getter isReadOnly also treats a read-only status
     * as read-only.
     */
    private boolean isReadOnly;//只读模板

    /**
     * Kept for the add statement. getInsertParams() without arguments ignores this field and uses
     * the current request user instead.
     */
    private Long creater = 0L;			// 创建人
    private Date createDate;			// 创建时间

    private Long modifier = 0L;		// 修改人
    private String modifierName;
    private Date modifyDate;		// 修改时间

    /**
     * The user id is resolved to submitUserName by addSubmitUserMessage. A value of 0 means no
     * submitter and is never looked up.
     */
    private Long submitUser = 0L;		// 提交人
    private String submitUserName;		// 提交人名字
    private Date submitDate;			// 提交时间

    /**
     * Entity member id, resolved to submitEntityName from epm_entitymembertree by
     * addSubmitEntityMessage.
     */
    private Long submitEntity = 0L;		// 上报成员
    private String submitEntityName;

    /**
     * 审批单据
     */
    private Long approveBillId = 0L;
    /**
     * Filled only by addApproveBillMessage from eb_approvebill, using approveBillId.
     */
    private String billno;//审批单据的编号

    /**
     * 进展的引用信息
     */
    private ReportProcessQuote processQuote;

    public ReportProcessQuote getProcessQuote() {
        return processQuote;
    }

    public void setProcessQuote(ReportProcessQuote processQuote) {
        this.processQuote = processQuote;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Returns true when either the template flag is set or the status equals the READONLY number.
     * setReadOnly(false) therefore does not make a record with a read-only status editable.
     */
    public boolean isReadOnly() {
        //模板或者进展状态
        return isReadOnly || BgTaskStateEnum.READONLY.getNumber().equals(status);
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(Long submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    /**
     * Leaves every id at 0 and the status empty. The combination key is computed on the first call
     * to getReportProcessCombination.
     */
    public ReportProcess() {}

    /**
     * Generates a new global id for a record that is not yet stored. It does not fill the cached
     * combination, which is built from these six ids on first use.
     */
    public ReportProcess(Long modelId, Long entityViewId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        this.id = GlobalIdUtil.genGlobalLongId();
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    /**
     * Unlike the seven-argument constructor, this one keeps the given id and fills the combination
     * key immediately. entityViewId is stored but is not part of the key.
     */
    public ReportProcess(Long id, Long modelId, Long entityViewId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        this.id = id;
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        // Example: model 1, template 2, entity 3, period 4, data type 5, version 6 gives
        // "1#2#3#4#5#6". A null id is written as the text "null".
        this.reportProcessCombination = modelId + "#" + templateId + "#" + entityId + "#"
                + periodId + "#" + dataTypeId + "#" + versionId;
    }

    /**
     * Full mapping used by the factories. entityViewId is not set here and stays 0. The parameter
     * submituser feeds the submitUser field.
     */
    public ReportProcess(Long id, Long modelId, Long templateId, Long entityId, Long periodId,
                         Long dataTypeId, Long versionId, String status, Long creater, Date createDate, Long modifier, Date modifyDate,
                         Long submitEntity, Date submitDate, Long submituser, Long approveBillId) {
        this.id = id;
        this.modelId = modelId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.status = status;
        this.creater = creater;
        this.createDate = createDate;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.submitEntity = submitEntity;
        this.submitDate = submitDate;
        this.submitUser = submituser;
        this.approveBillId = approveBillId;
    }

    //进展组合标识(不含主键id)
    private String reportProcessCombination = null;

    /**
     * Same sixteen columns, in the same order, as getSelectAllFieldSql selects.
     */
    public static final String TABLE_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, " +
            "fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill";
    //插入sql字段
    public static final String INSERT_FIELD_KEYS="fid, fentity, fversion, fdatatype, fperiod, ftemplate, fmodel, fcreater, fcreatedate, " +
                                                "fstatus, fsubmitentity, fsubmitdate, fsubmituser,fapprovebill";
    //新增sql字段
    public static final String ADD_FIELD_KEYS="fid, fentity, fversion, fdatatype, fperiod, ftemplate, fmodel,fmodifier, fmodifydate, fcreater, fcreatedate, " +
                                              "fstatus, fsubmitentity, fsubmitdate, fsubmituser,fapprovebill";
    /**
     * 基础资料字段
     */
    public static final String BASEDATA_FIELD_KEYS = "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate" +
            ",approvebill";

    /**
     * Differs from the base data field list in two ways: it has no id, and it adds the dotted
     * display properties template.name, entity.number, submituser.number and modifier.number, so a
     * single query returns both ids and readable values.
     */
    public static final String BASEDATA_FIELD_KEYS_FILTER = "template,template.name, entity,entity.number, version,datatype, period, status, model,submitdate, submituser,submituser.number,submitentity,creater, createdate,modifier,modifier.number,modifydate" +
            ",approvebill";

    /**
     * 体系 模板 实体 周期 数据类型 版本 组合
     * 返回进展标识不包含主键id
     */
    public String getReportProcessCombination() {
        // The key is built once and then cached. Set all six dimension ids before the first call
        // (or before using the eight-argument constructor). Changing them later leaves the old key
        // in place, and both hashCode and equals use that key.
        if (reportProcessCombination == null) {
            reportProcessCombination = modelId + "#" + templateId + "#" + entityId + "#"
                    + periodId + "#" + dataTypeId + "#" + versionId;
        }
        return reportProcessCombination;
    }

    /**
     * 返回进展需要获取的字段
     */
    public static List<String> getReportProcessProperties() {
        // Creates an empty eb_reportprocess object only to read the property names from its entity
        // type. Nothing is saved, and the list follows the metadata's own property order.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        List<String> fields = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
        return fields;
    }

    /**
     * 根据dataset返回的动态对象转换成进展
     */
    public static ReportProcess createProcessFromDataSetRow(DynamicObject dynamicObject) {
        // Reference values are read through "x.id" paths, so the query that produced this object
        // must have selected those dotted fields as well as the number and name paths read below.
        Long fid = dynamicObject.getLong("id");
        Long fentity = dynamicObject.getLong("entity.id");
        Long fversion = dynamicObject.getLong("version.id");
        Long fdatatype = dynamicObject.getLong("datatype.id");
        Long fperiod = dynamicObject.getLong("period.id");
        Long ftemplate = dynamicObject.getLong("template.id");
        String fstatus = dynamicObject.getString("status");
        Long fmodel = dynamicObject.getLong("model.id");
        Long fcreater = dynamicObject.getLong("creater.id");
        Date fcreatedate = dynamicObject.getDate("createdate");

        Long fmodifier = dynamicObject.getLong("modifier.id");
        Date fmodifydate = dynamicObject.getDate("modifydate");

        Long fsubmituser = dynamicObject.getLong("submituser.id");
        Long submitEntity = dynamicObject.getLong("submitentity.id");
        Date submitdate = dynamicObject.getDate("submitdate");
        Long approvebill = dynamicObject.getLong("approvebill.id");
        ReportProcess reportProcess = new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus, fcreater, fcreatedate,
                fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
        reportProcess.setEntityNumber(dynamicObject.getString("entity.number"));
        reportProcess.setEntityName(dynamicObject.getString("entity.name"));
        reportProcess.setTemplateNumber(dynamicObject.getString("template.number"));
        reportProcess.setTemplateName(dynamicObject.getString("template.name"));
        // The template's read-only flag goes into the isReadOnly field. The getter still also
        // checks status.
        reportProcess.setReadOnly(dynamicObject.getBoolean("template.isReadOnly"));
        return reportProcess;
    }

    /**
     * 添加其他补充信息
     */
    public static List<ReportProcess> addOtherMessage(List<ReportProcess> reportProcessesList) {
        // The three lookups are independent and each runs at most one query. The list is changed
        // in place and returned for chaining.
        addSubmitUserMessage(reportProcessesList);
        addSubmitEntityMessage(reportProcessesList);
        addApproveBillMessage(reportProcessesList);
        return reportProcessesList;
    }

    private static void addSubmitUserMessage(List<ReportProcess> reportProcessesList) {
        // Collects distinct, nonzero submitter ids. For example, ids 5, 5 and 0 lead to a single
        // query for {5}.
        Set<Long> userIds = new HashSet<>(16);
        reportProcessesList.forEach((e) -> {
            if (e.getSubmitUser() != null && e.getSubmitUser() != 0L) {
                userIds.add(e.getSubmitUser());
            }
        });
        // When no record has a submitter, no query runs and existing names are left unchanged.
        if (userIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", userIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_user", "id,name", qFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        dynamicObjectCollection.forEach((b) -> {
            map.put(b.getLong("id"), b.getString("name"));
        });
        // Runs for every record. Records with id 0, or with an id not found in bos_user, get a
        // null name. In the example, both records with 5 get the user's name and the one with 0
        // gets null.
        reportProcessesList.forEach((c) -> {
            c.setSubmitUserName(map.get(c.getSubmitUser()));
        });
    }

    /**
     * Same pattern as the submitter lookup, applied to the submitting entity member.
     */
    private static void addSubmitEntityMessage(List<ReportProcess> reportProcessesList) {
        Set<Long> entityIds = new HashSet<>(16);
        reportProcessesList.forEach((e) -> {
            if (e.getSubmitEntity() != null && e.getSubmitEntity() != 0L) {
                entityIds.add(e.getSubmitEntity());
            }
        });
        // No query runs when every submitEntity is null or 0.
        if (entityIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", entityIds);
        // Only id and name are fetched. A missing member leaves its record's name null.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_entitymembertree", "id,name", qFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        dynamicObjectCollection.forEach((b) -> {
            map.put(b.getLong("id"), b.getString("name"));
        });
        reportProcessesList.forEach((c) -> {
            c.setSubmitEntityName(map.get(c.getSubmitEntity()));
        });
    }

    /**
     * Same pattern again, mapping approval bill ids to their bill numbers.
     */
    private static void addApproveBillMessage(List<ReportProcess> reportProcessesList) {
        Set<Long> approveBillIds = new HashSet<>(16);
        reportProcessesList.forEach((e) -> {
            if (e.getApproveBillId() != null && e.getApproveBillId() != 0L) {
                approveBillIds.add(e.getApproveBillId());
            }
        });

        if (approveBillIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        // Bill numbers come from eb_approvebill. An id with no matching bill gets a null billno.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_approvebill", "id,billno", qFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        dynamicObjectCollection.forEach((b) -> {
            map.put(b.getLong("id"), b.getString("billno"));
        });
        reportProcessesList.forEach((c) -> {
            c.setBillno(map.get(c.getApproveBillId()));
        });
    }


    /**
     * 根据列dataset返回的row转换成进展
     */
    public static ReportProcess createProcessFromDataSetRow(Row row) {
        // Reads physical column names such as fid and fentity, matching the columns of
        // getSelectAllFieldSql. No names and no template read-only flag are available here, so
        // those fields stay unset.
        Long fid = row.getLong("fid");
        Long fentity = row.getLong("fentity");
        Long fversion = row.getLong("fversion");
        Long fdatatype = row.getLong("fdatatype");
        Long fperiod = row.getLong("fperiod");
        Long ftemplate = row.getLong("ftemplate");
        String fstatus = row.getString("fstatus");
        Long fmodel = row.getLong("fmodel");
        Long fcreater = row.getLong("fcreater");
        Date fcreatedate = row.getDate("fcreatedate");
        Long fmodifier = row.getLong("fmodifier");
        Date fmodifydate = row.getDate("fmodifydate");
        Long fsubmituser = row.getLong("fsubmituser");
        Long submitEntity = row.getLong("fsubmitentity");
        Date submitdate = row.getDate("fsubmitdate");
        Long approvebill = row.getLong("fapprovebill");
        return new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus, fcreater, fcreatedate,
                fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
    }


    /**
     * 获取写入Sql
     */
    public static StringBuilder getInsertSql() {
        // Builds "insert into t_eb_reportprocess(...)values(?,...)" for the fourteen
        // INSERT_FIELD_KEYS columns. This statement has no modifier columns.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into t_eb_reportprocess");
        sqlBuilder.append("(").append(INSERT_FIELD_KEYS).append(")");
        sqlBuilder.append("values(");
        List<String> placeHolder = new ArrayList<>(16);
        // Splitting the column list on commas gives the column count whatever the spacing, so
        // adding a column to INSERT_FIELD_KEYS adds a placeholder automatically. getInsertParams
        // still has fixed sizes and indexes and must be changed by hand.
        for (int i = 0; i < INSERT_FIELD_KEYS.split(",").length; i++) {
            placeHolder.add("?");
        }
        sqlBuilder.append(String.join(",", placeHolder));
        sqlBuilder.append(")");
        return sqlBuilder;
    }


    /**
     * 更新Sql
     */
    public static String getUpdateSql() {
        //条件: id, 状态为'9'的进展不更新
        return "update t_eb_reportprocess set fstatus = ?, fsubmitentity = ?, fsubmitdate = ?, fsubmituser = ?, fmodifier = ?, fmodifydate = ?, fapprovebill = ? where fid = ? and fstatus != '9'";
    }


    /**
     * 获取新增Sql
     */
    public static StringBuilder getAddSql() {
        // Same shape as the insert statement, but with the sixteen ADD_FIELD_KEYS columns, which
        // also include fmodifier and fmodifydate. It pairs with getAddParams.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into t_eb_reportprocess");
        sqlBuilder.append("(").append(ADD_FIELD_KEYS).append(")");
        sqlBuilder.append("values(");
        List<String> placeHolder = new ArrayList<>(16);
        for (int i = 0; i < ADD_FIELD_KEYS.split(",").length; i++) {
            placeHolder.add("?");
        }
        sqlBuilder.append(String.join(",", placeHolder));
        sqlBuilder.append(")");
        return sqlBuilder;
    }

    /**
     * 获取删除sql
     */
    public static SqlBuilder getDeleteSql(Set<Long> reportProcessIdSet) {
        // Removes only rows whose ids are in the set and whose status is '7', '0' or '9'. Rows
        // with any other status survive even when their id is listed.
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The parentheses make the status alternatives combine before the AND with the id list.
        // Without them, any row with status '7' or '0' would be deleted regardless of id.
        sqlBuilder.append("delete from t_eb_reportprocess where (fstatus = '7' or fstatus = '0'  or fstatus = '9') and ");
        sqlBuilder.appendIn("fid", reportProcessIdSet.toArray());
        return sqlBuilder;
    }


    /**
     * 查询数据的sql
     */
    public static SqlBuilder getSelectAllFieldSql() {
        // Has no WHERE clause. The trailing space lets callers append one directly to the returned
        // builder.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, " +
                "fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess ");
        return sqlBuilder;
    }


    /**
     * 新增Sql的参数, 顺序与新增sql字段一致
     */
    public Object[] getAddParams() {
        // Sixteen slots, sized from ADD_FIELD_KEYS. Indexes follow that column order: fid,
        // fentity, fversion, fdatatype, fperiod, ftemplate, fmodel, fmodifier, fmodifydate,
        // fcreater, fcreatedate, fstatus, fsubmitentity, fsubmitdate, fsubmituser, fapprovebill.
        Object[] params = new Object[ADD_FIELD_KEYS.split(",").length];
        params[0] = id;
        params[1] = entityId;
        params[2] = versionId;
        params[3] = dataTypeId;
        params[4] = periodId;
        params[5] = templateId;
        params[6] = modelId;
        params[7] = modifier; //修改人
        params[8] = modifyDate; //修改时间
        params[9] = creater; //创建人
        params[10] = createDate; //创建日期
        params[11] = status;
        params[12] = submitEntity;
        params[13] = submitDate;
        params[14] = submitUser;
        params[15] = approveBillId;
        return params;
    }


    /**
     * 更新
     */
    public Object[] getUpdateParams() {
        // The first seven values fill the SET list of getUpdateSql in order, and the id fills the
        // trailing "fid = ?". A row whose stored status is '9' is not matched, so such an update
        // changes no row.
        Object[] params = new Object[8];
        params[0] = status;
        params[1] = submitEntity;
        params[2] = submitDate;
        params[3] = submitUser;
        params[4] = modifier;
        params[5] = modifyDate;
        params[6] = approveBillId;
        params[7] = id;
        return params;
    }


    /**
     * 获得参数列表
     */
    public Object[] getInsertParams() {
        // Fourteen values in INSERT_FIELD_KEYS order. The creator and create date come from the
        // current request user and the server time, so the creater and createDate fields are not
        // used.
        Object[] params = new Object[14];
        params[0] = id;
        params[1] = entityId;
        params[2] = versionId;
        params[3] = dataTypeId;
        params[4] = periodId;
        params[5] = templateId;
        params[6] = modelId;
        // The user of the current request thread becomes the creator.
        params[7] = RequestContext.get().getCurrUserId();
        params[8] = TimeServiceHelper.now();
        params[9] = status;
        params[10] = submitEntity;
        params[11] = submitDate;
        params[12] = submitUser;
        params[13] = approveBillId;
        return params;
    }


    /**
     * Same layout as the no-argument variant, except that the caller supplies the creator and
     * create date at indexes 7 and 8.
     */
    public Object[] getInsertParams(Long creater,Date createDate) {
        Object[] params = new Object[14];
        params[0] = id;
        params[1] = entityId;
        params[2] = versionId;
        params[3] = dataTypeId;
        params[4] = periodId;
        params[5] = templateId;
        params[6] = modelId;
        params[7] = creater;
        params[8] = createDate;
        params[9] = status;
        params[10] = submitEntity;
        params[11] = submitDate;
        params[12] = submitUser;
        params[13] = approveBillId;
        return params;
    }

    public Object[] getUpdateSourceNumParams() {
        // Binds only the primary key, for a statement whose single parameter is fid.
        Object[] params = new Object[1];
        params[0] = id;
        return params;
    }

    /**
     * 根据动态对象转换成进展
     */
    public static ReportProcess createProcessFromDynamicObject(DynamicObject dynamicObject) {
        // Reads the same "x.id" paths as createProcessFromDataSetRow(DynamicObject) but sets no
        // names and no template read-only flag.
        Long fid = dynamicObject.getLong("id");
        Long fentity = dynamicObject.getLong("entity.id");
        Long fversion = dynamicObject.getLong("version.id");
        Long fdatatype = dynamicObject.getLong("datatype.id");
        Long fperiod = dynamicObject.getLong("period.id");
        Long ftemplate = dynamicObject.getLong("template.id");
        String fstatus = dynamicObject.getString("status");
        Long fmodel = dynamicObject.getLong("model.id");
        Long fcreater = dynamicObject.getLong("creater.id");
        Date fcreatedate = dynamicObject.getDate("createdate");
        Long fmodifier = dynamicObject.getLong("modifier.id");
        Date fmodifydate = dynamicObject.getDate("modifydate");
        Long fsubmituser = dynamicObject.getLong("submituser.id");
        Long submitEntity = dynamicObject.getLong("submitentity.id");
        Date submitdate = dynamicObject.getDate("submitdate");
        Long approvebill = dynamicObject.getLong("approvebill.id");
        return new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus, fcreater, fcreatedate,
                fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
    }


    /**
     * Reads reference properties directly, without ".id". Use it for objects whose properties hold
     * raw id values rather than referenced objects.
     */
    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject dynamicObject) {
        Long fid = dynamicObject.getLong("id");
        Long fentity = dynamicObject.getLong("entity");
        Long fversion = dynamicObject.getLong("version");
        Long fdatatype = dynamicObject.getLong("datatype");
        Long fperiod = dynamicObject.getLong("period");
        Long ftemplate = dynamicObject.getLong("template");
        String fstatus = dynamicObject.getString("status");
        Long fmodel = dynamicObject.getLong("model");
        Long fcreater = dynamicObject.getLong("creater");
        Date fcreatedate = dynamicObject.getDate("createdate");
        Long fmodifier = dynamicObject.getLong("modifier");
        Date fmodifydate = dynamicObject.getDate("modifydate");
        Long fsubmituser = dynamicObject.getLong("submituser");
        Long submitEntity = dynamicObject.getLong("submitentity");
        Date submitdate = dynamicObject.getDate("submitdate");
        Long approvebill = dynamicObject.getLong("approvebill");
        return new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus, fcreater, fcreatedate,
                fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
    }


    /**
     * 获取周期+数据类型+版本
     */
    public String getPdvStr() {
        // Example: period 4, data type 5, version 6 gives "4#5#6". Model, template and entity are
        // left out, so records that share only these three dimensions give the same string.
        return periodId + "#" + dataTypeId + "#" + versionId;
    }


    /**
     * 重写进展 hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal records hash alike. Changing a dimension id after
        // the key is cached does not change the hash.
        return getReportProcessCombination().hashCode();
    }


    /**
     * 重写进展 equals
     */
    @Override
    public boolean equals(Object obj) {
        // Records match when their six-part keys match, whatever their id, status or entityViewId.
        // Two rows with different primary keys for the same dimensions count as one in a HashSet.
        if (obj instanceof ReportProcess) {
            return StringUtils.equals(getReportProcessCombination(), ((ReportProcess) obj).getReportProcessCombination());
        }
        return false;
    }


    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The Date fields and processQuote are shared with the
        // original, and the cached combination key is copied along with them.
        return (ReportProcess) super.clone();
    }
}
