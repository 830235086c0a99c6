/*
 * Lets the user assign dimension member values to the variables of a Qing analysis dataset. On
 * creation it reads the model and dataset id from the show parameters and keeps the model id in
 * the page cache, where getModelId reads it back. It then fills the entry grid from the saved
 * variable configurations. The variable button opens a member F7 for the current row's dimension,
 * and the close callback writes the chosen members into that row. The OK button checks that every
 * row has a value, passes the entries to the model service, notifies the parent view and closes
 * the form.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarModelService;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVarModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *    轻分析数据集配置变量值
 *
 */
public class QingAnalysisDSVarConfigPlugin extends AbstractBasePlugin implements ClickListener {

    /**
     * Key of the button that opens member selection for the focused row; click matches on it.
     */
    private static final String BTN_VAR_CONF = "variable";
    /**
     * Action id tying the F7 close callback back to setSelectVariable.
     */
    private static final String SELECT_VARIABLE_CLOSE_CALLBACK = "selectVariableCloseCallBack";


    /**
     * Key of the entry grid that holds one variable per row.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {

        // The "model" custom parameter must be present, since toString is called on it directly;
        // all later model lookups depend on this cached value.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().put("model", params.get("model").toString());

        // The dataset id may be absent; initEntry looks up already configured variables only when
        // IDUtils.isNotEmptyLong accepts it.
        Long id = IDUtils.toLong(params.get("id"));

        this.initEntry(id);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_VAR_CONF, "btn_ok");
    }

    @Override
    public Long getModelId() {
        // Reads the value stored by afterCreateNewData, so it must not be called before that
        // method has run.
        String  modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }


    /**
     * 初始化变量值配置
     * @param qingDsId 数据集ID
     */
    private void initEntry(Long qingDsId) {
        // 清空已存在的数据
        getModel().deleteEntryData(ENTRY_ENTITY);
        // 已配置的变量ID
        List<Long> varIdList = null;
        // 如果是已存在的数据集，优先取已配置的变量值
        if(IDUtils.isNotEmptyLong(qingDsId)) {
            // 获取已定义的变量
            List<QingAnalysisDSVar> dsVarList = QingAnalysisDSVarService.getInstance().query(qingDsId);
            // 获取已配置的变量ID列表
            if(CollectionUtils.isNotEmpty(dsVarList)) {
                // varIdList stays null when there is no dataset id or the dataset has no
                // variables, which makes the code below fall back to the model-wide query.
                varIdList = dsVarList.stream().map(QingAnalysisDSVar::getVariableId).collect(Collectors.toList());
            }
        }

        long modelId = this.getModelId();

        // 如果有已配置的数据集，加载已配置的数据集和变量
        List<QingAnalysisDSVarModel> varConfList;

        if(CollectionUtils.isNotEmpty(varIdList)) {
            varConfList =  QingAnalysisDSVarModelService.getInstance().queryByVariable(modelId, varIdList);
        }
        // 否则，加载参数配置表中最新的变量值
        else {
            varConfList = QingAnalysisDSVarModelService.getInstance().queryByModel(modelId);
        }

        if(CollectionUtils.isEmpty(varConfList)) {
            return;
        }

        QFilter qFilter = null;

        // Builds one OR filter with a clause per configuration, each matching model, variable
        // number and dimension; for configs (V1, dim 10) and (V2, dim 20) it becomes (model=m and
        // number=V1 and dimension=10) or (model=m and number=V2 and dimension=20).
        for(QingAnalysisDSVarModel var: varConfList) {
            if(qFilter == null) {
                qFilter = new QFilter("model", "=", modelId)
                    .and("number", "=", var.getVarNumber())
                    .and("dimension", "=", var.getDimensionId());
            }
            else {
                qFilter.or(new QFilter("model", "=", modelId)
                    .and("number", "=", var.getVarNumber())
                    .and("dimension", "=", var.getDimensionId())
                );
            }

        }

        if(qFilter == null) {
            return;
        }

        // 获取所有的维度变量值
        DynamicObjectCollection varInfoList = QueryServiceHelper.query("eb_periodvariable",
            "id, name, number, grouptype, dimension", new QFilter[]{ qFilter });

        if(varInfoList.isEmpty()) {
            return;
        }
        // Configurations are keyed by variable id so each queried variable record can find its
        // own; when two share an id, the later one in the list wins.
        Map<Long, QingAnalysisDSVarModel> varConfMap = varConfList
            .stream()
            .collect(Collectors.toMap(QingAnalysisDSVarModel::getVariableId, v -> v,  (o1, o2) -> o2));

        // The model cache supplies the dimension name and number shown in each row.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 新增分录
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, varInfoList.size());

