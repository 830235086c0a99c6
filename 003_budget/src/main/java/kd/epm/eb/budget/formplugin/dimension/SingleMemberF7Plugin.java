/*
 * Runs a member picker dialog that loads one dimension's members of a model into a tree grid and
 * returns the chosen row or rows to the calling form. On first data creation it reads the caller's
 * custom parameters, builds a filter and field list, queries the members, trims them by period
 * scheme, version or read permission, and fills the tree; a change of the cslscheme field repeats
 * the query and fill. The page cache carries state between requests: whether the user manages the
 * model, a serialized permission map, search hits with the focused row, and an Excel flag.
 * Confirming with the OK button or a row double-click returns one row or a map of several rows
 * depending on the isMul parameter, after a permission check.
 */
package kd.epm.eb.budget.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.util.FormUtils;
import kd.epm.eb.budget.formplugin.util.TreeEntryEntityUtil;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.ebMembPerm.IgnorePermPageUtil;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.model.UserSelectModel;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.util.AccountVersioningUtil;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;

public class SingleMemberF7Plugin extends AbstractBaseFormPlugin implements RowClickEventListener {
    //维度下拉框
    private static final String dimension = "dimensioncombo";
    /**
     * Key of the field whose value is returned under "isalls" in a multi-select result; it is
     * hidden unless the caller passes addNewShare.
     */
    private static final String isalls = "isalls";
    protected static final String treeentryentity = "treeentryentity";

    /**
     * Page cache key for the serialized search hit list: row indexes framed by a -1 at each end.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page cache key for the serialized index of the search hit now selected; the up and down
     * buttons step from it.
     */
    private static final String FOCUS = "focus";

