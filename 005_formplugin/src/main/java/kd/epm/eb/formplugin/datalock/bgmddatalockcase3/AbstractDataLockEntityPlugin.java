package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;

public abstract class AbstractDataLockEntityPlugin {

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void afterBindData(EventObject e) {
        // GAP: body to write
    }

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // GAP: body to write
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public void addClickListeners(String[] values) {
        // GAP: body to write
    }

    public void addItemClickListeners(String[] values) {
        // GAP: body to write
    }

    public TreeEntryGrid getControl(String key) {
        // GAP: body to write
        return null;
    }

    public boolean sameParamBetweenPageAndDb(DynamicObject dataLockCaseDynamicObject) {
        // GAP: body to write
        return false;
    }

    public void initEntity(Long dataLockCaseIdLong) {
        // GAP: body to write
    }

    public boolean sameParamBetweenPageAndContext(DataLockEntityContext dataLockEntityContext) {
        // GAP: body to write
        return false;
    }

    public void saveDataLockCaseDetail(DataLockEntityContext dataLockEntityContext) {
        // GAP: body to write
    }

    public boolean couldExitWithoutConfirmBoolean(DataLockEntityContext dataLockEntityContext) {
        // GAP: body to write
        return false;
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public ITreeNode getRootDataLockRowNode() {
        // GAP: body to write
        return null;
    }

    public void cacheRootDataLockRowNode() {
        // GAP: body to write
    }

    public void updateEntityStatus(DataLockEntityContext dataLockEntityContext, boolean value) {
        // GAP: body to write
    }

    public DataLockRowNode getChildNodeByRowIndex(int rowIndexInt, Object rootDataLockRowNode) {
        // GAP: body to write
        return null;
    }
}
