/*
 * Creates, edits and shows one eb_examinecategory group record: its code, name, parent, level,
 * leaf flag and an entry grid that holds a member scope for each dimension of the business model.
 * afterCreateNewData fills the form from the serialized tree node passed in "clickNodePageParam"
 * and then adds one scope row for each dimension that has no row yet. Clicking a scope cell or the
 * parent field opens a selector, and closedCallBack writes the choice back into the model. The OK
 * button validates and saves inside a transaction, then replaces the group's member-quote records.
 * The page cache keys "currId" and "close" carry state from the save to the quote rebuild and to
 * the close check.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽分类分组
 */
public class ExamineCategoryAddPlugin extends MainSubAbstractFormPlugin {

    /**
     * Key of the confirm button; click() either closes the form in view mode or saves.
     */
    private static final String BUTTON_OK = "button_ok";
    private static final String MODEL_KEY = "model";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Used as the scope cell's click key, its field name and the action id of both member selector
     * callbacks, so all three paths end in memberScopeAfterSelect.
     */
    private static final String MEMBERSCOPE = "memberscope";
    /**
     * Custom parameter read on edit or view: only the string "0" leaves the scope grid editable;
     * any other value, or none, disables it.
     */
    private static final String LOCK_SIGN = "needLockMemberScope";