        for(int i=0; i<varInfoList.size(); i++) {
            DynamicObject dyObj = varInfoList.get(i);
            long dimensionId = dyObj.getLong("dimension");
            Dimension dimension = modelCache.getDimension(dimensionId);

            long varId = dyObj.getLong("id");
            QingAnalysisDSVarModel varConf = varConfMap.get(varId);
            if(varConf != null) {
                // 变量值配置ID
                getModel().setValue("dataid", varConf.getId(), i);
                // 维度名称
                getModel().setValue("dimname", dimension.getName(), i);
                // 维度编码
                getModel().setValue("dimnumber", dimension.getNumber(), i);
                // 变量名称
                getModel().setValue("varname", dyObj.getString("name"), i);
                // 变量编码
                getModel().setValue("varnumber", dyObj.getString("number"), i);
                // 变量类型
                getModel().setValue("vartype", dyObj.getString("grouptype"), i);

                // variablejson is a JSON array of maps with id, name and number, as written by
                // setSelectVariable; the names are joined for display, so
                // [{"name":"A"},{"name":"B"}] shows as "A,B".
                String varJson = varConf.getVariableJson();
                if(StringUtils.isNotBlank(varJson)) {
                    getModel().setValue("variablejson", varJson, i);
                    // 变量值名称
                    List<Map<String, Object>> memberInfos = SerializationUtils.fromJsonString(varJson, List.class);
                    String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
                    getModel().setValue("variable", name, i);
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // The control key selects the action; keys other than the two handled ones are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if(key == null) {
            return;
        }

        switch (key) {
            case "btn_ok":
                this.saveConfig();
                break;
            case BTN_VAR_CONF:
                this.showMemberSelect();
                break;
        }

    }

    private void showMemberSelect(){

        // Works on the entry's focused row, whose dimnumber picks the dimension offered by the F7.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        String dimNumber = row.getString("dimnumber");

        Long modelId = getModelId();
        // Opens a single-select member F7 whose returned data is ListSelectedRow items, which
        // setSelectVariable then reads.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        String type = row.getString("vartype");
        List<QFilter> filters = new ArrayList<>(16);
        // For variable type "2" the root member cannot be picked and members are limited to level
        // 2 or above in the tree (level <= 2).
        if ("2".equals(type)) {
            f7Param.setCanSelectRoot(false);
            filters.add(new QFilter("level", "<=", 2));
        }

        // 回显已选的变量值
        String variableJson = row.getString("variablejson");
        // IDs already saved in variablejson are handed to the F7 so it opens with them
        // preselected; each id must parse as a long.
        Set<Long> ids = new HashSet<>(16);
        if (StringUtils.isNotEmpty(variableJson)) {
            JsonUtils.<List<Map<String, Object>>>readValue(variableJson, new TypeReference<List<Map<String, Object>>>() {
            }).forEach(map -> {
                ids.add(Long.parseLong(map.get("id").toString()));
            });
        }
        if (CollectionUtils.isNotEmpty(ids)) {
            f7Param.setSelectIds(ids);
        }
        f7Param.addCustomCommFilter(filters);
        f7Param.setEnableView(true);
        // The optional bizmodel and dataset custom parameters narrow the F7; when present, each
        // must be a numeric string or Long.parseLong throws.
        String bizmodel = (String) this.getView().getFormShowParameter()
                .getCustomParam("bizmodel");
        if (StringUtils.isNotEmpty(bizmodel)) {
            f7Param.setBusModelId(Long.parseLong(bizmodel));
        }
        String dataset = (String) this.getView().getFormShowParameter()
                .getCustomParam("dataset");
        if (StringUtils.isNotEmpty(dataset)) {
            f7Param.setDatasetId(Long.parseLong(dataset));
        }
        // The callback carries SELECT_VARIABLE_CLOSE_CALLBACK so closedCallBack can route the
        // result back here.
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, SELECT_VARIABLE_CLOSE_CALLBACK));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Callbacks with other action ids are left to the superclass only.
        if(SELECT_VARIABLE_CLOSE_CALLBACK.equals(actionId)) {
            this.setSelectVariable(evt);
        }
    }

    private void setSelectVariable(ClosedCallBackEvent evt){

        // No return data means the F7 was closed without a choice, so the row keeps its earlier
        // value.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        if (selectedRows == null){
            return;
        }
        // The row index is read again at close time, so whichever row is focused then receives the
        // selection.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

        List<Map<String, Object>> memberInfos = new ArrayList<>(selectedRows.size());

        for (ListSelectedRow selectedRow : selectedRows) {
            Map<String, Object> memberInfoMap = new HashMap<>(16);
            memberInfoMap.put("id", selectedRow.getPrimaryKeyValue());
            memberInfoMap.put("name", selectedRow.getName());
            memberInfoMap.put("number", selectedRow.getNumber());
            memberInfos.add(memberInfoMap);
        }

        // An empty selection leaves both the display text and the JSON untouched.
        if (!memberInfos.isEmpty()){
            String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
            this.getModel().setValue("variable", name, rowIndex);

            // The JSON keeps id, name and number so showMemberSelect can preselect the ids and
            // initEntry can rebuild the display names.
            String memberJson = SerializationUtils.toJsonString(memberInfos);
            this.getModel().setValue("variablejson", memberJson, rowIndex);
        }
    }

    private void saveConfig(){
        // 获取页面分录
        DynamicObjectCollection varConfList = getModel().getEntryEntity(ENTRY_ENTITY);
        // A single row without a value aborts the whole save with an exception before anything is
        // written.
        varConfList.forEach( e -> {
            if (StringUtils.isEmpty(e.getString("variable"))){
                throw new KDBizException(ResManager.loadKDString("请先选择变量值。","QingAnalysisDSVarConfigPlugin_1","epm-eb-formplugin",new Object[]{}));
            }
        });

        // With no rows nothing is saved or logged, but the form still closes below.
        if(CollectionUtils.isNotEmpty(varConfList)) {
            QingAnalysisDSVarModelService.getInstance().update(getModelId(), varConfList);
            this.writeLog(ResManager.loadKDString("保存","ControlProcessAddPlugin_16","epm-eb-formplugin",new Object[]{}), ResManager.loadKDString("保存成功","ControlProcessAddPlugin_15","epm-eb-formplugin",new Object[]{}));
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            getView().sendFormAction(getView().getParentView());
        }

        getView().close();
    }

}
