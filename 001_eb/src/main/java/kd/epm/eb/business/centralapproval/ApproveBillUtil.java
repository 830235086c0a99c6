/*
 * Converts central approval bill records (eb_centralappbill with its report entry) to and from
 * ApproveBill objects, and saves them. Every load uses one shared select list. createApproveBill
 * turns each record into an object, reading reference fields as ids and parsing the two plan
 * fields from JSON. save reloads the bills that already carry ids, creates records for the rest,
 * rewrites every header field and entry row through fill, and stores them all in one call. fill
 * writes the same header and entry fields that createApproveBill reads, so a load followed by a
 * save keeps them.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集中审批单（eb_centralappbill）的读取、保存及与审批单对象的转换
 */
public class ApproveBillUtil {

    /**
     * Entity key of the bill; the entry key below also prefixes each entry field in the select
     * list.
     */
    private static final String ENTITY = "eb_centralappbill";

    private static final String ENTRY = "centralapprptentity";

    /**
     * Shared instance; the private constructor keeps any other from being made.
     */
    private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return INSTANCE;
    }

    private ApproveBillUtil() {
    }

    /**
     * 第一张符合条件的审批单；没有时为空
     */
    public ApproveBill getApproveBill(QFilter qFilter) {
        // Only the first matching record is converted; a null filter is passed on as null, and
        // with no match the result is null.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(ENTITY, qFilter == null ? null : qFilter.toArray());
        return billObj == null ? null : createApproveBill(billObj);
    }

    public List<ApproveBill> getApproveBills(QFilter qFilter) {
        return getApproveBills(qFilter, null);
    }

    public List<ApproveBill> getApproveBills(QFilter qFilter, String orderBy) {
        List<ApproveBill> bills = new ArrayList<>(16);
        // Uses the same select list as save, so every field that createApproveBill reads is
        // loaded.
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(ENTITY, getSelectFields(),
                qFilter == null ? null : qFilter.toArray(), orderBy);
        // A null array from the load is treated as no bills, so callers always get a list.
        if (billObjs == null) {
            return bills;
        }
        for (DynamicObject billObj : billObjs) {
            bills.add(createApproveBill(billObj));
        }
        return bills;
    }

    /**
     * Entry fields need the entry prefix to be loaded; any field added to fill or
     * createApproveBill must also be listed here so loaded records carry it.
     */
    private String getSelectFields() {
        return "id, name, billno, model, year, version, datatype, reportscheme, reportentity, billstatus,"
                + " creator, createdate, modifier, modifydate, auditor, auditdate, curnode, centralprocessplan,"
                + " centralwaitplan, " + ENTRY + ".reportbillno, " + ENTRY + ".sumbillno, " + ENTRY + ".reporttype, "
                + ENTRY + ".template, " + ENTRY + ".entity, " + ENTRY + ".centralentity, " + ENTRY + ".reporter, "
                + ENTRY + ".reportdate";
    }

    /**
     * 审批单记录转为审批单对象
     */
    public ApproveBill createApproveBill(DynamicObject billObj) {
        ApproveBill bill = new ApproveBill(billObj.getLong("id"), billObj.getString("name"), billObj.getString("billno"));
        bill.setModel(getId(billObj, "model"));
        bill.setYear(getId(billObj, "year"));
        bill.setVersion(getId(billObj, "version"));
        bill.setDatatype(getId(billObj, "datatype"));
        bill.setReportScheme(getId(billObj, "reportscheme"));
        bill.setReportEntity(getId(billObj, "reportentity"));
        // The stored status number is mapped back to the enum, the reverse of what fill writes.
        bill.setBillStatus(AppBillStatusEnum.getStatusByNumber(billObj.getString("billstatus")));
        bill.setCreator(getId(billObj, "creator"));
        bill.setCreateDate(billObj.getDate("createdate"));
        bill.setModifier(getId(billObj, "modifier"));
        bill.setModifyDate(billObj.getDate("modifydate"));
        bill.setAuditor(getId(billObj, "auditor"));
        bill.setAuditDate(billObj.getDate("auditdate"));
        bill.setCurNode(billObj.getString("curnode"));
        // The process plan is JSON mapping Long keys to sets of strings; empty text leaves it
        // unset on the bill.
        String processPlan = billObj.getString("centralprocessplan");
        if (StringUtils.isNotEmpty(processPlan)) {
            bill.setCentralProcessPlan(JSON.parseObject(processPlan, new TypeReference<Map<Long, Set<String>>>() {
            }));
        }
        String waitPlan = billObj.getString("centralwaitplan");
        if (StringUtils.isNotEmpty(waitPlan)) {
            // The wait plan is a JSON array of strings, turned into a set so duplicates collapse:
            // ["a","a","b"] gives {a, b}.
            bill.setCentralWaitPlan(new HashSet<>(JSON.parseArray(waitPlan, String.class)));
        }
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection(ENTRY);
        // Entry rows are appended to the bill's own entry list in stored order.
        if (entries != null) {
            for (DynamicObject row : entries) {
                ApproveBillEntry entry = new ApproveBillEntry();
                entry.setReportBillNo(row.getString("reportbillno"));
                entry.setSumBillNo(row.getString("sumbillno"));
                entry.setReportType(row.getString("reporttype"));
                entry.setTemplate(getId(row, "template"));
                entry.setEntity(getId(row, "entity"));
                entry.setCentralEntity(getId(row, "centralentity"));
                entry.setReporter(getId(row, "reporter"));
                entry.setReportDate(row.getDate("reportdate"));
                bill.getApproveBillEntries().add(entry);
            }
        }
        return bill;
    }

    /**
     * The id of a reference field, whether it holds the referenced record or its id.
     */
    private Long getId(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // An unset reference gives 0 rather than null, so callers need no null checks on these
        // ids.
        return value == null ? 0L : IDUtils.toLong(value);
    }

    /**
     * 保存审批单：已存在的单据更新，其余新增
     */
    public void save(Collection<ApproveBill> approveBills) {
        // A null or empty collection saves nothing.
        if (approveBills == null || approveBills.isEmpty()) {
            return;
        }
        // Only bills whose id IDUtils counts as set can already exist, so only those ids are
        // reloaded.
        Set<Long> ids = new HashSet<>(approveBills.size());
        for (ApproveBill bill : approveBills) {
            if (IDUtils.isNotNull(bill.getId())) {
                ids.add(bill.getId());
            }
        }
        Map<Object, DynamicObject> exists = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY, getSelectFields(),
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject obj : objs) {
                // Keys are the Long ids from getLong, so lookups with the bill's Long id match.
                exists.put(obj.getLong("id"), obj);
            }
        }
        List<DynamicObject> saveObjs = new ArrayList<>(approveBills.size());
        for (ApproveBill bill : approveBills) {
            // A bill whose id is set but has no record gets a new record that keeps that id; a
            // bill with no id gets a new record with whatever id the platform gives it.
            DynamicObject billObj = exists.get(bill.getId());
            if (billObj == null) {
                billObj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                if (IDUtils.isNotNull(bill.getId())) {
                    billObj.set("id", bill.getId());
                }
            }
            // Existing and new records are filled the same way, so every field is rewritten from
            // the bill.
            fill(billObj, bill);
            saveObjs.add(billObj);
        }
        // All records are saved together, after every one has been filled.
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    private void fill(DynamicObject billObj, ApproveBill bill) {
        billObj.set("name", bill.getName());
        billObj.set("billno", bill.getBillNo());
        billObj.set("model", bill.getModel());
        billObj.set("year", bill.getYear());
        billObj.set("version", bill.getVersion());
        billObj.set("datatype", bill.getDatatype());
        billObj.set("reportscheme", bill.getReportScheme());
        billObj.set("reportentity", bill.getReportEntity());
        // A null status is stored as null; otherwise its number is stored, which getStatusByNumber
        // reads back.
        billObj.set("billstatus", bill.getBillStatus() == null ? null : bill.getBillStatus().getNumber());
        billObj.set("creator", bill.getCreator());
        billObj.set("createdate", bill.getCreateDate());
        billObj.set("modifier", bill.getModifier());
        billObj.set("modifydate", bill.getModifyDate());
        billObj.set("auditor", bill.getAuditor());
        billObj.set("auditdate", bill.getAuditDate());
        billObj.set("curnode", bill.getCurNode());
        // Both plans are stored as JSON text, in the form createApproveBill parses.
        billObj.set("centralprocessplan", bill.getCentralProcessPlan() == null ? null : JSON.toJSONString(bill.getCentralProcessPlan()));
        billObj.set("centralwaitplan", bill.getCentralWaitPlan() == null ? null : JSON.toJSONString(bill.getCentralWaitPlan()));
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection(ENTRY);
        // Clearing first makes the stored rows exactly the bill's entries, so rows removed from
        // the bill are dropped rather than kept beside new ones.
        entries.clear();
        for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
            DynamicObject row = entries.addNew();
            row.set("reportbillno", entry.getReportBillNo());
            // A missing summary bill number is stored as an empty string, which isCollectAudit
            // reads as a non-summary entry.
            row.set("sumbillno", entry.getSumBillNo() == null ? "" : entry.getSumBillNo());
            row.set("reporttype", entry.getReportType());
            row.set("template", entry.getTemplate());
            row.set("entity", entry.getEntity());
            row.set("centralentity", entry.getCentralEntity());
            row.set("reporter", entry.getReporter());
            row.set("reportdate", entry.getReportDate());
        }
    }

    /**
     * 是否汇总审批：有分录引用了汇总单
     */
    public boolean isCollectAudit(List<ApproveBillEntry> approveBillEntries) {
        // A null list means no summary approval.
        if (approveBillEntries == null) {
            return false;
        }
        for (ApproveBillEntry entry : approveBillEntries) {
            // One entry with a summary bill number is enough to return true.
            if (StringUtils.isNotEmpty(entry.getSumBillNo())) {
                return true;
            }
        }
        return false;
    }

    public boolean isCollectAudit(ApproveBill approveBill) {
        // A null bill counts as no summary approval.
        return approveBill != null && isCollectAudit(approveBill.getApproveBillEntries());
    }
}
