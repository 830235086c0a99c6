package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

    /**
     * 关联维度控制,取某维度某个成员,该成员所关联的其他维度下的成员数据
     * 参数:按照列的key传入
     * key:关联维度的key
     */
    private List<Long> relationDimensionF7Select(BeforeF7SelectEvent evt, String key) {

        List<Long> idList = new ArrayList<>(16);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String entityKey = source.getEntryKey();

        Map<String, Long> relationDimAndSchemeMap = SerializationUtils.fromJsonString(getPageCache().get("relationDimAndSchemeMap"), Map.class);
        Map<String, List<String>> relationMap = SerializationUtils.fromJsonString(getPageCache().get("updateColumnKeyMap"), Map.class);
        String prekey = "";
        // Finds the driving column whose dependent list contains this key; its selected member
        // determines which related members are offered.
        for (Map.Entry<String, List<String>> map : relationMap.entrySet()) {
            List<String> valueList = map.getValue();
            if (valueList.contains(key)) {
                prekey = map.getKey();
                break;
            }
        }
        int rowIndex = evt.getRow();
        // For "e" keys the row comes from the focused row of the main grid, whose key is the entry
        // key without its three-character "biz" prefix.
        if (key.startsWith("e")) {
            String mainKey = entityKey.substring(3);
            EntryGrid entryGrid = this.getControl(mainKey);
            rowIndex = entryGrid.getEntryState().getFocusRow();
        }
        // Without a driving column the result is null. When the driving column is empty, the
        // result is an empty list instead.
        if (StringUtils.isEmpty(prekey)) {
            return null;
        }
        Object dimobj = this.getModel().getValue(prekey, rowIndex);
        if (dimobj != null && !"".equals(dimobj)) {
            DynamicObject dim = (DynamicObject) dimobj;
            long dimId = dim.getLong("id");
            long dimensionBussSchemeId = relationDimAndSchemeMap.get(key);
            QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
            DynamicObjectCollection querys = QueryServiceHelper.query("epm_dimmemberrelation",
                    "dimension1, dimension2", new QFilter[] { qFilter2 });
            // Each relation pair is indexed in both directions so the selected member can appear
            // on either side.
            Map<Long, Set<Long>> idm1 = new HashMap<>(16);
            Map<Long, Set<Long>> idm2 = new HashMap<>(16);
            for (DynamicObject query : querys) {
                long id1 = query.getLong("dimension1");
                long id2 = query.getLong("dimension2");
                Set<Long> set1 = idm1.getOrDefault(id1, new HashSet<>(10));
                set1.add(id2);
                idm1.put(id1, set1);
                Set<Long> set2 = idm2.getOrDefault(id2, new HashSet<>(10));
                set2.add(id1);
                idm2.put(id2, set2);
            }
            // If the member appears as dimension1, only that side's partners are used, even if it
            // also appears as dimension2.
            if (idm1.containsKey(dimId)) {
                idList.addAll(idm1.get(dimId));
            } else if (idm2.containsKey(dimId)) {
                idList.addAll(idm2.get(dimId));
            }
        }

        // Related members are reduced to the leaf members visible in the dataset's view for this
        // dimension.
        if (idList.size() > 0) {
            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            String dimNum = tempConfig.selectColumnMapDimNum().get(key);
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(tempConfig.getDatasetId(), dimNum);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension != null) {
                List<Member> members = dimension.getMember(viewId, idList);
                Set<Long> detailMembIds = members.stream().filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
                idList.removeIf(id -> !detailMembIds.contains(id));
            }
        }

        return idList;
    }

    // 锁定单元格
    private void lockEntryCells() {

        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        for (Map.Entry<String, EntryTemplateConfig> entryConfigEntry : entryTemplateConfig.entrySet()) {

            int rowCount = this.getModel().getEntryRowCount(entryConfigEntry.getKey());
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }

            // 业务规划分录不锁维度，其余分录仅在非申报单时锁定维度
            boolean lockDim;
            // Business planning entries never lock dimensions. Other entries lock them unless the
            // bill is an apply bill.
            if (isBizEntry(entryConfigEntry.getKey())) {
                lockDim = false;
            } else {
                lockDim = !isApplyBill();
            }
            lockCellsByRows(entryConfigEntry.getKey(), rows, lockDim, true);
        }
    }

    protected void lockCellsByRows(String entryentity, int[] rows, boolean isLockDim, boolean isLockFixVal) {
        // 如果没行数据,不用锁
        if (!entryentity.contains("entryentity") || rows.length == 0) {
            return;
        }
        IFormView iFormView = this.getView();
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryentity);
        Set<String> lockCellsKey = getLockCellsKey(entryentity, templateConfig, isLockDim);
        for (int row : rows) {
            iFormView.setEnable(Boolean.FALSE, row, lockCellsKey.toArray(new String[0]));
        }
    }

    private Set<String> getLockCellsKey(String entryentity, EntryTemplateConfig templateConfig, boolean isLockDim) {
        Set<String> lockCellKeys = new HashSet<>(16);
        int count = this.getModel().getEntryRowCount(entryentity);
        // An entry with no rows gets no locked keys.
        if (count == 0) {
            return lockCellKeys;
        }

        // Dimension columns and their "_text" companion columns are locked together.
        if (isLockDim) {
            lockCellKeys.addAll(templateConfig.getDimKeysList());
            for (BaseColumn column : templateConfig.getEntryColumns()) {
                if (column.getKey().endsWith("_text")) {
                    lockCellKeys.add(column.getKey());
                }
            }
        }

        return lockCellKeys;
    }

    /**
     * Empty here; it is protected so a subclass can override it.
     */
    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {
        return;
    }



    private List<DynamicObject> queryFixedValue(long busModelid, Set<String> valueFields) {
        QFBuilder qfBuilder = new QFBuilder("bizmodel", "=", busModelid);
        qfBuilder.add("fixedtype", "in",valueFields);
        String selectFields = "id,fixedtype,accountjson,entryentity.dimension" +
                ",entryentity1.orgjson" +
                ",entryentity1.dimjson1" +
                ",entryentity1.dimjson2" +
                ",entryentity1.dimjson3" +
                ",entryentity1.dimjson4" +
                ",entryentity1.dimjson5" +
                ",entryentity1.dimjson6" +
                ",entryentity1.dimjson7" +
                ",,entryentity1.dimjson8" +
                ",entryentity1.dimjson9" +
                ",entryentity1.fixedvalue";

        // The result is keyed by record, and only the records themselves are returned.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_fixedvaluesetting",
                selectFields,qfBuilder.toArray());


        return new ArrayList<>(objectMap.values());
    }

    // 加载模板信息
    protected ApplyTemplateModel getTemplateInfo(String entryKey) {

        // A business entry shares the template of its main entry, so the "biz" prefix is removed
        // before the lookup.
        if (entryKey.startsWith("biz")) {
            entryKey = entryKey.substring(3);
        }
        String cache = this.getPageCache().get("templateInfos");
        Map<String, ApplyTemplateModel> infos = null;
        // Loaded templates are kept as a Base64-serialized map in the page cache. The map is
        // written back on every call, so a newly loaded template is reused on later calls.
        if (cache == null) {
            infos = new HashMap<>(16);
        } else {
            infos = (Map<String, ApplyTemplateModel>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<String, Long> templateIds = getTemplateIds();

        Long templateid = templateIds.get(entryKey);
        // Every entry key must have a template id; otherwise a business exception is thrown.
        if (templateid == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = infos.computeIfAbsent(entryKey, v -> applyTempInstance(templateid));
        this.getPageCache().put("templateInfos", SerializationUtils.serializeToBase64(infos));
        return applyTemplateModel;
    }

    private ApplyTemplateModel applyTempInstance(Long templateid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(templateid, "eb_applytemplate");
        // A template id that cannot be loaded raises the same exception as a missing id.
        if (object == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = new ApplyTemplateModel();
        applyTemplateModel.setId(templateid);
        applyTemplateModel.setNumber(object.getString("number"));
        applyTemplateModel.setBizModelid(object.getLong("dataset.id"));
        applyTemplateModel.setAmountunit(object.getString("amountunit"));
        applyTemplateModel.setColumnList(object.getString("entrycfgjson_tag"));
        applyTemplateModel.setModelid(object.getLong("model.id"));
        applyTemplateModel.setName(object.getString("name"));
        return applyTemplateModel;
    }

    //固定取值的情况
    //如果固定取值模板的维度和填列维度一致,则按照口径取值
    protected boolean fillFixedValue(String entryKey, int row) {
        boolean flag = false;
        if (!entryKey.contains("entryentity")) {
            return flag;
        }
        IDataModel iDataModel = this.getModel();
        ApplyTemplateModel info = this.getTemplateInfo(entryKey);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(info.getModelid());
        // Business entries ("biz" prefix) use "e" columns; other entries use "h" columns.
        String keyPrefix = entryKey.startsWith("biz") ? "e" : "h";
        Collection<BaseColumn> columns = info.getColumnList().getColumns();
        //查询当前模板下所有的固定值
        Map<String, FixedValueColumn> fixedValueColumnMap = new HashMap<>(16);
        //查询当前模板下所有的维度
        Map<String, BaseColumn> dimensinColumnMap = new HashMap<>(16);
        // For a business entry, header dimensions come from the row focused in the main grid.
        // Stripping the three-character "biz" prefix gives that grid's key.
        int mainSelectRow = row;
        if("e".equals(keyPrefix)){
            String mainKey = entryKey.substring(3);
            EntryGrid mainGrid = this.getControl(mainKey);
            mainSelectRow = mainGrid.getEntryState().getFocusRow();
        }
        for (BaseColumn column : columns) {
            // For business entries every column is scanned, including header "h" columns, because
            // their dimensions come from the focused main-entry row.
            if(column.getCategory().equals(keyPrefix) || "e".equals(keyPrefix)){
                if(column instanceof DimensionColumn){
                    DimensionColumn dim = (DimensionColumn)column;
                    dimensinColumnMap.put(dim.getDimNumber(),dim);
                    // A blank dimension means there is nothing to match on, so the fixed value is
                    // left unchanged.
                    if(iDataModel.getValue(dim.getKey() ,mainSelectRow) == null){
                        return flag;
                    }
                }else if(column instanceof FixedValueColumn){
                    FixedValueColumn fix = (FixedValueColumn) column;
                    fixedValueColumnMap.put(fix.getValueFields(),fix);
                }else if(column instanceof RelationDimensionColumn){
                    RelationDimensionColumn dim = (RelationDimensionColumn)column;
                    // In a business entry, relation columns with an "h" key belong to the main
                    // entry and are not checked here.
                    if("e".equals(keyPrefix) && dim.getKey().startsWith("h")) {
                        continue;
                    }
                    Dimension dimension = orCreate.getDimension(Long.valueOf(dim.getDimensionId()));
                    if(dimension != null) {
                        dimensinColumnMap.put(dimension.getNumber(), dim);
                        // The relation column is read at the edited row, not at mainSelectRow.
                        if (iDataModel.getValue(dim.getKey(), row) == null) {
                            //关联维度未填写时,清空同一分录的固定取值列,不做匹配
                            for (BaseColumn baseColumn : columns) {
                                if (baseColumn instanceof FixedValueColumn) {
                                    // The first character of a key ("e" or "h") identifies its
                                    // entry group, so only fixed-value columns in the relation
                                    // column's own group are cleared.
                                    if(dim.getKey().substring(0, 1).equals(baseColumn.getKey().substring(0, 1))){
                                        FixedValueColumn fix = (FixedValueColumn) baseColumn;
                                        fixedValueColumnMap.put(fix.getValueFields(), fix);
                                        iDataModel.setValue(baseColumn.getKey(),null, row);
                                    }
                                }
                            }
                            return flag;
                        }
                    }
                }
            }
        }

        // Matching needs at least one fixed-value column and at least one dimension column.
        if(fixedValueColumnMap.size() == 0 || dimensinColumnMap.size() == 0){
            return flag;
        }

        //查询固定取值模板
        List<DynamicObject> fixedValues = this.queryFixedValue(info.getBizModelid(),fixedValueColumnMap.keySet());

        //如果不存在固定取值模板,返回
        if (fixedValues.size() == 0) {
            return flag;
        }
        //将所有的固定取值模板遍历,如果主页面和模板分录都一一对应,那么覆盖
        l2: for (DynamicObject fixedValue : fixedValues) {
            JSONObject jsonObject = null;
            List<Member> member = null;
            Set<String> memberNumbers = new HashSet<>(16);
            FixedValueColumn fixedValueColumn = fixedValueColumnMap.get(fixedValue.getString("fixedtype"));
            if(fixedValueColumn == null){
                continue;
            }
            //对比科目维度
            jsonObject = JSONObject.parseObject(fixedValue.getString("accountjson")).getJSONObject("Account");
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // Each entry's key and integer value are passed to getMember, and the members it
                // returns are collected by number to form the set of accounts the setting covers.
                member = orCreate.getMember("Account", entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                memberNumbers.addAll(member.stream().map(m -> m.getNumber()).collect(Collectors.toSet()));
            }
            BaseColumn dimensionColumn = dimensinColumnMap.get("Account");
            if(dimensionColumn == null){
                continue ;
            }
            String memNumber = ((DynamicObject) iDataModel.getValue(dimensionColumn.getKey(), mainSelectRow)).getString("number");
            // Set.add returns true only when the current account number was not already among the
            // setting's accounts, so a true result means this setting does not cover the row and
            // is skipped.
            if (memberNumbers.add(memNumber)) {
                continue;
            }
            DynamicObjectCollection entryentity = fixedValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryentity1 = fixedValue.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dimJson : entryentity1) {
                // i counts the non-Entity dimensions and selects the matching dimjson column
                // (dimjson1, dimjson2, ...) in setting order. size is reduced once for Entity,
                // which reads orgjson. For example, Entity, Product and Project give size 3, then
                // 2; Product reads dimjson1 and Project reads dimjson2, so i ends at 2 and equals
                // size only when every dimension matched.
                int i = 0;
                int size = entryentity.size();
                for (DynamicObject object : entryentity) {
                    memberNumbers.clear();
                    String dimnum = object.getString("dimension.number");
                    if (dimensinColumnMap.get(dimnum) == null) {
                        // A dimension in the setting that has no column in this template rules out
                        // the whole setting, not just this detail row.
                        continue l2;
                    }
                    String keyName;
                    if ("Entity".equals(dimnum)) {
                        keyName = "orgjson";
                        size--;
                    } else {
                        i++;
                        keyName = "dimjson" + i;
                    }
                    jsonObject = JSONObject.parseObject(dimJson.getString(keyName)).getJSONObject(dimnum);
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        member = orCreate.getMember(dimnum, entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                        memberNumbers.addAll(member.stream().map(m -> m.getNumber()).collect(Collectors.toSet()));
                    }

                    String dimkey = dimensinColumnMap.get(dimnum).getKey();
                    // Columns keyed with "e" belong to the business entry and are read at the
                    // edited row; all other dimension columns are read at the focused row of the
                    // main entry.
                    if(dimkey.startsWith("e")){
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey, row)).getString("number");
                    }else{
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey, mainSelectRow)).getString("number");
                    }

                    // Same membership test as for the account: a true result means this
                    // dimension's value is outside the setting's scope, so i is set to -1 to make
                    // the i == size check below fail for this detail row.
                    if (memberNumbers.add(memNumber)) {
                        i = -1;
                        break;
                    }
                }
                // Only the first detail row whose dimensions all match writes its fixed value; the
                // method returns immediately, so later settings and rows are not considered.
                if(i == size){
                    flag = true;
                    iDataModel.setValue(fixedValueColumn.getKey(), dimJson.get("fixedvalue"), row);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * 校验各分录的必录项。采集单和拆分单不校验维度列，其它列仍然要判断必录。
     */
    protected void validateMustInput(BillVerifyResult verifyResult) {
        // Skips all checks if an earlier check already failed.
        if (!verifyResult.isSuccess()){
            return;
        }
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            // 实体行校验
            entryEntityDataValidate(entityKey, templateConfig, verifyResult);
            // Validation stops at the first entry that fails, so at most one message is added.
            if (!verifyResult.isSuccess()){
                return;
            }
        }
    }

    private void entryEntityDataValidate(String entryKey, EntryTemplateConfig templateConfig, BillVerifyResult verifyResult) {
        // 分录列读取
        List<BaseColumn> collect = templateConfig.getEntryColumns();
        // 是否采集单
        boolean isCollectBill = isCollectBill() || isSplitBill();

        IDataModel iDataModel = this.getModel();
        int rowCount = iDataModel.getEntryRowCount(entryKey);
        String templateName = templateConfig.getName();
        for (int i = 0; i < rowCount; i++) {
            for (BaseColumn baseColumn : collect) {
                // 必录、可见、可用
                if (!baseColumn.getIsmustinput() || !baseColumn.isEnable() || !baseColumn.isBaseVisible()){
                    continue;
                }
                // 如果是采集单则非维度列都判断必填
                if (isCollectBill && (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn)){
                    continue;
                }
                // 判断是否录入
                Object value = iDataModel.getValue(baseColumn.getKey(), i);
                // A value counts as missing when it is null or its string form is empty.
                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    continue;
                }
                // Row numbers in the message are 1-based.
                verifyResult.addResutInfo(ResManager.loadResFormat("%1:第%2行存在必填项未填写数据:%3", "BgApplyBillPlugin_26", "epm-eb-formplugin", templateName, i + 1, baseColumn.getTitle()));
                verifyResult.setSuccess(false);
                // Only the first missing cell is reported.
                return;
            }
        }

    }

    //审核数据查询Tab
    private void openAppBillCollectForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        // Nothing is shown when no collect organisation is chosen.
        if (null != org) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // Passes the bills already selected, taken from the page cache, to the review page.
            formShowParameter.setCustomParam("selappbills", this.getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillStatusShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, this.getSchemeId());
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 选择底稿弹出页面展示
     */
    private void openAppSelBillForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (null != org) {
            // The close callback id "btn_selappbill" lets this plugin identify the returning
            // selection.
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_selappbill");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("selappbills", this.getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillSelShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, this.getSchemeId());
            getView().showForm(formShowParameter);
        }
    }

    private void bizEntryEntityImport() {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The tab key minus its three-character prefix gives the main entry key; adding "biz"
        // gives the paired business entry key.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        if (entryInfoFromFormParam == null){
            return;
        }
        Map<String, EntryTemplateConfig> templateConfig = entryInfoFromFormParam.getEntryTemplateConfig();

        EntryTemplateConfig entryConfig = templateConfig.get(entryEntityKey);
        EntryTemplateConfig bizEntryConfig = templateConfig.get(bizEntryEntityKey);

        // Import needs both the main entry and its business entry to be configured.
        if (entryConfig == null || bizEntryConfig == null) {
            return;
        }

        EntryGrid control = this.getControl(entryEntityKey);
        int focusRow = control.getEntryState().getFocusRow();
        // -1 means no row is focused in the main entry grid.
        if (focusRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中 [预算申报信息] 分录的模板行。", "BgApplyBillBasePlugin_17", "epm-eb-formplugin"));
            return;
        }
        String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
        // The business plan detail checkbox must be ticked on the focused row before importing.
        if (!(Boolean) this.getModel().getValue(busPlanDetailKey, focusRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin"));
            return;
        }
        openImportPage(bizEntryConfig);
    }

}