    /**
     * 根据打开状态初始化分组数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The clicked tree node comes in serialized; in add mode it is the new group's parent, and
        // in edit or view mode it is the group itself.
        FormShowParameter customParam = super.getView().getFormShowParameter();
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));

        //修改、查看
        if (Objects.equals(OperationStatus.EDIT, customParam.getStatus()) || Objects.equals(OperationStatus.VIEW, customParam.getStatus())) {
            String clickId = clickNode.getId();
            // Edit and view load the stored group by the clicked node's id, and its entry rows are
            // copied into the form's grid below.
            DynamicObject editObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(clickId), "eb_examinecategory");
            super.getModel().setValue("code", editObj.get("code"));
            super.getModel().setValue("name", editObj.getString("name"));
            // A parent id of "0" or blank marks a top-level group, whose parent field holds the
            // business model id instead of a category id.
            if ("0".equals(clickNode.getParentid()) || StringUtils.isBlank(clickNode.getParentid())) {
                super.getModel().setValue("parent", getBizModelId());
            } else {
                super.getModel().setValue("parent", clickNode.getParentid());
            }
            super.getModel().setValue(ENTRYENTITY, editObj.getDynamicObjectCollection(ENTRYENTITY));

            String rootTreeString = (String) customParam.getCustomParam("cacheExamineGroupTreeParam");
            // Parent label resolution: top-level groups show the fixed root label; otherwise the
            // name comes from the stored parent category, or the clicked node's "name" data if
            // none exists, or from the cached tree when the caller supplied one.
            if ("0".equals(clickNode.getParentid()) || StringUtils.isBlank(clickNode.getParentid()) || getBizModelId().toString().equals(clickNode.getParentid())) {
                getModel().setValue("parentshow", ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_40", "epm-eb-formplugin"));
            } else {
                if (StringUtils.isBlank(rootTreeString)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickNode.getParentid()), "eb_examinecategory");
                    String parentName;
                    if (dynamicObject == null) {
                        parentName = ((HashMap) clickNode.getData()).get("name").toString();
                    } else {
                        parentName = dynamicObject.getString("name");
                    }
                    getModel().setValue("parentshow", parentName);
                } else {
                    TreeNode rootTree = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootTreeString);
                    // The parent is looked up in the deserialized cached tree by id, with 10 as
                    // the second argument; when it is not found the root label is shown instead.
                    TreeNode parentNode = rootTree.getTreeNode(clickNode.getParentid(), 10);
                    if (parentNode != null) {
                        getModel().setValue("parentshow", parentNode.getText());
                    } else {
                        getModel().setValue("parentshow", ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_40", "epm-eb-formplugin"));
                    }
                }
            }
            // The code cannot change after creation; saveCategory's edit branch also never writes
            // the code back.
            getView().setEnable(false, new String[]{"code"});
            // 根据锁定标记控制维度成员范围是否可编辑
            getView().setEnable("0".equals(customParam.getCustomParam(LOCK_SIGN)), ENTRYENTITY);
            getPageCache().put("isSave", "1");
        } else if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
            // In add mode the clicked node is the parent, so its id and text fill the parent field
            // and its label.
            super.getModel().setValue("parent", Long.parseLong(clickNode.getId()));
            super.getModel().setValue("parentshow", clickNode.getText());
        }
        // 初始化 维度成员范围
        initDimMemberScope();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One handler serves the OK button, the scope cell and the parent label; click() tells
        // them apart by control key.
        this.addClickListeners(BUTTON_OK, MEMBERSCOPE, "parentshow");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = getPageCache().get("close");
        // The "close" flag is set only after a confirmed exit or a finished save, so a second
        // close passes straight through without a prompt.
        if (!"true".equals(close) && getModel().getDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。\n", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", ExamineCategoryAddPlugin.this));
            // Closing is cancelled here; the form closes only from confirmCallBack when the user
            // agrees.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        // Only the "barclose" prompt is handled here, and only when the result equals Yes: the
        // flag is set first so beforeClosed lets the next close through.
        if ("barclose".equals(key) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            getPageCache().put("close", "true");
            getView().close();

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BUTTON_OK:
                OperationStatus status = super.getView().getFormShowParameter().getStatus();
                if (Objects.equals(OperationStatus.VIEW, status)) {
                    this.getView().close();
                } else {
                    boolean isSaveSuccess;
                    // The save runs in a required transaction; on any exception it logs a failure,
                    // marks rollback and rethrows the message as a KDBizException, so nothing
                    // below runs.
                    try (TXHandle th = TX.required("saveCategory")) {
                        try {
                            isSaveSuccess = this.saveCategory();
                        } catch (Exception e) {
                            writeLog(ResManager.loadKDString("保存", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin"), ResManager.loadKDString("分类保存失败", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin"));
                            th.markRollback();
                            throw new KDBizException(e.getMessage());
                        }
                    }
                    // A false result means a validation tip was shown; the form stays open and no
                    // quotes are touched.
                    if (isSaveSuccess) {
                        if (Objects.equals(OperationStatus.EDIT, status)) {
                            writeLog(ResManager.loadKDString("勾稽关系分组修改", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系分组修改成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                        } else {
                            writeLog(ResManager.loadKDString("勾稽关系分组新增", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("勾稽关系分组新增成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                        }
                        // 更新勾稽关系分组的维度成员引用
                        Long modelId = getModelId();
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        List<MemberQuoteDao> quotes = Lists.newLinkedList();
                        Map<String, List<MemberCondition>> dimRangeInfo = getDimRangeInfo();
                        String currId = getPageCache().get("currId");
                        long resourceId = Long.parseLong(currId);
                        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
                            String dimNum = entry.getKey();
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            List<MemberCondition> rangeInfos = entry.getValue();
                            // Rows with an empty scope never reach this map, because
                            // getDimRangeInfo keeps only non-empty lists; the check is kept for
                            // any empty list.
                            if (rangeInfos == null || rangeInfos.isEmpty()) {
                                continue;
                            }
                            for (MemberCondition rangeInfo : rangeInfos) {
                                String memberNum = rangeInfo.getNumber();
                                // A scope entry may name a variable instead of a member; variables
                                // are matched by model, dimension and number in eb_periodvariable
                                // and stored with the VARIABLE type.
                                if (TemplateVarCommonUtil.checkIsVar(memberNum, dimNum)) {
                                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                            new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNum).toArray());
                                    // A variable or member that cannot be found is skipped, so the
                                    // quote list can be shorter than the scope list.
                                    if (dynamicObject != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id"),
                                                MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                } else {
                                    Member member = dimension.getMember(memberNum);
                                    if (member != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),
                                                MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                }
                            }
                        }
                        // All earlier quotes of this group are deleted first, so a scope that is
                        // now empty leaves no stale references; save runs only when something
                        // remains.
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), Lists.newArrayList(resourceId)});
                        if (!quotes.isEmpty()) {
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
                        }
                        // Returns "ok" to the opening form and sets the close flag so beforeClosed
                        // does not ask about unsaved changes.
                        getView().returnDataToParent("ok");
                        getPageCache().put("close", "true");
                        this.getView().close();
                    }
                }
                break;
            case MEMBERSCOPE:
                this.memberScopeClick();
                break;
            case "parentshow":
                this.showParentGroup();
                break;
            default:
                break;
        }
    }


    private void showParentGroup() {
        // The set stays empty, so "currentids" is always sent as the JSON of an empty set.
        Set<Long> ids = new HashSet<>(16);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory_f7_s");
        //设置页面的打开方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", this.getBizModelId());
        String clickNode = (String) getView().getFormShowParameter().getCustomParam("clickNodePageParam");
        if (StringUtils.isNotEmpty(clickNode)) {
            paramsMap.put("clickNodePageParam", clickNode);
        }
        paramsMap.put("currentids", JsonUtils.getJsonString(ids));
        // The selector opens in the same status as this form, and its result returns through the
        // "parentGroupChange" close callback.
        showParameter.setStatus(getView().getFormShowParameter().getStatus());
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "parentGroupChange"));
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }


    /**
     * Validates code and name, then inserts or updates the group and fixes the leaf flags of the
     * parents involved; returns false after showing a tip when a check fails, and true after
     * clearing the model's group cache.
     */
    private boolean saveCategory() {
        String code = (String) super.getModel().getValue("code");
        boolean ischeck = checkCode(code);
        if (!ischeck) {
            return false;
        }
        OrmLocaleValue name = (OrmLocaleValue) super.getModel().getValue("name");
        ischeck = checkName(name);
        if (!ischeck) {
            return false;
        }
        FormShowParameter customParam = super.getView().getFormShowParameter();
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
        // The clicked node id is the edited group's own id in edit mode; the add branch does not
        // use it.
        Long clickId = Long.parseLong(clickNode.getId());
        DynamicObject parent = (DynamicObject) super.getModel().getValue("parent");
        Long parentId;
        Integer clickLevel;
        // An empty parent means the group hangs directly under the business model, at level 0. The
        // new or edited node's level is the parent's level plus one.
        if (parent != null) {
            parentId = ((DynamicObject) super.getModel().getValue("parent")).getLong("id");
            clickLevel = ((DynamicObject) super.getModel().getValue("parent")).getInt("level");
        } else {
            parentId = getBizModelId();
            clickLevel = 0;
        }
        long modelId = this.getModelId();
        // The business model id is read straight from the show parameter and unboxed, so it must
        // be present there.
        long businessModelId = (Long) customParam.getCustomParam("businessmodel");
        //新增
        if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
            // 判断是否名称和编码是否已存在
            boolean uniqueCodeAndName = checkUniqueCodeAndName(code, name.toString(), modelId, businessModelId);
            if (!uniqueCodeAndName) {
                return false;
            }
            DynamicObject newNode = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
            // The id is generated before saving so it can be put into the page cache for the quote
            // rebuild in click().
            newNode.set("id", DBServiceHelper.genGlobalLongId());
            newNode.set("model", modelId);
            newNode.set("businessModel", businessModelId);
            newNode.set("isleaf", 1);
            newNode.set("code", code);
            newNode.set("name", name);
            newNode.set("parent", parentId);
            // Level is one more than the parent's, e.g. a parent at level 1 gives a new group at
            // level 2.
            newNode.set("level", clickLevel + 1);
            newNode.set("creater", UserUtils.getUserId());
            newNode.set("createdate", TimeServiceHelper.now());
            newNode.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
            newNode.set("rangediminfo", reduceDimRange2DBStr());
            getPageCache().put("currId", newNode.getString("id"));
            SaveServiceHelper.save(new DynamicObject[]{newNode});
            // The parent is loaded and marked non-leaf only when its level is neither 0 nor 2;
            // with clickLevel 0 the parent id is the business model id, not a stored category.
            if (clickLevel != 2 && clickLevel != 0) {
                DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(parentId, "eb_examinecategory");
                parentNode.set("isleaf", 0);
                parentNode.set("modifier", UserUtils.getUserId());
                parentNode.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{parentNode});
            }
            writeLog(ResManager.loadKDString("新增", "ExamineCategoryAddPlugin_2", "epm-eb-formplugin"), ResManager.loadResFormat("编号%1,新增成功", "ExamineCategoryAddPlugin_4", "epm-eb-formplugin", code));
        } else {
            // On edit, a name or code match is a conflict only when it belongs to a different
            // category, so the edited category itself is left out of the query.
            QFilter qf = new QFilter("name", "=", name.toString()).or(new QFilter("code", "=", code));
            QFilter qfModel = new QFilter("model", "=", modelId).and("businessmodel", "=", businessModelId).and("id", "!=", clickId);
            DynamicObject category = QueryServiceHelper.queryOne("eb_examinecategory", "id", new QFilter[]{qf, qfModel});
            // The query already excludes clickId, so any row found here is another group holding
            // the same name or code.
            if (category != null && category.getLong("id") != clickId) {
                this.getView().showTipNotification(ResManager.loadKDString("该编码/名称在已存在，请重新编辑。", "ExamineCategoryAddPlugin_11", "epm-eb-formplugin"));
                return false;
            }
            DynamicObject editNode = BusinessDataServiceHelper.loadSingle(clickId, "eb_examinecategory");
            // Only name, scope, parent, level and audit fields are written; the stored code keeps
            // its first value.
            editNode.set("name", super.getModel().getValue("name"));
            editNode.set("modifier", UserUtils.getUserId());
            editNode.set("modifydate", TimeServiceHelper.now());
            editNode.set("rangediminfo", reduceDimRange2DBStr());
            editNode.set("parent", parentId);
            editNode.set("level", clickLevel + 1);
            editNode.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
            getPageCache().put("currId", editNode.getString("id"));
            SaveServiceHelper.save(new DynamicObject[]{editNode});
            // A group moved under another group makes that group a non-leaf, and its old parent a
            // leaf when no other group is left under it.
            if (parent != null) {
                DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(parentId, "eb_examinecategory");
                parentNode.set("isleaf", 0);
                SaveServiceHelper.save(new DynamicObject[]{parentNode});
            }
            // The old parent is taken from the clicked node as it was when the form opened, not
            // from the parent field, so a move can be detected.
            Long oldParentId = IDUtils.toLong(clickNode.getParentid());
            DynamicObject oldParentNode = BusinessDataServiceHelper.loadSingle("eb_examinecategory", "isleaf", new QFilter("id", "=", oldParentId).toArray());
            // The old parent becomes a leaf again only if it exists as a category and no group
            // still has it as parent; for a top-level group the lookup finds nothing and this is
            // skipped.
            if (oldParentNode != null && !QueryServiceHelper.exists("eb_examinecategory", new QFilter("parent", "=", oldParentId).toArray())) {
                oldParentNode.set("isleaf", 1);
                SaveServiceHelper.save(new DynamicObject[]{oldParentNode});
            }
            writeLog(ResManager.loadKDString("修改", "ExamineCategoryAddPlugin_5", "epm-eb-formplugin"), ResManager.loadResFormat("编号%1,修改成功", "ExamineCategoryAddPlugin_6", "epm-eb-formplugin", code));

        }
        // The group cache is cleared for the whole model after either branch, so later reads see
        // the new tree.
        ExamineServiceImpl.getInstance().clearExamineGroupCache(modelId);
        return true;
    }

    private boolean checkUniqueCodeAndName(String code, String name, long modelId, long businessModelId) {
        // 查找当前模型下,该业务模型下是否存在同名（或者同编码）的勾稽关系分组
        QFilter qf = new QFilter("name", "=", name).or(new QFilter("code", "=", code));
        QFilter qfModel = new QFilter("model", "=", modelId).and(BUSINESS_MODEL_KEY, "=", businessModelId);
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory",
                "id,model.name", new QFilter[]{qf, qfModel});
        // Any match, including several, rejects the save with a tip; an empty result lets it
        // continue.
        if (categorys != null && categorys.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该编码/名称已存在，请重新编辑。", "ExamineCategoryAddPlugin_11", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    private boolean checkName(OrmLocaleValue name) {
        // A null name or a blank text form fails before the pattern check.
        if (name == null || StringUtils.isBlank(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "", "epm-eb-formplugin"));
            return false;
        }
        // Allows 1 to 50 characters that are ASCII letters, digits or CJK characters from U+4E00
        // to U+9FA5, so spaces and punctuation fail: "预算A1" passes, "A-1" does not.
        String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
        boolean ismatch = Pattern.matches(regex, name.toString());
        if (!ismatch) {
            this.getView().showTipNotification(ResManager.loadKDString("名称只能输入中文、英文和数字。", "ExamineCategoryAddPlugin_9", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }


    private boolean checkCode(String code) {
        if (StringUtils.isBlank(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "", "epm-eb-formplugin"));
            return false;
        }

        // Pattern.matches needs the whole code to match, so only 1 to 50 letters, digits or
        // underscores pass: "grp_01" passes, "grp-01" and a 51-character code fail.
        String regex = "[A-Za-z0-9_]{1,50}";
        if (!Pattern.matches(regex, code)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "BgmdModelSaveValidator_6", "epm-eb-cube"));
            return false;
        }
        return true;
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public Long getModelId() {
        // The model id is passed in by the opening form under "model"; the quote rebuild and the
        // selectors depend on it.
        return (Long) getView().getFormShowParameter().getCustomParam(MODEL_KEY);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        event.getProperty().getName();
    }

    /**
     * Collects the ids of tree nodes reached from currTree, depth first, into ids.
     */
    private void getIdsFromTree(TreeNode clickNode, TreeNode currTree, Set<Long> ids) {
        // A node that has its own dimension scope stops the walk, with its subtree, unless it is
        // the clicked node's parent.
        if (ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(currTree.getId())) && !clickNode.getParentid().equals(currTree.getId())) {
            return;
        }
        // When the clicked node has children, leaves and the node with long number "SYS_default"
        // are left out.
        if (!clickNode.isLeaf() && ("SYS_default".equals(currTree.getLongNumber()) || currTree.isLeaf())) {
            return;
        }
        ids.add(Long.parseLong(currTree.getId()));
        if (currTree.getChildren() == null || currTree.getChildren().isEmpty()) {
            return;
        }
        for (TreeNode nextNode : currTree.getChildren()) {
            getIdsFromTree(clickNode, nextNode, ids);
        }
    }


    /**
     * Turns the stored scope JSON into display text, drops blank rows, then adds one row for each
     * business-model dimension that has no row yet. One row is created per missing dimension, and
     * those rows are filled in dimensionList order.
     */
    private void initDimMemberScope() {
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        // Holds the dimension numbers that already have a row, so missing ones can be counted and
        // created below.
        Set<String> existDimNums = new HashSet<>(16);
        List<Integer> emptyRows = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("dimnumber");
                if (StringUtils.isNotEmpty(dimNumber)) {
                    existDimNums.add(dimNumber);
                    String memberScopeJson = object.getString("memberscopejson");
                    if (StringUtils.isNotEmpty(memberScopeJson)) {
                        // The stored JSON is parsed back into member conditions, and the display
                        // cell gets the list's text with its first and last characters, the
                        // brackets, removed.
                        List<MemberCondition> members = (List) kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(memberScopeJson, new TypeReference<List<MemberCondition>>(){}, new Feature[0]);
                        if (CollectionUtils.isNotEmpty(members)) {
                            String memberScopeShow = members.toString();
                            object.set(MEMBERSCOPE, memberScopeShow.substring(1, memberScopeShow.length() - 1));
                        }
                    }
                } else { //未保存的空白行，删除
                    // Seq is 1-based, so seq 3 is deleted as row index 2; all indexes are
                    // collected first and removed in one call, so the loop never sees shifted
                    // rows.
                    emptyRows.add(object.getInt("seq") - 1);
                }
            }
        }
        if (emptyRows.size() > 0) {
            getModel().deleteEntryRows(ENTRYENTITY, emptyRows.stream().mapToInt(Integer::intValue).toArray());
        }
        //赋值新维度
        int missingNum = (int) dimensionList.stream().filter(d -> !existDimNums.contains(d.getNumber())).count();
        if (missingNum > 0) {
            // Rows are created between beginInit and endInit, and the grid is refreshed once
            // afterwards.
            this.getModel().beginInit();
            int[] indexs = getModel().batchCreateNewEntryRow(ENTRYENTITY, missingNum);
            int i = 0;
            for (Dimension dimension : dimensionList) {
                if (!existDimNums.contains(dimension.getNumber())) {
                    // indexs holds the new row positions in creation order, and i moves only on a
                    // missing dimension, so each new row gets the next missing dimension in
                    // dimensionList order.
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, indexs[i]);
                    rowEntity.set("dimname", dimension.getName());
                    rowEntity.set("dimnumber", dimension.getNumber());
                    i++;
                }
            }
            getModel().endInit();
            getView().updateView(ENTRYENTITY);
        }
    }


    private void memberScopeClick() {
        Long bizModelId = this.getBizModelId();
        // The scope cell acts on the first selected grid row, or on row 0 when none is selected.
        int curRow = this.getCurFocusRow();
        String dimNumber = (String) getModel().getValue("dimnumber", curRow);
        Long viewId = this.getModelCacheHelper().getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        // The entity dimension opens its own selector; every other dimension opens the
        // multi-member range selector.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            this.openOrgSelect(viewId, curRow);
        } else {
            this.showMulTiF7(dimNumber, viewId, curRow);
        }
    }


    private void showMulTiF7(String number, Long viewId, int curRow) {
        Long bizModelId = getBizModelId();
        RangeF7Param param = new RangeF7Param();
        // For the metric dimension, metrics with text, date or enum data types are filtered out
        // and only one member can be picked.
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            List<QFilter> qFilterList = param.getqFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(), MetricDataTypeEnum.DATE.getIndex(), MetricDataTypeEnum.ENUM.getIndex());
            qFilterList.add(new QFilter("datatype", "not in", notNumber));
            param.setqFilters(qFilterList);
            param.setSingleSelect(true);
        }
        param.setEnableView(false);
        param.setCloseCallBack(new CloseCallBack(this, MEMBERSCOPE));
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        // The row's current scope is handed to the selector so it opens with the earlier choice.
        param.setCon_list(this.getCurDimMemberScope(curRow));
        param.setUserRange(this.getUserRange());
        // The selector is told variables may be chosen, which is why the quote rebuild checks each
        // number for a variable.
        param.setIsNeedVar("isNeedVar");
        CustomF7utils.openCustomF7Range(this.getModelId(), number, viewId, this.getView(), param);
    }

    private void openOrgSelect(Long viewId, int curRow) {
        CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
        //组织
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setBizModelId(this.getBizModelId());
        // The entity selector is allowed to open member properties, and gets a fresh show
        // parameter of its own.
        param.setOpenProperty(true);
        param.setEnableView(false);
        param.setNeedPermCheck(true);
        param.setCon_list(this.getCurDimMemberScope(curRow));
        param.setUserRange(this.getUserRange());
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter(formShowParameter);
        CustomF7utils.openCustomF7Range(this.getModelId(), SysDimensionEnum.Entity.getNumber(), viewId, this.getView(), param);
    }


    /**
     * Builds the same fixed list of range codes for both selectors on each call.
     */
    private List<String> getUserRange() {
        List<String> useRange = new ArrayList<>(10);
        useRange.add("10");
        useRange.add("40");
        useRange.add("50");
        useRange.add("90");
        useRange.add("110");
        return useRange;
    }

    private int getCurFocusRow() {
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = control.getSelectRows();
        // No selection falls back to row 0, so a click without a selected row edits the first
        // dimension.
        if (selectRows == null || selectRows.length == 0) {
            return 0;
        }
        return selectRows[0];
    }

    private List<MemberCondition> getCurDimMemberScope(int row) {
        Object memberScopeJson = getModel().getValue("memberscopejson", row);
        // A missing or empty JSON value gives an empty list, which getDimRangeInfo then skips.
        if (memberScopeJson == null || StringUtils.isEmpty(memberScopeJson.toString())) {
            return new ArrayList<>(0);
        }
        List<MemberCondition> memberConditions = (List) kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(memberScopeJson.toString(), new TypeReference<List<MemberCondition>>(){}, new Feature[0]);
        for (MemberCondition memberCondition : memberConditions) {
            // Each condition's id is blanked on every read; the save path uses only number and
            // range, and the quote rebuild looks members up by number.
            memberCondition.setId("");
        }
        return memberConditions;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Both member selectors report under the scope key, and the parent selector under
        // "parentGroupChange"; other action ids are ignored here.
        if (MEMBERSCOPE.equals(event.getActionId())) {
            this.memberScopeAfterSelect(event);
        } else if ("parentGroupChange".equals(event.getActionId())) {
            this.handleParentChange(event);
        }
    }


    private void handleParentChange(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A cancelled selector returns null, leaving the parent unchanged.
        if (returnData == null) {
            return;
        }
        long toExamineGroup = 0;
        // The parent selector may return either a selected-row collection or a set of ids; only
        // the first entry is used, and an empty collection changes nothing.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnRows = (ListSelectedRowCollection) returnData;
            if (returnRows.isEmpty()) {
                return;
            }
            toExamineGroup = IDUtils.toLong(returnRows.get(0).getPrimaryKeyValue());
        } else if (returnData instanceof HashSet<?>) {
            Object id = ((HashSet<?>) returnData).stream().findFirst().get();
            toExamineGroup = IDUtils.toLong(id);
        }
        // Choosing the business model itself moves the group to the top: the root label is shown
        // and parent is cleared, which saveCategory treats as level 0.
        if (getBizModelId() == toExamineGroup) {
            getModel().setValue("parentshow", ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_40", "epm-eb-formplugin"));
            getModel().setValue("parent", null);
        } else if (toExamineGroup != 0) {
            // Any other id is loaded as a category, and a missing record leaves the fields
            // unchanged.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toExamineGroup, "eb_examinecategory");
            if (dynamicObject != null) {
                getModel().setValue("parentshow", dynamicObject.getString("name"));
                getModel().setValue("parent", dynamicObject.getLong("id"));
            }
        }
    }


    private void memberScopeAfterSelect(ClosedCallBackEvent evt) {
        Object obj = evt.getReturnData();
        if (obj == null) {
            return;
        }

        DynamicObjectCollection returnData = null;
        // A single-select result is one object, so it is wrapped to share the loop with
        // multi-select results.
        if (obj instanceof DynamicObject) {
            returnData = new DynamicObjectCollection();
            returnData.add((DynamicObject) obj);
        } else {
            returnData = (DynamicObjectCollection) obj;
        }

        // The dimension number is read without a row index, as are the values written below.
        String dimNumber = (String) getModel().getValue("dimnumber");
        List<MemberCondition> members = new ArrayList<>(10);
        for (DynamicObject returnDatum : returnData) {
            int scope = returnDatum.getInt("scope");
            String name = returnDatum.getString("name");
            String number = returnDatum.getString("number");
            String type = returnDatum.getString("type");
            String longNumber = returnDatum.getString("longnumber");
            MemberCondition memberCondition = new MemberCondition(number, name, "", String.valueOf(scope));
            memberCondition.setId(returnDatum.getString("mid"));
            memberCondition.setLongnumber(longNumber);
            // Each picked number is checked against the row's dimension to flag variables, and a
            // "type" equal to the Property index marks it as a property.
            memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
            members.add(memberCondition);
        }

        // A non-empty pick writes display text with its outer brackets removed plus the JSON; an
        // empty pick clears both.
        if (members.size() > 0) {
            String memberScopeShow = members.toString();
            getModel().setValue(MEMBERSCOPE, memberScopeShow.substring(1, memberScopeShow.length() - 1));
            getModel().setValue("memberscopejson", SerializationUtils.toJsonString(members));
        } else {
            getModel().setValue(MEMBERSCOPE, null);
            getModel().setValue("memberscopejson", null);
        }
        // The scope modifier and time are stamped on every non-null result, including an empty
        // one.
        getModel().setValue("scopemodifier", UserUtils.getUserId());
        getModel().setValue("scopemodifytime", TimeServiceHelper.now());
    }

    /**
     * Packs each scoped dimension into "(dim|number!range,...)", e.g. members A1 with range 0 and
     * A2 with range 1 under Account give "(Account|A1!0,A2!1)".
     */
    private String reduceDimRange2DBStr() {
        Map<String, List<MemberCondition>> dimRangeInfo = getDimRangeInfo();
        StringBuilder dimInfoStr = new StringBuilder();
        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
            String dimNum = entry.getKey();
            List<MemberCondition> rangeInfos = entry.getValue();
            dimInfoStr.append('(');
            dimInfoStr.append(dimNum);
            dimInfoStr.append('|');
            if (rangeInfos == null || rangeInfos.isEmpty()) {
                dimInfoStr.append(" ,");
            } else {
                for (MemberCondition rangeInfo : rangeInfos) {
                    String memberNum = rangeInfo.getNumber();
                    String range = rangeInfo.getRange();
                    dimInfoStr.append(memberNum);
                    dimInfoStr.append('!');
                    dimInfoStr.append(range);
                    dimInfoStr.append(',');
                }
            }
            // The last character, the trailing comma or the comma after the blank, is overwritten
            // with ')' to close the group.
            dimInfoStr.setCharAt(dimInfoStr.length() - 1, ')');
        }
        return dimInfoStr.toString();
    }

    private Map<String, List<MemberCondition>> getDimRangeInfo() {
        // A LinkedHashMap keeps grid row order, so the stored string and the quotes follow row
        // order; a dimension number seen twice keeps the later row's list.
        Map<String, List<MemberCondition>> dimRangeInfo = new LinkedHashMap<>(16);
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < rowCount; i++) {
            List<MemberCondition> curDimMemberScope = this.getCurDimMemberScope(i);
            if (CollectionUtils.isNotEmpty(curDimMemberScope)) {
                String dimNumber = (String) getModel().getValue("dimnumber", i);
                dimRangeInfo.put(dimNumber, curDimMemberScope);
            }
        }
        return dimRangeInfo;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MEMBERSCOPE.equals(key)) {
            // Only the first change in the set is read; clearing the display text also clears the
            // stored JSON and restamps the modifier.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = getModel().getValue(MEMBERSCOPE, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                getModel().setValue("memberscopejson", null);
                getModel().setValue("scopemodifier", UserUtils.getUserId());
                getModel().setValue("scopemodifytime", TimeServiceHelper.now());
            }
        }
    }

    /**
     * 获取业务模型ID
     */
    private Long getBizModelId() {
        FormShowParameter customParam = getView().getFormShowParameter();
        // The business model id from the show parameter is used as the parent id of top-level
        // groups and to pick dimensions and selectors.
        return (Long) customParam.getCustomParam(BUSINESS_MODEL_KEY);
    }

    private IModelCacheHelper getModelCacheHelper() {
        // Gets or creates the dimension cache for the current model, used to list dimensions and
        // find views.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

}