    @Override
    public void initialize() {
        // Listens to the OK button and the two buttons that step through search hits; each is
        // handled in click.
        addClickListeners("btnok", "imageup", "imagedown");
        TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl(treeentryentity);
        treeentry.addRowClickListener(this);
        String addNewShare = (String) this.getView().getFormShowParameter().getCustomParam("addNewShare");
        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(isalls);
        // Only the presence of addNewShare matters, not its value.
        if (addNewShare == null) {
            fieldEdit.setVisible("", false);
        }
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                //搜索
                if (event.getText() == null || "".equals(event.getText())) {
                    // Clearing the hit list makes a later up or down click show the "search first"
                    // tip instead of stepping through stale hits.
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                // The text is trimmed and lower-cased here; searchMember lower-cases it again
                // before matching.
                searchMember(event.getText().toLowerCase().trim());
            }
        });
    }

    /**
     * Field list and filter for the member query, built by prepareBuildTree, extended by
     * setCustomerFilter and consumed by queryDimDoc.
     */
    private static class QueryParam {
        private String selectFields;
        private QFilter filters;
    }//QueryParam

    /**
     * Values read from the form's custom parameters for one tree build; ready is cleared when no
     * entity was given, and init is true only for the first build, which also sets up the
     * dimension combo and the Excel flag.
     */
    private static class BaseDataProperties {
        private String modelId;
        private Long dimId;
        private String entity;
        private boolean ready = true;
        private boolean init = false;

        public BaseDataProperties(boolean init) {
            this.init = init;
        }
    }//BaseDataProperties

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The steps run in this order: properties, control state, query parameters, caller filter,
        // query and fill, then finish; a missing entity stops everything after the tip shown in
        // prepareProperties.
        BaseDataProperties properties = prepareProperties(true);
        if (!properties.ready) return;//no data
        handleControlState(properties);//控制处理
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        buildDimEntryTree(queryParam, properties);
        finish(properties);
    }


    private void setCustomerFilter(QueryParam queryParam) {
        String customFilter = (String) getView().getFormShowParameter().getCustomParam("customFilter");
        if (customFilter == null) return;
        QFilter qFilter = QFilter.fromSerializedString(customFilter);
        // The caller's serialized filter is ANDed onto the tree filter. It applies on the initial
        // build and on the scheme-change rebuild.
        queryParam.filters = queryParam.filters.and(qFilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String isShowCslScheme = (String) this.getFormCustomParam("isShowCslScheme");
        // Boolean.valueOf shows the scheme field only for "true" in any letter case; any other
        // non-empty text hides it, and an empty or missing parameter leaves it as it is.
        if(StringUtils.isNotEmpty(isShowCslScheme)){
            this.getView().setVisible(Boolean.valueOf(isShowCslScheme),"cslscheme");
        }
    }

    /**
     * 控制处理 - 界面相关
     *
     * @param properties
     */
    private void handleControlState(BaseDataProperties properties) {
        // A rebuild after a scheme change passes init false, so the combo is filled and its value
        // set only once.
        if (!properties.init) return;//非初始化不用处理
        String modelId = properties.modelId;
        setDimensionCombo(Long.valueOf(modelId));
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String showDimCombo = (String) showParameter.getCustomParam("showDimCombo");
        // Any value of showDimCombo, including "false", hides the dimension combo.
        if (showDimCombo != null) {
            this.getView().setVisible(false, dimension);
        }

    }

    /**
     * 准备其他参数 - 一些面板相关参数或者变量
     *
     * @return
     */
    private BaseDataProperties prepareProperties(boolean init) {
        // ready starts true and is only set false here, when the entity parameter is missing; the
        // caller must test it before using the other properties.
        BaseDataProperties properties = new BaseDataProperties(init);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entity = (String) showParameter.getCustomParam("entity");
        if (entity == null) {
            properties.ready = false;
            this.getView().showTipNotification(ResManager.loadKDString("未指定维度实体",
                    "SingleMemberF7Plugin_0", "epm-eb-budget"));
            return properties;
        }
        properties.entity = entity;
        // 模型ID；
        String modelId = showParameter.getCustomParam("modelId").toString();
        properties.modelId = modelId;

        // The cast needs the dimId parameter to be a Long; null leaves the query unrestricted by
        // dimension.
        properties.dimId = (Long) showParameter.getCustomParam("dimId");
        return properties;
    }

    /**
     * 构造查询基础数据的参数
     *
     * @return
     */
    private QueryParam prepareBuildTree(BaseDataProperties properties) {
        QueryParam queryParam = new QueryParam();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long dimId = properties.dimId;
        // The model condition comes from getModelId, while properties.modelId is used for the
        // combo, permission and versioning steps.
        QFilter dimFilter = new QFilter("model", "=", this.getModelId());// 隔离模型id

        if (dimId != null) {
            dimFilter.and("dimension", "=", dimId);// 指定维度id
        }

        // 是否包含共享集合，默认是包含的
        boolean isContainShare = this.getFormCustomParam("isContainShare", true);
        if (!isContainShare) {
            dimFilter.and(QFilter.of("storagetype != ?", "3"));
        }

        String entity = properties.entity;


        if ("epm_accountmembertree".equals(entity)) {
            // 控制是否显示汇率表
            String isShowExchangeRate = (String) showParameter.getCustomParam("isShowExchangeRate");
            // Presence alone matters: any value of isShowExchangeRate removes accounts whose
            // accounttype is 8.
            if (isShowExchangeRate != null) {
                dimFilter.and(new QFilter("accounttype", "!=", "8"));
            }
        }

        // The exchange-rate plan filter is skipped only when the entity is the entity member tree
        // and customData holds a queryExchangeRate key; every other entity, and the entity tree
        // without that key, gets it.
        boolean isShowExchangeRate = ifShowExchangeRate();
        if (!isShowExchangeRate || !"epm_entitymembertree".equals(entity)) {
            // 过滤汇率表
            ExchageRateServiceHelper.delExchangeRatePlanFilter(dimFilter, entity);
        }

        if ("epm_audittrialmembertree".equals(entity)) {//科目审计
            dimFilter.and(new QFilter("number", "not in", Arrays.asList(new String[]{"ADJE", "CWP", "ManualJournal", "AutoJournal"})));//去掉：调整，自动调整,手工日志，自动日志
        }

        // 客户自定义过滤
        dimFilter = customerFilter(dimFilter);


        // Defaults to false, so the relative LastYear/CurrentYear and LastPeriod/CurrentPeriod
        // members are hidden unless the caller asks for them.
        boolean isDisplayAllFyOrPeriodMemb = this.getFormCustomParam("isDisplayAllFyOrPeriodMemb", false);
        if (!isDisplayAllFyOrPeriodMemb) {
            if ("epm_yearmembertree".equals(entity)) {
                dimFilter.and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
            } else if ("epm_periodmembertree".equals(entity)) {
                dimFilter.and("number", "!=", "LastPeriod").and("number", "!=", "CurrentPeriod");
            }
        }
        // 币种维度特殊处理 -根据customData 去掉 PC币种
        boolean isShowCurrencyPC = ifShowCurrencyPC();
        if ("epm_currencymembertree".equals(entity) && !isShowCurrencyPC) {
            dimFilter.and("number", "!=", "PC");
        }


        // parent, level, isleaf and longnumber are needed to build the tree; longnumber is also
        // compared in checkSPConfig.
        String selectFields = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber";

        // 自定义成员选择界面，查询存储类型
        if ("eb_singlemember_custom".equals(this.getView().getFormShowParameter().getFormId())) {
            selectFields += ",storagetype";
        }

        if ("epm_entitymembertree".equals(entity)) {
            selectFields += ",isoffsetentry";
        }
        queryParam.selectFields = selectFields;
        queryParam.filters = dimFilter;
        return queryParam;
    }

    /**
     * 是否显示汇率
     *
     * @return
     */
    private boolean ifShowExchangeRate() {
        boolean isShowExchangeRate = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
        if (customParamJson != null) {
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object queryExchangeRate = customParamMap.get("queryExchangeRate");
            if (queryExchangeRate != null) {
                isShowExchangeRate = true;
            }
        }
        return isShowExchangeRate;
    }

    /**
     * 是否显示币种 - PC
     *
     * @return
     */
    private boolean ifShowCurrencyPC() {
        boolean isShowCurrencyPC = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
        if (customParamJson != null) {
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object showCurrencyPC = customParamMap.get("showCurrencyPC");
            if (showCurrencyPC != null) {
                isShowCurrencyPC = true;
            }
        }
        return isShowCurrencyPC;
    }

    /**
     * 构造查询基础数据
     *
     * @param queryParam
     */
    private void buildDimEntryTree(QueryParam queryParam, BaseDataProperties properties) {
        DynamicObjectCollection memberColls = queryDimDoc(queryParam, properties);
        fillEntryData(memberColls, properties);
    }


    /**
     * 查询基础数据
     *
     * @param queryParam
     * @return
     */
    private DynamicObjectCollection queryDimDoc(QueryParam queryParam, BaseDataProperties properties) {
        String entity = properties.entity;
        DynamicObjectCollection memberColls = QueryServiceHelper.query(this.getClass().getName(),
                entity, queryParam.selectFields, queryParam.filters.toArray(), "level desc");


        if ("epm_periodmembertree".equals(entity)) {// 会计期间
            checkSPConfig(memberColls);//按照保存方案重新导过滤器，再filter
        } else if (entity.equals("epm_entitymembertree")) {// 实体
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // Version filtering needs yearNum and periodId in customData; if either is missing,
            // all queried entity members are kept.
            if (customData == null || customData.get("yearNum") == null || customData.get("periodId") == null) {
                //不过滤
            } else {
                EntityVersioningUtil.filterVersionOrgTree(memberColls, properties.modelId, customData.get("yearNum").toString(), customData.get("periodId"));//实体管理：实时版本处理
            }
        } else if (entity.equals("epm_accountmembertree")) {// 账户
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            if (customData == null || customData.get("yearId") == null || customData.get("periodId") == null) {
                //不过滤
            } else {
                // The casts to long need yearId and periodId to be stored as Long objects in
                // customData.
                AccountVersioningUtil.filterVersionAccountTree(memberColls, Long.parseLong(properties.modelId), (long) customData.get("yearId"), (long) customData.get("periodId"));//科目管理：实时版本处理
            }
        }
        return memberColls;
    }

    /**
     * 数据赋值给分录实体
     *
     * @param memberColls
     */
    private void fillEntryData(DynamicObjectCollection memberColls, BaseDataProperties properties) {
        addEntryData(memberColls, properties);//赋值分录
        handleEntryState(properties);//分录状态
    }


    /**
     * 分录赋值
     *
     * @param memberColls
     */
    private void addEntryData(DynamicObjectCollection memberColls, BaseDataProperties properties) {
        // An empty or null result leaves the existing rows, the isroot flag and the permission map
        // as they were.
        if (memberColls != null && memberColls.size() > 0) {
            // Old rows are removed first so that a rebuild after a scheme change replaces the tree
            // instead of appending to it.
            this.getModel().deleteEntryData(treeentryentity);
            String entity = properties.entity;
            String modelId = properties.modelId;
            Long dimId = properties.dimId;
            //获取需要填充分录的属性
            boolean noRoot = false;
            // The two lists are paired by position: entry field memberid is filled from the query
            // field id, the other names match.
            List<String> propertyList = Lists.newArrayList("number", "name", "memberid", "isleaf", "dimension");
            List<String> dynamicObjecPpropertyList = Lists.newArrayList("number", "name", "id", "isleaf", "dimension");
            // 自定义成员选择界面，显示存储信息
            if ("eb_singlemember_custom".equals(this.getView().getFormShowParameter().getFormId())) {
                propertyList.add("storagetype");
                dynamicObjecPpropertyList.add("storagetype");
            }
            //有模型管理权限的用户可以查看所有成员包括ROOT
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.valueOf(modelId));
            // exitAndReturn and exitAndReturnMul read this flag; when it is false they also read
            // the permission map that only dealEbEntity writes.
            this.getPageCache().put("isroot", String.valueOf(modelManage));
            if (modelManage) {
                // Users whose model list contains this model get every queried member, with no
                // permission trimming and no permission map.
                TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), memberColls, propertyList, dynamicObjecPpropertyList, noRoot);
            } else {
                dealEbEntity(memberColls, dimId, entity, propertyList);
            }
            this.getView().updateView("treeentryentity");
        }
    }

    /**
     * 根据维度区分分录处理
     *
     * @param properties
     */
    private void handleEntryState(BaseDataProperties properties) {
        String entity = properties.entity;
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        if (entity.equals("epm_entitymembertree") || entity.equals("epm_accountmembertree")
                || entity.equals("epm_changetypemembertree")) {// 实体、账户和变动类型 展开二级
            int count = this.getModel().getEntryRowCount("treeentryentity");
            // With more than one row, the rows that getEntryNextRows returns from row 1 are passed
            // to the client collapseAllNode method; a lone row is left as is.
            if (count > 1) {// 非ROOT
                int[] col = this.getModel().getEntryNextRows("treeentryentity", 1, true);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);//调用下层方法
                clientViewProxy.invokeControlMethod("treeentryentity", "collapseAllNode", new Object[]{col});//实体节点展开二级
            }
        }
    }

    private void finish(BaseDataProperties properties) {
        if (!properties.init) return;//非初始化不用处理
        // Only the presence of isFromExcel matters later: isFromExcel() tests whether this cache
        // entry exists.
        Object obj = getFormCustomParam("isFromExcel");
        if (obj != null) {
            getPageCache().put("isFromExcel", obj.toString());
        }
    }

    /**
     * 客户自定义filter
     *
     * @param dimFilter
     * @return
     */
    protected QFilter customerFilter(QFilter dimFilter) {
        // The base version returns the filter unchanged; overriding classes may add conditions or
        // return a different filter.
        return dimFilter;
    }

    private void dealEbEntity(DynamicObjectCollection objs, Long dimId, String entityKey, List<String> propertyList) {
        Long modelId = getModelId();
        // With a dimId the dimension is found by id; otherwise by the model and the membermodel
        // equal to the entity key. Its number is used both for the permission lookup and to
        // recognise the root member.
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[]{dimId != null ? new QFilter("id", "=", dimId)
                : new QFilter("model", "=", modelId).and("membermodel", "=", entityKey)});
        String dimNum = dim.getString("number");
        Set<Long> noPermMembIds = null;
        // When checkIgnore returns true for the parent form, no member is removed and an empty
        // permission map is cached.
        if (!IgnorePermPageUtil.checkIgnore(this.getView().getFormShowParameter().getParentFormId())) {
            noPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNum, modelId, 0L, false);
        }

        Long rootId = null;
        if (noPermMembIds != null) {
            Iterator<DynamicObject> iterator = objs.iterator();
            while (iterator.hasNext()) {
                DynamicObject memb = iterator.next();
                // A member whose id is in the returned set is removed, unless its number equals
                // the dimension number; that member stays in the tree and its id is kept as
                // rootId.
                if (noPermMembIds.contains(memb.getLong("id"))) {
                    if (!memb.getString("number").equals(dimNum)) {
                        iterator.remove();
                        continue;
                    }
                    rootId = memb.getLong("id");
                }
            }
        }
        Map<Long, Integer> permMap = new HashMap<Long, Integer>();
        if (rootId != null) {
            // Example: if the returned set holds ids 10 and 20 and member 10 has the dimension
            // number, member 20 is dropped, member 10 stays and the map becomes {10: NOPERM}, so
            // choosing it later shows the permission tip.
            permMap.put(rootId, PermEnum.NOPERM.getValue());//ROOT单独记录 - 无权限
        }
        // Written even when empty, so the return methods can look up any member id in it.
        this.getPageCache().put("permission", ObjectSerialUtil.toByteSerialized(permMap));
        //赋值
        TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), objs, propertyList, false);
    }

    //期间可按照保存的方案，打开后重新过滤
    private void checkSPConfig(DynamicObjectCollection memberColls) {
        Object periodFilterObj = this.getView().getFormShowParameter().getCustomParam("periodFilter");
        // Without a periodFilter parameter the collection is left untouched.
        if (periodFilterObj != null) {
            QFilter periodFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(periodFilterObj.toString());//保存方案的使用期间条件
            DynamicObjectCollection realcol = QueryServiceHelper.query("epm_periodmembertree", "id, longnumber", new QFilter[]{periodFilter});
            // A member stays when some member matched by the saved filter has the same id, or has
            // a longnumber that contains the member's longnumber as text; for example a match with
            // longnumber A!B!C keeps members A!B!C, A!B and A. Everything else is removed from the
            // collection in place.
            memberColls.removeIf(meb -> {//只保留方案使用的期间及其上级
                for (DynamicObject real : realcol) {
                    if (real.getLong("id") == meb.getLong("id") || real.getString("longnumber").contains(meb.getString("longnumber")))
                        return false;
                }
                return true;
            });
        }
    }

    //设置维度列表
    private void setDimensionCombo(Long modelId) {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(dimension);
        // Each entry is {name, dseq, membermodel, membertable}, ordered by dseq.
        List<String[]> dimensionlist = getDimensionComData(modelId);
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        //设置选中

        int f7Value = (Integer) this.getView().getFormShowParameter().getCustomParam("f7Value");
        this.getModel().setValue(dimension, Integer.valueOf(f7Value));
    }

    private List<String[]> getDimensionComData(Long modelId) {
        // The class name is passed as the query's algorithm key, as in queryDimDoc.
        String algoKey = this.getClass().getName();
        String selectFields = "name,dseq,membermodel,membertable";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[]{fmodelid};
        DynamicObjectCollection colls = QueryServiceHelper.query(algoKey, "epm_dimension", selectFields, filters, "dseq");
        List<String[]> listDimension = new ArrayList<String[]>();
        if (colls != null && colls.size() > 0) {
            for (DynamicObject task : colls) {
                String[] dimensionMap = new String[4];
                dimensionMap[0] = task.getString("name");
                dimensionMap[1] = task.getString("dseq");
                dimensionMap[2] = task.getString("membermodel");
                dimensionMap[3] = task.getString("membertable");
                listDimension.add(dimensionMap);
            }
        }
        return listDimension;
    }

    /**
     * 单条返回成员树
     *
     * @param iDataModel
     */
    protected void exitAndReturn(IDataModel iDataModel) {
        // Uses the grid's current row, not the selected rows, so only one member can be returned
        // here.
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");// 分录行号
        // 结果从分录实体中取得
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        // With no current row the dialog closes without returning anything.
        if (selectedRow == null) {
            this.getView().close();
            return;
        }
        // 带回范围值
        if (this.getControl("scope") != null) {
            selectedRow.set("scopeval", this.getModel().getValue("scope"));
        }
        // Users without model management are checked against the cached permission map; a member
        // marked NOPERM stops the return and keeps the dialog open.
        if (!Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
            Map<Long, Integer> permission = (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("permission"));
            Integer perm = permission.get(selectedRow.getLong("id"));
            if (perm != null && PermEnum.NOPERM.getValue() == perm) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                        "SingleMemberF7Plugin_4", "epm-eb-budget"));
                return;
            }
        }

        // This is the return data for every caller; the Excel branch below only adds a client-side
        // map.
        this.getView().setReturnData(selectedRow);

        // For Excel callers a map of the row is also sent as client return data, in addition to
        // the back-end return below.
        if (isFromExcel()) {
            this.getView().setReturnData(selectedRow);
            // 客户端返回值为map格式
            if (isFromExcel()) {
                HashMap<String, String> map = new HashMap<String, String>();
                // String.valueOf turns a missing field into the text "null" rather than leaving
                // the key out.
                map.put("id", String.valueOf(selectedRow.get("id")));
                map.put("memberid", String.valueOf(selectedRow.get("memberid")));
                map.put("pid", String.valueOf(selectedRow.get("pid")));
                map.put("name", String.valueOf(selectedRow.get("name")));
                map.put("number", String.valueOf(selectedRow.get("number")));
                this.getView().setClientReturnData(map);
            }
        }

        // 后端返回
        this.getView().returnDataToParent(selectedRow);
        this.getView().close();
    }

    private boolean isFromExcel() {
        Object isFromExcel = this.getPageCache().get("isFromExcel");
        // Only the presence of the cache entry is tested; finish writes it from the isFromExcel
        // parameter on first build.
        if (isFromExcel == null) {
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
            // Multi-select only when isMul is present and parses as true; any other value returns
            // a single row.
            if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
                // 多选返回
                exitAndReturnMul(this.getModel());
            } else {
                // 单条返回成员树
                exitAndReturn(this.getModel());
            }
        }

        // Steps through the search hits saved by searchMember; a search is needed first.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String serial = this.getPageCache().get(ROWLIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。",
                        "SingleMemberF7Plugin_1", "epm-eb-budget"));
                return;
            }
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            // 无数据情况
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。",
                        "SingleMemberF7Plugin_1", "epm-eb-budget"));
                return;
            }
            serial = this.getPageCache().get(FOCUS);
            int focusrow = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
            if ("imageup".equals(key)) {
                // 上一条
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "SingleMemberF7Plugin_2", "epm-eb-budget"));
                    return;
                }
            } else if ("imagedown".equals(key)) {
                // 下一条
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "SingleMemberF7Plugin_3", "epm-eb-budget"));
                    return;
                }
            }

            // The new focus is saved before the grid moves so that the next click steps from it.
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            // The row's ancestors are expanded so that the selected row is visible in the tree.
            int[] eids = TreeEntryEntityUtil.focus(this.getModel(), focusrow);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }
    }

    /**
     * 一次完成多选
     *
     * @param model
     */
    protected void exitAndReturnMul(IDataModel model) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("treeentryentity");

        // The rows selected in the grid are returned, in the order the grid gives them.
        int[] rows = treeEntryGrid.getSelectRows();
        DynamicObjectCollection c = new DynamicObjectCollection();
        DynamicObject[] selectRows = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selectRows[i] = model.getEntryRowEntity("treeentryentity", rows[i]);
            c.add(model.getEntryRowEntity("treeentryentity", i));
        }
        // 有一个含有非有权限的成员，要求整个操作终止
        for (int i = 0; i < rows.length; i++) {
            DynamicObject selectedRow = selectRows[i];
            // A null row closes the dialog with no return data, even if other rows were valid.
            if (selectedRow == null) {
                this.getView().close();
                return;
            }
            // 带回范围值
            if (this.getControl("scope") != null) {
                selectedRow.set("scopeval", this.getModel().getValue("scope"));
            }
            if (!Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
                Map<Long, Integer> permission = (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("permission"));
                Integer perm = permission.get(selectedRow.getLong("id"));
                if (perm != null && PermEnum.NOPERM.getValue() == perm) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                            "SingleMemberF7Plugin_4", "epm-eb-budget"));
                    return;
                }
            }
        }
        // The result map holds the isalls value and the selected rows as an array; the caller
        // reads both keys.
        Object isalls = this.getModel().getValue("isalls");//下级明细成员标识
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("isalls", isalls);
        resultMap.put("selectRows", selectRows);

        // 后端返回
        this.getView().setReturnData(resultMap);
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
        // Same isMul rule as the OK button, so a double-click confirms the current choice.
        if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
            // 多选返回
            exitAndReturnMul(this.getModel());
        } else {
            // 单条返回成员树
            exitAndReturn(this.getModel());
        }
    }

    /**
     * 模糊搜索(不区分大小写)
     *
     * @param text
     */
    private void searchMember(String text) {
        // The matching row indexes are framed by -1 at both ends so that the up and down buttons
        // can find the ends without a range check.
        List<Integer> list = new ArrayList<Integer>();
        list.add(-1);// 非数据行，前后均增加
        DynamicObjectCollection obj = this.getModel().getEntryEntity("treeentryentity");
        int i = 0;
        for (DynamicObject o : obj) {
            // The test is on name followed by number in one string, so a search text can also
            // match across the end of the name and the start of the number.
            if ((o.getString("name") + o.getString("number")).toLowerCase().contains(text.toLowerCase())) {
                list.add(i);
            }
            i++;
        }
        list.add(-1);// 非数据行，前后均增加
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        // More than two elements means at least one hit beside the two -1 frames; the first hit
        // gets the focus.
        if (list.size() > 2) {
            this.getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
            int focusrow = list.get(1);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtil.focus(this.getModel(), focusrow);
            // The tree is collapsed first so that only the path to the focused row is open.
            treeEntry.collapse(0);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "SingleMemberF7Plugin_5", "epm-eb-budget"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "cslscheme": {
                // A new consolidation scheme re-queries and refills the tree with the same caller
                // parameters.
                buildDimEntryTree();
                break;
            }
            default: {

            }
        }
    }

    private void buildDimEntryTree(){
        // init is false, so the dimension combo and the Excel flag set on first build are left
        // unchanged.
        BaseDataProperties properties = prepareProperties(false);
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        buildDimEntryTree(queryParam, properties);
        DynamicObject schemeDyn = (DynamicObject) getModel().getValue("cslscheme");
        // The user's choice is saved only when a scheme is selected; clearing the field rebuilds
        // the tree but saves nothing.
        if(schemeDyn != null){
            //保存用户选择
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModel(properties.modelId);
            // The saved choice is stored for this model and the current user under the CM
            // application type, with onlyModel false.
            userSelectModel.setApplication(ApplicationTypeEnum.CM);
            userSelectModel.setOnlyModel(false);
            userSelectModel.setModifier(UserUtils.getUserId());
            UserSelectUtil.savetUserSelect(userSelectModel);
        }
    }
}
