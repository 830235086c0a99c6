/*
 * Handles approval allocation along the template dimension, keeping every template id in the first
 * detail record of an AllocateRecord's template records. Selected templates are gathered into that
 * record and added to the query filter. Entry rows are then written, one per template, tagged with
 * the audit type and data version. Records read from the database are grouped by primary key into
 * one detail record each, and templates already allocated are removed from the to-allocate list.
 * Entity binding returns 0 and member quotes pass 0 for the other dimension positions, so only the
 * template id carries data.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 模板审批类型
 */
public class ApproveTempType extends ApproveMixType{

    public ApproveTempType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * 填充分配ID
     * @param records 分配重新组装 或者 已分配后重新组装
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        //增加
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        // Only the first detail record is read, so the list must hold at least one; an empty list
        // throws IndexOutOfBoundsException, and its template list must not be null.
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<Long> templates = detailRecord.getTemplates();
        // Adds one row per template id. For example, templates [7, 9] with version 3 add two rows,
        // each with the given audit type and dataversion 3.
        for (Long template : templates) {
            DynamicObject newRow = records.addNew();
            newRow.set("template", template);
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        }
    }

    /**
     * 从模板维度创建ToAllocateRecord 及 过滤条件
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo) {
        AllocateRecord record = new AllocateRecord();
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        // The same list instance is stored in the detail record and passed to the filter builder
        // below.
        List<Long> templates = getSelectedTemplates(templateBaseInfo);
        detailRecord.setTemplates(templates);
        record.addTemplateRecord(detailRecord);
        //添加过滤条件
        addTemplateQFilter(qFilter, templates);

        return record;
    }

    /**
     * 构建明细 allocateRecord
     * @param toQueryTemplates 它的值 在后续查询中 有可能被清空
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
                                      QFilter qFilter, Long templateId, Long entityId, String entityRange) {
        //模板对象复用 以建立 【待分配】 列表
        AllocateDetailRecord detailRecord;
        // Reuses the first template record so that repeated calls collect into one list. For
        // example, calls with template 5 and then 8 give a single detail record holding [5, 8].
        List<AllocateDetailRecord> templateRecords = record.getTemplateRecords();
        if (templateRecords.size() == 0) {
            detailRecord = new AllocateDetailRecord();
            record.addTemplateRecord(detailRecord);
        } else {
            detailRecord = templateRecords.get(0);
        }
        List<Long> templates = detailRecord.getTemplates();
        // The template list is created on first use, because a new detail record starts without
        // one.
        if (templates == null) {
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add(templateId);
        //用于后续查询代办表分配关系
        //只有未加入过滤条件 才添加  只要 toQueryTemplates不为空 就会去查表 已分配给其他实体 的代办表
        if (qFilter != null) {
            toQueryTemplates.add(templateId);
        }
    }

    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        // The template panel, number and name columns and tab are the controls passed for this
        // type.
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
        changeVisible(unVisiblePanels, visiblePanels, "tempnumber");
        changeVisible(unVisiblePanels, visiblePanels, "tempname");
        changeVisible(unVisiblePanels, visiblePanels, "tabap1");
    }

    /**
     * The template type loads no extra tree.
     */
    @Override
    protected void loadOtherTree(Long bizModelId) {
    }

    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId,
                                           long entityId, String range, String name, long dataVersion) {
        // Rows sharing a primary key merge into one detail record. For example, rows (100,
        // template 5) and (100, template 6) give one record with [5, 6]; the name and version come
        // from the first row seen.
        AllocateDetailRecord detailRecord = recordMap.get(pkId);
        if (detailRecord == null) {
            detailRecord = new AllocateDetailRecord();
            recordMap.put(pkId, detailRecord);
            allocateRecord.addTemplateRecord(detailRecord);
            detailRecord.setRecordId(pkId);
            detailRecord.setRecordName(name);
            detailRecord.setRecordVersion(dataVersion);
        }

        List<Long> templates = detailRecord.getTemplates();
        if (templates == null) {
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add(templateId);
    }

    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId) {
        //展示 是分开展示的
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();
        // When nothing is to be allocated, no entry rows are created.
        if (templateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord allocateDetailRecord = templateRecords.get(0);
        //获取模板 分组集合
        List<Long> templates = allocateDetailRecord.getTemplates();
        if (templates == null) {
            return;
        }
        for (Long template : templates) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity_allocate");
            //模板名称
            BasedataPojo templateInfo = templateBaseInfo.get(template);
            this.getModel().setValue("tempname", templateInfo.getName(), newEntryRow);
            //模板编码
            this.getModel().setValue("tempnumber", templateInfo.getNumber(), newEntryRow);
            //分配标记
            this.getModel().setValue("allocatesign", template + "!0", newEntryRow);
        }
    }

    @Override
    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        // This type binds no entity columns, so 0 is always returned.
        return 0L;
    }

    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        // Emptiness is judged only by the count of template records, not by the templates inside
        // them.
        return allocateRecord.getTemplateRecords().size() == 0;
    }

    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        // With no detail records, any stored row counts as a change.
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        if (detailRecords == null || detailRecords.size() == 0) {
            return curVersionRecords.size() != 0;
        }
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<Long> templates = detailRecord.getTemplates();
        // A change is reported if the counts differ or any stored template is missing from the
        // list. For example, stored {5, 7} against [5, 6] returns true at 7.
        if (curVersionRecords.size() != templates.size()){
            return true;
        }
        for (DynamicObject curVersionRecord : curVersionRecords) {
            long template = curVersionRecord.getLong("template.id");
            if (!templates.contains(template)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        List<MemberQuoteDao> memberQuotes = new ArrayList<>(16);
        for (DynamicObject record : records) {
            // The template field may hold a loaded object or a raw Long id; rows with any other
            // value are skipped.
            long templateId = 0;
            Object template = record.get("template");
            if (template instanceof DynamicObject) {
                templateId = ((DynamicObject)template).getLong("id");
            } else if (template instanceof Long) {
                templateId = ConvertUtils.toLong(template);
            } else {
                continue;
            }
            // One quote is made per template row, carrying the model and record ids, with 0 for
            // the two dimension positions in between.
            memberQuotes.add(new MemberQuoteDao(modelId, 0L, 0L, templateId, MemberTypeEnum.TEMPLATE, MemberQuoteResourceEnum.APPROVE_TYPE, pkId));
        }
        return memberQuotes;
    }

    @Override
    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {
        if (toAllocateRecord == null) {
            return;
        }
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();
        if (templateRecords == null || templateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord detailRecord = templateRecords.get(0);
        List<Long> templates = detailRecord.getTemplates();
        if (templates == null) {
            return;
        }
        // Each null or empty check along the way returns and leaves the to-allocate list
        // unchanged.
        AllocateRecord record = buildHasAllocateRecords(null);
        if (record == null) {
            return;
        }
        List<AllocateDetailRecord> _templateRecords = record.getTemplateRecords();
        if (_templateRecords == null || _templateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord _detailRecord = _templateRecords.get(0);
        List<Long> _templates = _detailRecord.getTemplates();
        if (_templates == null) {
            return;
        }
        // Removes templates in place from the to-allocate list. For example, [5, 6, 7] with
        // allocated [6] becomes [5, 7].
        templates.removeAll(_templates);
    }

}
