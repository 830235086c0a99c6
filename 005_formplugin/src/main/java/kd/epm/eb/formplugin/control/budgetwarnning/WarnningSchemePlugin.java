/*
 * Edits one budget-warning scheme. It reads the model and business model from the parent page and
 * shows one target column per warning dimension. Member F7 picks are stored as sub-entry rows
 * under each target row, and the comma-joined name columns are rebuilt from those rows. Save is
 * gated by a chain of checks, and target rows can be imported or exported to a spreadsheet. State
 * shared across requests lives in the page cache: the dimension list, the
 * dimension-number-to-column map written during binding, and the message-field tree. Because of
 * that map, binding must run before clicks, callbacks or imports resolve a column to a dimension.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class WarnningSchemePlugin extends AbstractBasePlugin implements BeforeF7SelectListener, SaveCheck {

    /**
     * Key of the read-only text field holding the chosen organizations as comma-joined
     * "name_range" pairs; clicking it opens the range F7.
     */
    private static String SHOWWARNNINGENTITY = "showwarnningentity";
    private static String WARNNINGENTITY = "warnningentity";
    private static String TARGETENTITY = "targetentity";
    private static String TARGETSUBENTITY = "targetsubentity";
    /**
     * Prefix of the seven custom dimension columns, numbered 1 to 7; the account column shares the
     * "target_" prefix that isTargetKey tests.
     */
    private static String TARGET_PREX = "target_defined";
    private static String MSG = "warnningmsg";
    private static String RECEIVEDMAPPING = "receivermapping";
    // 科目
    private static String TARGET_ACCOUNT_KEY = "target_account";
    // caches
    private static String DIMKEYMAP = "userdefinedMap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the organization field, the message field and the account column are all
        // routed to click().
        this.addClickListeners(new String[]{SHOWWARNNINGENTITY, MSG, TARGET_ACCOUNT_KEY});
        this.addF7SelectListener(this, new String[]{RECEIVEDMAPPING});
        // Every custom column gets a click listener up front, even if binding later hides it
        // because the model has fewer dimensions.
        for (int i = 1; i <= 7; i++) {
            this.addClickListeners(new String[]{TARGET_PREX + i});
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Model ids are read from the cache of the page that opened this form, identified by the
        // parent page id in the show parameter.
        IPageCache parentPacheCache = new PageCache(e.getFormShowParameter().getParentPageId());
        if (StringUtils.isEmpty(parentPacheCache.get("KEY_MODEL_ID"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请先选择体系","WarnningSchemePlugin_11", "epm-eb-formplugin", new Object[0]));
        }
        // This check runs even after the first one has cancelled, so when both apply its message
        // replaces the first one.
        if (CommonUtils.hasBusinessModel(IDUtils.toLong((parentPacheCache.get("KEY_MODEL_ID")))) && StringUtils.isEmpty(parentPacheCache.get("KEY_BUSMODEL_ID"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请先选择业务模型","WarnningSchemePlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the parent's model and business model into this form's fields, so getModelId and
        // getBusinessModelId read the same values the parent had selected.
        IPageCache parentPageCache = ((BaseView) e.getSource()).getParentView().getPageCache();
        if (parentPageCache.get("KEY_MODEL_ID") != null) {
            this.getModel().setValue("model", IDUtils.toLong(parentPageCache.get("KEY_MODEL_ID")));
        }
        if (parentPageCache.get("KEY_BUSMODEL_ID") != null) {
            this.getModel().setValue("businessmodel", IDUtils.toLong(parentPageCache.get("KEY_BUSMODEL_ID")));
        }

        Long modelId = getModelId();
        if (CommonUtils.isBgModel(modelId)) {
            // For budget models the default business model always overwrites whatever the parent
            // supplied.
            DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getDefaultBusModel(modelId, "id,number,name");
            this.getModel().setValue("businessmodel", businessModel.getLong("id"));
        }
        // 分录录入第一维度科目
        // userdefinedMap/dim_key
        Map<String, String> defineDim2F7key = new HashMap<>(16);
        List<Dimension> dimensionList = getDimension();
        EntryGrid grid = (EntryGrid) this.getControl(TARGETENTITY);
        // All seven custom columns are hidden first; the loop below re-shows only those backed by
        // a dimension.
        for (int i = 1; i <= 7; i++) this.getView().setVisible(false, new String[]{TARGET_PREX + i});
        // Position 0 of the dseq-ordered list is bound to the account column under the Account
        // number, and position i (i ≥ 1) goes to target_defined{i} with the dimension's name as
        // its header. For example, [Account, D1, D2] maps D1 to target_defined1 and D2 to
        // target_defined2, and columns 3 to 7 stay hidden.
        for (int i = 0; i < dimensionList.size(); i++) {
            if (i == 0) {
                defineDim2F7key.put(SysDimensionEnum.Account.getNumber(), TARGET_ACCOUNT_KEY);
            } else {
                this.getView().setVisible(true, new String[]{TARGET_PREX + i});
                grid.setColumnProperty(TARGET_PREX + i, "header", new LocaleString(dimensionList.get(i).getName()));
                defineDim2F7key.put(dimensionList.get(i).getNumber(), TARGET_PREX + i);
            }
        }
        // The map goes into the page cache so later requests (clicks, callbacks, import, clearing
        // a column) can turn a column key back into a dimension number.
        this.getPageCache().put(DIMKEYMAP, ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        // 处理选择组织框文本
        DynamicObjectCollection entitys = this.getModel().getEntryEntity(WARNNINGENTITY);
        if (entitys != null && !entitys.isEmpty()) {
            // Each organization row becomes "entity name_range name", with rows separated by
            // commas.
            String showEntity = entitys.stream()
                    .map(k -> k.getString("entity.name") + "_" + RangeEnum.getRangeByVal(k.getInt("range")).getName())
                    .collect(Collectors.joining(","));
            this.getModel().setValue(SHOWWARNNINGENTITY, showEntity);
        }
        // 处理自定义预警维度
        DynamicObjectCollection targetCollection = this.getModel().getEntryEntity(TARGETENTITY);
        // Sub-entry rows are the real member data; each "target_" text column on a row is refilled
        // with the names of that row's sub-entries whose dimension maps to the column.
        for (DynamicObject targetEntity : targetCollection) {
            DynamicObjectCollection targetEntityCollection = targetEntity.getDynamicObjectCollection(TARGETSUBENTITY);
            for (IDataEntityProperty property : targetEntity.getDynamicObjectType().getProperties()) {
                if (!isTargetKey(property.getName())) continue;
                // A "target_" property with no mapped dimension yields a null number, so no member
                // matches and the column is set to an empty string.
                String targetAcc = getCurrentDimNumber(property.getName());
                List<DynamicObject> members = targetEntityCollection.stream().filter(k -> k.getString("dimension.number").equals(targetAcc)).collect(Collectors.toList());
                targetEntity.set(property.getName(), members.stream().map(k -> k.getString("member.name")).collect(Collectors.joining(",")));
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String userdefinedStr = this.getPageCache().get(DIMKEYMAP);
        Map<String, String> customDimKeyNums = new HashMap<>(16);
        if (userdefinedStr != null) {
            customDimKeyNums = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            if (customDimKeyNums.containsValue(controlKey)) {
                for (Map.Entry<String, String> keyNum : customDimKeyNums.entrySet()) {
                    if (keyNum.getValue().equals(controlKey)) {
                        return keyNum.getKey();
                    }
                }
            }
            return customDimKeyNums.get(controlKey);
        }
        return "Account";
    }

    /**
     * Returns the warning dimensions ordered by dseq. The first call queries them with the filters
     * from dimensionQf and caches the list as Base64, and later calls in the same page deserialize
     * that cache.
     */
    private List<Dimension> getDimension() {
        if (this.getPageCache().get("cache_dimension") != null)
            return SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cache_dimension"));
        QFilter[] qFilters = dimensionQf(getModelId(), getBusinessModelId());
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", "id,number,name,issysdimension", qFilters, "dseq");
        List<Dimension> dimensionList = doc.stream().map(k -> {
            Dimension dimension = new Dimension();
            dimension.setId(k.getLong("id"));
            dimension.setName(k.getString("name"));
            dimension.setNumber(k.getString("number"));
            dimension.setPreset(k.getBoolean("issysdimension"));
            return dimension;
        }).collect(Collectors.toList());
        this.getPageCache().put("cache_dimension", SerializationUtils.serializeToBase64(dimensionList));
        return dimensionList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (RECEIVEDMAPPING.equals(key)) {
            FormShowParameter formShowParameter = event.getFormShowParameter();
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            addF7Filter(event, new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Any "target_" column opens a multi-select member F7 for the dimension mapped to that
        // column; non-leaf members may be picked.
        if (isTargetKey(key)) {
            String currentDimNumber = this.getCurrentDimNumber(key);
            Long modelId = getModelId();
            Long busModelId = getBusinessModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModelId);
            f7Param.setMultiSelect(true);
            f7Param.setOnlySelLeaf(false);

            // For the account dimension the F7 is limited to the business model's dataset ids, and
            // the root node cannot be selected.
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNumber)) {
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
                f7Param.setCanSelectRoot(false);
            }

            // For this model type a business model id of 0 stops the click with an error before
            // any dialog opens.
            if (CommonUtils.isBgmdModel(modelId) && busModelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "WarnningSchemePlugin_9", "epm-eb-formplugin", new Object[0]));
            }

            int focusRow = ((EntryGrid) this.getControl(TARGETENTITY)).getEntryState().getFocusRow();
            DynamicObject grid = this.getModel().getEntryRowEntity(TARGETENTITY, focusRow);
            // Members already stored for this dimension on the focused row are preselected, so
            // reopening the F7 shows the current choice.
            Set<Long> subEntrys = (grid.getDynamicObjectCollection(TARGETSUBENTITY).stream().filter(k -> k.getString("dimension.number").equals(currentDimNumber))).map(k -> k.getLong("member.id")).collect(Collectors.toSet());
            if (!subEntrys.isEmpty()) f7Param.setSelectIds(subEntrys);
            // The action id packs the column key and row, e.g. "target_defined2#3", which
            // closedCallBack splits to know where to write the result.
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key + "#" + focusRow));
        } else if (SHOWWARNNINGENTITY.equals(key)) {
            RangeF7Param param = new RangeF7Param();
            param.setEnableView(false);
            CloseCallBack closeCallBack = new CloseCallBack(this, "entityback");
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);
            param.setBizModelId(getBusinessModelId());
            param.setRangeType(F7RangeTypeEnum.MINI);
            param.setDefaultRange(RangeEnum.ALL);
            param.setMustSelected(true);
            param.setShowExclude(true);
            // Organization rows flagged as excluded are passed separately, so the range F7 can
            // show them as exclusions and not as selections.
            Set<Long> excludes = this.getModel().getEntryEntity(WARNNINGENTITY).stream()
                    .filter(k->k.getBoolean("isexclude"))
                    .map(k->k.getLong("entity.id"))
                    .collect(Collectors.toSet());
            param.setExcludeMemberIds(excludes);
            // Every current organization row, excluded ones included, is sent as a preset
            // condition with its id, number, name and range value.
            List<MemberCondition> members = this.getModel().getEntryEntity(WARNNINGENTITY).stream()
                    .map(k -> new MemberCondition(k.getLong("entity.id"), k.getString("entity.number"), k.getString("entity.name"), null, k.getString("range")))
                    .collect(Collectors.toList());
            param.setCon_list(members);
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), null, this.getView(), param);
        } else if (MSG.equals(key)) {
            // The message tree is rebuilt in this page's cache before the modal message form
            // opens; the current message text goes in as a custom parameter.
            cacheMsgTree();
            FormShowParameter messageForm = new FormShowParameter();
            messageForm.setFormId("bgc_warnningmessage");
            messageForm.getOpenStyle().setShowType(ShowType.Modal);
            messageForm.setCustomParam(MSG, this.getModel().getValue(MSG));
            messageForm.setCloseCallBack(new CloseCallBack(this, "msgback"));
            this.getView().showForm(messageForm);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Save is cancelled when any check in checkBeforeSave fails; that method shows and logs
        // the message itself.
        if ("save".equals(opType)) {
            if (!checkBeforeSave()) args.setCancel(true);
        } else if ("importentry".equals(opType)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_rulecontrolimport");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCaption(ResManager.loadKDString("预警指标引入", "WarnningSchemePlugin_8", "epm-eb-formplugin", new Object[0]));
            FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulecontrolimport");
            // The plugins listed in the import form's config are cleared, so only the import
            // plugin added below runs on that form.
            formConfig.getPlugins().clear();
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.control.budgetwarnning.WarnningTargetImportPlugin");
            CloseCallBack callBack = new CloseCallBack(this, "importback");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
            args.setCancel(true);
        } else if ("donothing".equals(opType)) {
            List<Dimension> dimensions = getDimension();
            // Two header cells per dimension, name then code, in the same order trandimMember
            // fills each data row; three dimensions give six columns.
            String[] excelTitle = new String[dimensions.size() * 2];
            int index = 0;
            DynamicObjectCollection targetEntitys = this.getModel().getEntryEntity(TARGETENTITY);
            for (Dimension dimension : dimensions) {
                excelTitle[index++] = ResManager.loadResFormat("%1.名称", "WarnningSchemePlugin_2", "epm-eb-formplugin", new Object[]{dimension.getName()});
                excelTitle[index++] = ResManager.loadResFormat("%1.编码", "WarnningSchemePlugin_1", "epm-eb-formplugin", new Object[]{dimension.getName()});
            }
            // Each target row becomes one spreadsheet row.
            List<String[]> datas = targetEntitys.stream().map(k -> trandimMember(k)).collect(Collectors.toList());
            String url = ImportAndExportUtil.export(ResManager.loadKDString("预警指标引出", "WarnningSchemePlugin_10", "epm-eb-formplugin", new Object[0]), new ThreeTuple[]{new ThreeTuple(ResManager.loadKDString("预警指标引出", "WarnningSchemePlugin_10", "epm-eb-formplugin", new Object[0]), excelTitle, datas)});
            // The download action reaches the client only when export returns a non-empty URL; the
            // operation is cancelled either way.
            if (StringUtils.isNotEmpty(url)) getView().getService(IClientViewProxy.class).addAction("download", url);
            args.setCancel(true);
        }
    }

    /**
     * Builds one export row. For each dimension it adds the names and then the numbers of that
     * row's sub-entry members, each joined by commas. For example, account members A1 and A2 give
     * "A1 name,A2 name" and "A1 num,A2 num", while a dimension with no members gives two empty
     * strings.
     */
    private String[] trandimMember(DynamicObject dynamicObject) {
        List<Dimension> dimensions = getDimension();
        String[] memberStr = new String[dimensions.size() * 2];
        int index = 0;
        for (Dimension dimension : dimensions) {
            List<DynamicObject> members = dynamicObject.getDynamicObjectCollection(TARGETSUBENTITY).stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getDynamicObject("member")).collect(Collectors.toList());
            memberStr[index++] = members.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
            memberStr[index++] = members.stream().map(k -> k.getString("number")).collect(Collectors.joining(","));
        }
        return memberStr;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only a save whose validation succeeded writes the success log with the scheme number and
        // closes the form; a failed save leaves it open.
        if (type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess) {
                writeSuccessLog(getOpName(), (String) this.getModel().getValue("number"));
                this.getView().close();
            }
        }
    }

    private String getOpName() {
        // Copy is tested first, so a copied scheme logs as a copy whatever its status; any status
        // other than add or edit gives an empty name.
        if (isCopy()) {
            return ResManager.loadKDString("复制", "WarnningSchemePlugin_17", "epm-eb-formplugin", new Object[0]);
        } else if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            return ResManager.loadKDString("新增", "WarnningSchemePlugin_18", "epm-eb-formplugin", new Object[0]);
        } else if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            return ResManager.loadKDString("修改", "WarnningSchemePlugin_19", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only clearing a target column to an empty string reaches this branch; other text changes
        // leave the sub-entry rows as they are.
        if (isTargetKey(key) && "".equals(e.getChangeSet()[0].getNewValue())) {
            // 清空自定义维度成员
            String dimNumber = getCurrentDimNumber(key);
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryRowEntity(TARGETENTITY, rowIndex).getDynamicObjectCollection(TARGETSUBENTITY);
            // Removes that row's sub-entry members of the cleared dimension, so the next bind or
            // export does not bring the names back.
            dynamicObjectCollection.removeIf(k -> dimNumber.equals(k.getString("dimension.number")));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = (dataEntity.getDynamicObjectType()).getProperties();
        for (IDataEntityProperty property : properties) {
            // The model, business model and organization text are filled by code during binding.
            // Each of them, with its "_id" property when one exists, is marked as not changed by
            // the user before close.
            if (Arrays.asList(new String[]{"model", "businessmodel", SHOWWARNNINGENTITY}).contains(property.getName())) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                IDataEntityProperty baseDataIdProp = properties.get(property.getName() + "_id");
                if (baseDataIdProp != null) {
                    dataEntity.getDataEntityState().setBizChanged(baseDataIdProp.getOrdinal(), false);
                }
            }
        }

        // Every field of every target row is marked unchanged in the same way, including the text
        // columns rebuilt during binding.
        for (ICollectionProperty entryProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
            if (TARGETENTITY.equals(entryProperty.getName())) {
                DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
                for (IDataEntityProperty property : entryField.getDynamicObjectType().getProperties()) {
                    entryField.forEach(k -> k.getDataEntityState().setBizChanged(property.getOrdinal(), false));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A dialog closed with no return data changes nothing, for every callback type.
        if (closedCallBackEvent.getReturnData() == null) return;
        switch (actionId) {
            case "entityback":
                // The F7 result replaces the organization entries completely. The display text is
                // rebuilt first, then one new entry row is created per returned item, with its
                // entity, scope and exclude flag.
                DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                String showEntity = returnData.stream()
                        .map(k -> k.getString("name") + "_" + RangeEnum.getRangeByVal(k.getInt("scope")).getName())
                        .collect(Collectors.joining(","));
                this.getModel().setValue(SHOWWARNNINGENTITY, showEntity);
                this.getModel().deleteEntryData(WARNNINGENTITY);
                this.getModel().batchCreateNewEntryRow(WARNNINGENTITY, returnData.size());
                // entity range isexclude
                for (int i = 0; i < returnData.size(); i++) {
                    this.getModel().setValue("entity", returnData.get(i).getLong("id"), i);
                    this.getModel().setValue("range", returnData.get(i).getLong("scope"), i);
                    this.getModel().setValue("isexclude", returnData.get(i).getBoolean("exclude"), i);
                }
                break;
            case "msgback":
                this.getModel().setValue(MSG, closedCallBackEvent.getReturnData());
                break;
            case "importback":
                Pair<Boolean, List<Map<String, List<Member>>>> tuple = (Pair<Boolean, List<Map<String, List<Member>>>>) closedCallBackEvent.getReturnData();
                // A failed import only shows a tip; the rows it did parse are still applied below.
                if (!tuple.p1) {
                    this.getView().showTipNotification(ResManager.loadKDString("引入存在错误，请查看详细文档", "WarnningSchemePlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                List<Map<String, List<Member>>> renturnLists = tuple.p2;
                // Each imported map becomes a new target row appended after the existing rows, so
                // current rows are kept.
                int cnt = this.getModel().getEntryRowCount(TARGETENTITY);
                Map<String, String> dimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(DIMKEYMAP));
                for (Map<String, List<Member>> map : renturnLists) {
                    int i = this.getModel().insertEntryRow(TARGETENTITY, cnt++);
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TARGETENTITY, i);
                    for (Map.Entry<String, List<Member>> m : map.entrySet()) {
                        if (m.getValue() == null) continue;
                        // Map keys are dimension numbers; the cached binding map turns each into
                        // its column key to fill the display text.
                        String ctrlKey = dimMap.get(m.getKey());
                        this.getModel().setValue(ctrlKey, m.getValue().stream().map(BaseCache::getName).collect(Collectors.joining(",")), i);
                        DynamicObjectCollection targetSubEntry = entryRowEntity.getDynamicObjectCollection(TARGETSUBENTITY);
                        for (Member member : m.getValue()) {
                            DynamicObject addNewObj = targetSubEntry.addNew();
                            // Account members load from the account member tree and all other
                            // dimensions from the user-defined member tree; imported members get
                            // isleaf true and scope "10".
                            String treeModel = SysDimensionEnum.Account.getNumber().equals(m.getKey()) ? "epm_accountmembertree" : "epm_userdefinedmembertree";
                            addNewObj.set("dimensiontreemodel", treeModel);
                            addNewObj.set("member", BusinessDataServiceHelper.loadSingle(member.getId(), treeModel));
                            addNewObj.set("dimension", NewF7Utils.getDimension(getModelId(), m.getKey()));
                            addNewObj.set("isleaf", true);
                            addNewObj.set("scope", "10");
                        }
                    }
                }
                break;
        }
        // Member F7 callbacks are recognised by the "target_" prefix of their action id, which
        // also carries "#row", and are handled after the switch.
        if (isTargetKey(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) return;
            String[] split = actionId.split("#");
            String currentDimNumber = getCurrentDimNumber(split[0]);
            ListSelectedRowCollection returnData2 = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String showName = returnData2.stream().map(k -> k.getName()).collect(Collectors.joining(","));
            this.getModel().setValue(split[0], showName, Integer.parseInt(split[1]));
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TARGETENTITY, Integer.parseInt(split[1]));
            DynamicObjectCollection targetSubEntry = entryRowEntity.getDynamicObjectCollection(TARGETSUBENTITY);
            DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), currentDimNumber);
            // All existing members of this dimension on the row, matched by dimension id, are
            // removed first, so the selection replaces the previous one and does not add to it.
            targetSubEntry.removeIf(k -> k.getLong("dimension.id") == dimObj.getLong("id"));
            String treeModel = SysDimensionEnum.Account.getNumber().equals(currentDimNumber) ? "epm_accountmembertree" : "epm_userdefinedmembertree";
            for (ListSelectedRow returnDatum : returnData2) {
                DynamicObject addNewObj = targetSubEntry.addNew();
                addNewObj.set("dimensiontreemodel", treeModel);
                addNewObj.set("member", BusinessDataServiceHelper.loadSingle(returnDatum.getPrimaryKeyValue(), treeModel));
                addNewObj.set("dimension", dimObj);
                Map<String, Object> dataMap = returnDatum.getDataMap();
                // Leaf flag and scope come from each selected F7 row's data map.
                addNewObj.set("isleaf", dataMap.get("isleaf"));
                addNewObj.set("scope", dataMap.get("scope"));
            }
        }
    }

    /**
     * Builds the field tree for the message form and stores it in the page cache. Root "0" has
     * three branches: dimensions ("1"), organization ("2") and control values ("3"). Each
     * dimension adds a code node "<id>_1" with data "<number>.number" and a name node "<id>_2"
     * with data "<number>.name". The control branch lists the warning calculator types.
     */
    private void cacheMsgTree() {
        List<Dimension> dimensions = getDimension();
        List<TreeNode> dims = new ArrayList<>(dimensions.size());
        dimensions.forEach(k -> {
            dims.add(new TreeNode("1", k.getId() + "_1", ResManager.loadResFormat("%1.编码", "WarnningSchemePlugin_1", "epm-eb-formplugin", new Object[]{k.getName()}), k.getNumber() + ".number"));
            dims.add(new TreeNode("1", k.getId() + "_2", ResManager.loadResFormat("%1.名称", "WarnningSchemePlugin_2", "epm-eb-formplugin", new Object[]{k.getName()}), k.getNumber() + ".name"));
        });
        List<TreeNode> entitys = new ArrayList<>(dimensions.size());
        entitys.add(new TreeNode("2", "entityid_1", ResManager.loadKDString("组织.编码", "WarnningSchemePlugin_7", "epm-eb-formplugin", new Object[0]), "Entity.number"));
        entitys.add(new TreeNode("2", "entityid_2", ResManager.loadKDString("组织.名称", "WarnningSchemePlugin_13", "epm-eb-formplugin", new Object[0]), "Entity.name"));

        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("预算控制预警", "WarnningSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
        root.addChildren(new LinkedList<TreeNode>() {{
            add(new TreeNode("0", "1", ResManager.loadKDString("预警维度", "WarnningSchemePlugin_6", "epm-eb-formplugin", new Object[0])).addChildren(dims));
            add(new TreeNode("0", "2", ResManager.loadKDString("预警组织", "WarnningSchemePlugin_4", "epm-eb-formplugin", new Object[0])).addChildren(entitys));
            add(new TreeNode("0", "3", ResManager.loadKDString("预算控制值", "WarnningSchemePlugin_5", "epm-eb-formplugin", new Object[0])).addChildren(CalculatorTypeEnum.getWaringTypes().stream().map(k -> new TreeNode("3", String.valueOf(k.getIndex()), k.getName(), k.getNumber())).collect(Collectors.toList())));
        }});
        this.getPageCache().put("cache_msgsetting_tree", SerializationUtils.serializeToBase64(root));
    }

    /**
     * Builds the dimension query filter. With business models, the dimension ids listed in the
     * control-dimension records are collected, limited to the business model only for this model
     * type. If none are found, only the model's Account dimension is returned; otherwise those
     * ids, limited to non-system dimensions or Account. Without business models, all non-system
     * dimensions of the model plus Account are returned.
     */
    private QFilter[] dimensionQf(Long modelId, Long businessModelId) {
        Set<Long> dimensionIdSet = new HashSet<>(16);
        boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        if (hasBusinessModel) {
            //业管报社业务模型
            if (CommonUtils.isBgmdModel(modelId)) builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            for (DynamicObject ctrlDim : ctrlDims) {
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid")))
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
            }
            // The builder is cleared because its filters were meant for the control-dimension
            // query, not for epm_dimension.
            builder.clear();
            // 业务模型下没有维度表，只需要科目
            if (dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("model", "=", modelId)).add(new QFilter("number", "=", SysDimensionEnum.Account.getNumber()));
            } else {
                builder.add(new QFilter("id", "in", dimensionIdSet))
                        .add(new QFilter("issysdimension", "=", Boolean.FALSE).or("number", "=", SysDimensionEnum.Account.getNumber()));
            }
        } else {
            builder.add(new QFilter("issysdimension", "=", Boolean.FALSE).or("number", "=", SysDimensionEnum.Account.getNumber()));
        }
        return builder.toArray();
    }

    private Boolean checkBeforeSave() {
        // Checks run in order (the inherited save validation, duplicate rows, then missing
        // account), and only the first failing message is shown and logged.
        String checkMessage = saveValidate();
        if (StringUtils.isNotEmpty(checkMessage)) {
        } else if ((checkMessage = checkRepeate()) != null) {
        } else if ((checkMessage = checkTargetAccountNull()) != null) {
        } else return true;
        this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1", "WarnningSchemePlugin_0", "epm-eb-formplugin", new Object[]{checkMessage}));
        writeFailLog(getOpName(), checkMessage);
        return false;
    }

    /**
     * Compares each pair of rows i < j. A pair conflicts when every dimension used by either row
     * has at least one member in common; dimensions used by neither row are skipped. For example,
     * row 1 with Account {A,B} and D1 {X} and row 2 with Account {B} and D1 {X,Y} share B and X,
     * so "rows 1 and 2" is reported with 1-based numbers. Two rows with no members at all do not
     * conflict.
     */
    private String checkRepeate() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection targetEntitys = entity.getDynamicObjectCollection(TARGETENTITY);
        List<Dimension> dimensionList = getDimension();
        for (int i = 0; i < targetEntitys.size(); i++) {
            for (int j = i + 1; j < targetEntitys.size(); ) {
                Boolean isRepeate = false;
                DynamicObjectCollection c1 = targetEntitys.get(i).getDynamicObjectCollection(TARGETSUBENTITY);
                DynamicObjectCollection c2 = targetEntitys.get(j).getDynamicObjectCollection(TARGETSUBENTITY);
                for (Dimension dimension : dimensionList) {
                    List<Long> i1 = c1.stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getLong("member.id")).collect(Collectors.toList());
                    List<Long> i2 = c2.stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getLong("member.id")).collect(Collectors.toList());
                    if (i1.isEmpty() && i2.isEmpty()) continue;
                    // retainAll leaves only shared member ids; a dimension used by just one of the
                    // rows leaves the list empty and ends the comparison as different.
                    i1.retainAll(i2);
                    if (!i1.isEmpty()) {
                        isRepeate = true;
                        continue;
                    }
                    // a dimension without common members means the rows differ
                    isRepeate = false;
                    break;
                }
                if (isRepeate) {
                    return ResManager.loadResFormat("预警指标分录第%1行与第%2行存在相同维度成员组合，请检查。", "WarnningSchemePlugin_15", "epm-eb-formplugin", new Object[]{i + 1, j + 1});
                }
                j++;
            }
        }
        return null;
    }

    private String checkTargetAccountNull() {
        // A row fails when none of its sub-entry members belongs to the Account dimension, even if
        // the account text column is not empty.
        if (this.getModel().getEntryEntity(TARGETENTITY).stream().anyMatch(k -> k.getDynamicObjectCollection(TARGETSUBENTITY).stream().noneMatch(p -> SysDimensionEnum.Account.getNumber().equals(p.getString("dimension.number"))))) {
            return ResManager.loadKDString("预警指标-预警科目字段不允许为空。", "WarnningSchemePlugin_16", "epm-eb-formplugin", new Object[0]);
        }
        return null;
    }

    private Boolean isTargetKey(String key) {
        // Matches target_account and target_definedN, and also callback ids such as
        // "target_defined1#0", but not targetentity or targetsubentity.
        return key.startsWith("target_");
    }

    public Long getPkId() {
        // A copied scheme reports 0 as its id whatever the show parameter holds.
        if (isCopy()) return 0L;
        Object pkId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
        return IDUtils.toLong(pkId);
    }

    private Boolean isCopy() {
        // The copy flag counts as set whenever the "iscopy" parameter is present, whatever its
        // value.
        return this.getView().getFormShowParameter().getCustomParam("iscopy") != null;
    }

    @Override
    public Long getModelId() {
        return this.getPageF7Id("model");
    }

    private Long getBusinessModelId() {
        return this.getPageF7Id("businessmodel");
    }

}
