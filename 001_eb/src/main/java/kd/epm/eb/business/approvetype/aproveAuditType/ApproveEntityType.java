/*
 * Entity-based approval type on top of ApproveMixType. Most overrides only call the ApproveMixType
 * or ApproveBaseType version, while the rest change what is loaded, bound into rows and counted as
 * empty.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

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
import kd.epm.eb.common.pojo.BasedataPojo;

public class ApproveEntityType extends ApproveMixType{
    public ApproveEntityType(IFormView view, IDataModel model) {
        super(view, model);
    }


    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type){
        super.fillAllocateEntry(allocateRecord, records, curDataVersion, type);
    }

    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo) {
        AllocateRecord record = new AllocateRecord();
        return record;
    }

    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId, Long entityId, String entityRange) {
        super.buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, entityId,entityRange);
    }

    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        super.setPanelVisible(unVisiblePanels, visiblePanels);
    }

    /**
     * The empty body replaces ApproveMixType.loadTree, so neither the template tree nor the other
     * tree is built for this type.
     */
    @Override
    public void loadTree(Long bizModelId) {
    }

    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, long entityId, String range, String name, long dataVersion) {
        super.buildAllocatedRecordFromDB(recordMap, allocateRecord, pkId, templateId, entityId, range, name, dataVersion);
    }

    @Override
    public void updateTreeShowType(String showType) {
        super.updateTreeShowType(showType);
    }

    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId) {
        super.addToHasAllocateRecordEntry(toAllocateRecord, templateBaseInfo, viewId);
    }

    @Override
    protected Long bindTemplateCols(DynamicObject entry, int row) {
        return 0L;
    }

    @Override
    public boolean checkSelfRecordConflict(AllocateRecord toAllocateRecord, Long viewId){
        return false;
    }

    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord){
        // Emptiness is judged by the entity records instead of the mix records that ApproveMixType
        // checks. A record with no entity records counts as empty even if it holds mix records.
        return allocateRecord.getEntityRecords().size() == 0;
    }

    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord){
        return false;
    }
}
