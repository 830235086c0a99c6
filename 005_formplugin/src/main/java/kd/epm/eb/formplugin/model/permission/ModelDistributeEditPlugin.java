/*
 * Edits the list of users and user groups who administer one model, and keeps their function
 * permissions in step when the list is saved. afterBindData stores a snapshot of the loaded entry
 * rows and of the user ids they resolve to in the page cache. Toolbar clicks then open user or
 * group pickers, delete rows, or open a dialog that hands the creator role to another user, and
 * closedCallBack applies what those dialogs return. Before a save, the current user must
 * administer the model. After a successful save, permissions are revoked for the snapshot ids and
 * granted to the current ids, removals and additions are logged, and the form returns a message to
 * its parent and closes. The page cache keys "oldEntry", "old", "deleteEntry", "managerids" and
 * "creater" carry state between these events.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ManageTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分配体系管理员
 */
public class ModelDistributeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    //分录标识
    private static final String disEntry_ID = "modelpermentry";

    /**
     * Registers this plugin as the before-F7 listener of both picker fields, so beforeF7Select can
     * attach a close callback whose action id is the field's property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        BasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
    }

    /**
     * Takes the snapshot after binding, so the cache holds the rows as loaded. "oldEntry" (Base64
     * rows) is read later by deleteEntryRow and the add log, and "old" (JSON id set) is read after
     * save to revoke permissions.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection oldmember = (DynamicObjectCollection) getModel().getValue("modelpermentry");
        getPageCache().put("oldEntry", SerializationUtils.serializeToBase64(oldmember));
        Set<Long> omids = getAllUserId();
        getPageCache().put("old", SerializationUtils.toJsonString(omids));
        // getAllUserId rewrites managetype on every row, which marks the model dirty, so the flag
        // is cleared here to leave an unedited form clean.
        getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The add buttons open the multi-select F7 of the picker fields. What the user picks
            // comes back through closedCallBack under the action ids "baseusergroup" or
            // "baseuser".
            case "addusergroup":
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl("baseusergroup");
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) this.getControl("baseuser");
                user.click();
                break;
            case "delentry":
                deleteEntryRow("modelpermentry");
                break;
            case "transfer":
                showUserSelect();
                break;
            default:
                break;
        }
    }

    /***
     *@description: 验证是否创建人的数据，是则打开转交用户界面
     *@return void
     */
    private void showUserSelect() {
        EntryGrid eg = this.getControl("modelpermentry");
        int[] rows = eg.getSelectRows();
        // Transfer needs exactly one selected row, and that row must be a user row holding the
        // creator_id user. Selecting several rows or a group row gives the same tip.
        if (rows.length > 0) {
            if (rows.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅体系创建人的权限可被转交", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject entry = getModel().getEntryRowEntity("modelpermentry", rows[0]);
            if (entry != null) {
                String type = entry.getString("etype");
                if ("bos_user".equalsIgnoreCase(type)) {
                    DynamicObject user = entry.getDynamicObject("eusers");
                    Long createrId = (Long) getModel().getValue("creator_id");
                    if (user != null && !createrId.equals(user.getLong("id"))) {
                        getView().showTipNotification(ResManager.loadKDString("仅体系创建人的权限可被转交", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                } else if ("bos_usergroup".equalsIgnoreCase(type)) {
                    getView().showTipNotification(ResManager.loadKDString("仅体系创建人的权限可被转交", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            Map<String, Object> openParameter = new HashMap<String, Object>();
            openParameter.put("formId", "epm_transferselect");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "ModelDistributeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the non-creator manager ids and the serialized creator user that
            // getAllUserId cached, so getAllUserId must have run first, as it does in
            // afterBindData.
            showParameter.setCustomParam("ids", getPageCache().get("managerids"));
            showParameter.setCustomParam("modelName", getView().getFormShowParameter().getCustomParam("modelName"));
            showParameter.setCustomParam("creater", getPageCache().get("creater"));
            showParameter.setCustomParam("modelId", getView().getFormShowParameter().getCustomParam("modelId"));
            // The "transfer" action id is handled in closedCallBack, which stores the returned
            // value as creator_id.
            CloseCallBack closeCallBack = new CloseCallBack(this, "transfer");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择用户", "ModelDistributeEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation is checked. The model must be in the set that
        // MemberPermHelper.getLimitedModelListByUser returns, otherwise the save is cancelled with
        // a message naming the model.
        if (args.getSource() instanceof Save) {
            DynamicObject moelobj = (DynamicObject) getModel().getValue("model");
            Long modelId = moelobj.getLong("id");
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            if (!modelIds.contains(modelId)) {
                //当前用户不是%1的体系管理员，不可指定该体系的管理员。
                getView().showTipNotification(
                    ResManager.loadResFormat("当前用户不是%1的体系管理员，不可指定该体系的管理员。",
                        "ModelDistributeEditPlugin_0",
                        "epm-eb-formplugin",
                        moelobj.getString("name"))
                );
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Deletion is all or nothing. If any selected user row holds the creator_id user, the loop
     * stops, check stays false and no row is removed.
     */
    private void deleteEntryRow(String entryId) {
        EntryGrid eg = this.getControl(entryId);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            Long createrId = (Long) getModel().getValue("creator_id");
            boolean check = true;
            String oldEntryStr = getPageCache().get("oldEntry");
            // An empty default means a missing snapshot skips the delete-log bookkeeping below.
            DynamicObjectCollection oldEntry = new DynamicObjectCollection();
            if (StringUtils.isNotEmpty(oldEntryStr)) {
                oldEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(oldEntryStr);
            }
            for (int row : rows) {
                DynamicObject entry = getModel().getEntryRowEntity("modelpermentry", row);
                if (entry != null) {
                    String type = entry.getString("etype");
                    if ("bos_user".equalsIgnoreCase(type)) {//系统用户
                        DynamicObject user = entry.getDynamicObject("eusers");
                        if (user != null && user.getLong("id") == (createrId)) {
                            check = false;
                            getView().showTipNotification(ResManager.loadKDString("当前用户是体系的创建人，不能删除", "ModelDistributeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                            break;
                        }
                    } else if ("bos_usergroup".equalsIgnoreCase(type)) {
                    }
                }
                // A selected row that matches a loaded row by user id is added to the
                // "deleteEntry" cache. The cache is read and written back on each pass, so
                // removals made over several clicks pile up until save. For example, with users 10
                // and 20 loaded, deleting 20 and later 10 leaves both in the cache. Rows added in
                // this session match nothing and are never logged as removed.
                if (CollectionUtils.isNotEmpty(oldEntry)) {
                    String deleteEntryStr = getPageCache().get("deleteEntry");
                    DynamicObjectCollection dynamicObjectCollection;
                    if (StringUtils.isEmpty(deleteEntryStr)) {
                        dynamicObjectCollection = new DynamicObjectCollection();
                    } else {
                        dynamicObjectCollection = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(deleteEntryStr);
                    }
                    if (entry != null) {
                        for (DynamicObject dynamicObject : oldEntry) {
                            DynamicObject user = entry.getDynamicObject("eusers"); // 实体中属性值
                            DynamicObject oldUser = dynamicObject.getDynamicObject("eusers"); // 集合中属性值
                            if (user.getLong("id") == oldUser.getLong("id")) {
                                dynamicObjectCollection.add(entry);
                            }
                        }
                    }
                    getPageCache().put("deleteEntry", SerializationUtils.serializeToBase64(dynamicObjectCollection));
                }
            }
            if (check) {
                // Rows are removed from the model only after every selected row has passed the
                // creator check.
                getModel().deleteEntryRows(entryId, rows);
                eg.clearEntryState();
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ModelDistributeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * A null return, such as a closed picker with no selection, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (returnData == null) {
            return;
        }
        // Ids already in the entry are gathered before dispatch, so setData2Entry can skip picks
        // that are already listed.
        ArrayList<Object> oids = getOldDisIds();
        switch (actionId) {
            case "baseuser":
                setData2Entry((ListSelectedRowCollection) returnData, oids, "bos_user");
                break;
            case "baseusergroup":
                setData2Entry((ListSelectedRowCollection) returnData, oids, "bos_usergroup");
                break;
            case "transfer":
                // After the creator changes, getAllUserId runs again to recompute managetype per
                // row and refresh the "creater" and "managerids" cache. Its returned set is
                // discarded, so the "old" snapshot still holds the ids that were loaded.
                getModel().setValue("creator_id", returnData);
                getAllUserId();
                break;
            default:
                break;
        }
    }

    /**
     * Appends one row per picked key not yet present. User and group keys are checked against the
     * same list of eusers values. A user whose key equals creator_id gets CREATER, and every other
     * user and every group gets MANAGER.
     */
    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        Long createrId = (Long) getModel().getValue("creator_id");
        rows.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = getModel().createNewEntryRow("modelpermentry");
                getModel().setValue("etype", baseType, rowIndex);
                //类型字段分为创建人、普通管理员
                if ("bos_user".equalsIgnoreCase(baseType)) {
                    if (p.getPrimaryKeyValue().equals(createrId)) {
                        getModel().setValue("managetype", ManageTypeEnum.CREATER.getType(), rowIndex);
                    } else {
                        getModel().setValue("managetype", ManageTypeEnum.MANAGER.getType(), rowIndex);
                    }
                } else {
                    getModel().setValue("managetype", ManageTypeEnum.MANAGER.getType(), rowIndex);
                }


                getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    /**
     * User rows and group rows both keep their key in the eusers field, so this list mixes user
     * ids and group ids.
     */
    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<Object>(16);
        getModel().getEntryEntity("modelpermentry").forEach(p -> {
            ids.add(p.getDynamicObject("eusers").getPkValue());
        });
        return ids;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The callback action id is the property name, "baseuser" or "baseusergroup", which
        // matches the cases in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        evt.getFormShowParameter().setHasRight(true);
        // Only the user picker gets the extra filter. The group picker is left unfiltered.
        if ("baseuser".equals(evt.getProperty().getName())) {
            //体系管理员新增中的用户根据当前用户过滤
            beforeF7Select_adduser(evt);
        }

    }

    /***
     *@description: 	不能赋予自己管理员权限
     *@return void
     */
    protected void beforeF7Select_adduser(BeforeF7SelectEvent evt) {
        // Leaves the logged-in user out of the picker, so users cannot make themselves managers.
        evt.getCustomQFilters().add(new QFilter("id", "<>", UserUtils.getUserId()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // The entry-row delete operation does no permission sync and does not close the form.
        if ("deleteentry".equals(e.getOperateKey())) {
            return;
        }
        // Syncing runs only after a save whose validation succeeded and only when the "old"
        // snapshot exists.
        if ("save".equals(e.getOperateKey()) && issuccess && getPageCache().get("old") != null) {
            Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
            List<Long> omids = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("old"), List.class);
            // Revokes for every id in the snapshot first, then grants to the ids the current rows
            // resolve to, with groups expanded to their member users. A user who stays is
            // therefore revoked and granted again.
            FunPermissionHelper.delPermByUser(modelId, omids);
            Set<Long> newIds = getAllUserId();
            // In the EPM app, the grant is a single bulk service call followed by clearing the
            // permission dimension cache. Elsewhere, each user is granted root permission one at a
            // time.
            if (AppUtil.isEpmAppId(getBizAppId())) {
                DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService",
                        "addEPMPermByUsers", new Object[]{modelId, new ArrayList<>(newIds)});
                CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
            } else {
                for (Long id : newIds) {
                    FunPermissionHelper.addRootPermByUser(modelId, id);
                }
            }
            // 新增日志
            String oldEntryStr = getPageCache().get("oldEntry");
            DynamicObjectCollection oldEntry = new DynamicObjectCollection();
            if (StringUtils.isNotEmpty(oldEntryStr)) {
                oldEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(oldEntryStr);
            }
            DynamicObjectCollection addEntry = new DynamicObjectCollection();
            // Collects the current rows whose user id matches no snapshot row. The flag turns true
            // on a match, so only unmatched rows are kept. For example, a snapshot of 10 and 20
            // with current rows 20 and 30 gives addEntry = {30}. When the snapshot is empty,
            // nothing is collected.
            if (CollectionUtils.isNotEmpty(oldEntry)) {
                DynamicObjectCollection newMember = (DynamicObjectCollection) getModel().getValue("modelpermentry");
                for (DynamicObject dynamicObject : newMember) {
                    boolean isNew = false;
                    for (DynamicObject object : oldEntry) {
                        DynamicObject user = dynamicObject.getDynamicObject("eusers"); // 实体中属性值
                        DynamicObject oldUser = object.getDynamicObject("eusers"); // 集合中属性值
                        if (user.getLong("id") == oldUser.getLong("id")) {
                            isNew = true;
                            break;
                        }
                    }
                    if (!isNew) {
                        addEntry.add(dynamicObject);
                    }
                }

            }
            // 删除日志
            String deletedEntryStr = getPageCache().get("deleteEntry");
            String modelName = (String) getView().getFormShowParameter().getCustomParam("modelName");
            // The removal log uses the rows that deleteEntryRow gathered across the session.
            if (StringUtils.isNotEmpty(deletedEntryStr)) {
                DynamicObjectCollection deletedEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(deletedEntryStr);
                if (CollectionUtils.isNotEmpty(deletedEntry)) {
                    writeLog(ResManager.loadKDString("修改保存", "CreaterTransUserSelectPlugin_1", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("体系：%1 ,体系管理员移除：%2 成功", "CreaterTransUserSelectPlugin_4", "epm-eb-formplugin", new Object[]{modelName, getUserNameString(deletedEntry)}));
                }
            }
            // 日志
            if (CollectionUtils.isNotEmpty(addEntry)) {
                writeLog(ResManager.loadKDString("修改保存", "CreaterTransUserSelectPlugin_1", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("体系：%1 ,体系管理员新增：%2 成功", "CreaterTransUserSelectPlugin_3", "epm-eb-formplugin", new Object[]{modelName, getUserNameString(addEntry)}));
            }
        }
        // Any successful Save sends the completion message to the parent view and closes this
        // form.
        if (issuccess && e.getSource() instanceof Save) {
            getView().returnDataToParent(new LocaleString(ResManager.loadKDString("分配完成。", "ModelDistributeEditPlugin_4", "epm-eb-formplugin", new Object[0])));
            getView().close();
        }

    }

    /***
     * @description: 获取用户名称字符串
     * @param list
     * @return java.lang.String
     */
    private String getUserNameString(DynamicObjectCollection list) {
        // Joins the eusers names with commas. Rows named A and B give "A,B", and an empty list
        // gives "".
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        List<String> temp = new ArrayList<String>(list.size());
        list.forEach(users ->
                temp.add(users.getString("eusers.name"))
        );
        return String.join(",", temp);
    }

    /**
     * Resolves the entry to user ids. A user row adds its own id, and any other row is treated as
     * a group and adds every member's "user" value. The set drops duplicates, so rows user 1
     * (creator), user 2 and a group holding users 2 and 3 give {1,2,3}. In that case managerids is
     * {2}, because it holds only user rows other than the creator.
     */
    private Set<Long> getAllUserId() {
        Set<Long> ids = new HashSet<Long>(16);

        DynamicObjectCollection oldmember = (DynamicObjectCollection) getModel().getValue("modelpermentry");
        Long createrId = (Long) getModel().getValue("creator_id");
        Set<Long> managerids = new HashSet<Long>(16);
        for (int i = 0; i < oldmember.size(); i++) {
            DynamicObject mem = oldmember.get(i);
            String type = mem.getString("etype");
            Long usid = mem.getLong("eusers.id");
            boolean isCreate = false;
            if ("bos_user".equals(type)) {
                ids.add(usid);
                managerids.add(usid);
                DynamicObject user = mem.getDynamicObject("eusers");
                if (user != null && user.getLong("id") == (createrId)) {
                    isCreate = true;
                    // Caches the creator's user object for the transfer dialog.
                    getPageCache().put("creater", SerializationUtils.serializeToBase64(user));
                    managerids.remove(usid);
                }
            } else {
                DynamicObjectCollection us = UserDistributeServiceHelper.queryAllUsersByGroupId(usid);
                for (DynamicObject o : us) {
                    ids.add(o.getLong("user"));
                }
            }
            // Rewrites managetype on every row. Only the user row holding creator_id becomes
            // CREATER, and every group row is MANAGER.
            getModel().setValue("managetype", isCreate ? ManageTypeEnum.CREATER.getType() : ManageTypeEnum.MANAGER.getType(), i);
        }
        getPageCache().put("managerids", SerializationUtils.serializeToBase64(managerids));

        return ids;
    }

    @Override
    public Long getModelId() {
        // The model id arrives as a string custom parameter. A missing or empty value gives 0.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        }
        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
