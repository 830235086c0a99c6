/*
 * Carries the state of one bill save or submit: the operation key and flags, rows to insert,
 * update and delete, new-row ids and locks, change records and split data. Most map fields stay
 * null until their setter is called, while the two row lists start empty, so callers must check
 * the maps for null. BillVerifyResult holds an instance of this class in its eventArgs field.
 */
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillSaveEventArgs {

    private String opKey;
    private boolean isSubmit;
    private boolean reloadPage;

    //标记是否新增行
    private boolean hasNewRow ;
    /**
     * Only this flag and the two row lists have explicit defaults. The other flags start false by
     * Java default.
     */
    private boolean isBlendedSaveOlap = false;

    /**
     * Maps a string key to a set of new row ids, and stays null until setNewRowIdsToLock is
     * called.
     */
    private Map<String,Set<Long>> newRowIdsToLock;


    //表名 -> 行唯一标识 -> 拆分数据
    Map<String,Map<Long,Map<String,Object>>> detailRowSplitData;

    /**
     * This field, detailRowSplitData and toDelRowIndexs have no access modifier, so classes in
     * this package can read or replace them without going through the setters.
     */
    Map<String ,DetailMembBillData> allEntitySourceData;

    // 修改记录
    private Map<String,List<AuditRecordObj>> allChangeRecord;

    // 主表新增行 key实体 值-actRowId
    private Map<String,Map<Integer,Long>> newRowIndexMapId;

    // 需要删除的记录
    Map<String, List<Integer>> toDelRowIndexs;

    public Map<String, Set<Long>> getNewRowIdsToLock() {
        return newRowIdsToLock;
    }

    public void setNewRowIdsToLock(Map<String, Set<Long>> newRowIdsToLock) {
        this.newRowIdsToLock = newRowIdsToLock;
    }

    public boolean isBlendedSaveOlap() {
        return isBlendedSaveOlap;
    }

    public void setBlendedSaveOlap(boolean blendedSaveOlap) {
        isBlendedSaveOlap = blendedSaveOlap;
    }

    public Map<String, Map<Long, Map<String, Object>>> getDetailRowSplitData() {
        return detailRowSplitData;
    }

    public void setDetailRowSplitData(Map<String, Map<Long, Map<String, Object>>> detailRowSplitData) {
        this.detailRowSplitData = detailRowSplitData;
    }

    public Map<String, DetailMembBillData> getAllEntitySourceData() {
        return allEntitySourceData;
    }

    public void setAllEntitySourceData(Map<String, DetailMembBillData> allEntitySourceData) {
        this.allEntitySourceData = allEntitySourceData;
    }

    public boolean isHasNewRow() {
        return hasNewRow;
    }

    public void setHasNewRow(boolean hasNewRow) {
        this.hasNewRow = hasNewRow;
    }

    public boolean isReloadPage() {
        return reloadPage;
    }

    public void setReloadPage(boolean reloadPage) {
        this.reloadPage = reloadPage;
    }

    public Map<String, Map<Integer, Long>> getNewRowIndexMapId() {
        return newRowIndexMapId;
    }

    public void setNewRowIndexMapId(Map<String, Map<Integer, Long>> newRowIndexMapId) {
        this.newRowIndexMapId = newRowIndexMapId;
    }

    public Map<String, List<AuditRecordObj>> getAllChangeRecord() {
        return allChangeRecord;
    }

    public void setAllChangeRecord(Map<String, List<AuditRecordObj>> allChangeRecord) {
        this.allChangeRecord = allChangeRecord;
    }

    public Map<String, List<Integer>> getToDelRowIndexs() {
        return toDelRowIndexs;
    }

    public void setToDelRowIndexs(Map<String, List<Integer>> toDelRowIndexs) {
        this.toDelRowIndexs = toDelRowIndexs;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public boolean isSubmit() {
        return isSubmit;
    }

    public void setSubmit(boolean submit) {
        isSubmit = submit;
    }

    /**
     * Declared after the accessors but initialized at construction to empty lists, so both row
     * getters return a usable list until a setter replaces it.
     */
    private List<Object[]> toSaveRowsData = new ArrayList<Object[]>(16);
    private List<Object[]> toUpdateRowsData = new ArrayList<Object[]>(16);

    /**
     * Returns the live list, so adding to it changes these args.
     */
    public List<Object[]> getToSaveRowsData() {
        return toSaveRowsData;
    }

    public void setToSaveRowsData(List<Object[]> toSaveRowsData) {
        this.toSaveRowsData = toSaveRowsData;
    }

    public List<Object[]> getToUpdateRowsData() {
        return toUpdateRowsData;
    }

    public void setToUpdateRowsData(List<Object[]> toUpdateRowsData) {
        this.toUpdateRowsData = toUpdateRowsData;
    }

}
