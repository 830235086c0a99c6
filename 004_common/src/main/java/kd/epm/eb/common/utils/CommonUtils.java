/*
 * Static helpers that read budgeting model data through the platform query service and through
 * direct SQL. Members and dimensions are read from entities filtered by model id. Models are
 * looked up by their display number, which must match exactly one row, and report type codes "6"
 * and "7" classify a model. Parameter settings are JSON text stored per model and node id in
 * t_eb_param_setting: getParamSettingMap parses it, and getParamSetting and the boolean wrappers
 * read one key from it with a supplied default. None of the methods keep state between calls.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class CommonUtils {

    /**
     *
     * @apiNote 根据编号获取对应的成员信息
     * @param dimension 成员信息所属维度
     * @param dimMemNumber 成员编号
     *
     *
     */
    public static Member getMemberByNumber(Dimension dimension, long modelId, String dimMemNumber){
        // These columns are read from the member entity that the given dimension names through
        // getMemberModel(), not from a fixed entity.
        String selectFiled = "id,name,number,longnumber,isleaf";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        qfBuilder.add(new QFilter("number","=",dimMemNumber));
        // Filters on both model id and member number, so the same number in another model is not
        // matched. When no row is found the method returns null.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(dimension.getMemberModel(), selectFiled, qfBuilder.toArrays());
        Member _member = null;
        if (dynamicObject != null)
        {
            // The constructor takes only id, name and number, so the leaf flag and long number are
            // set separately afterwards.
            _member = new Member(dynamicObject.getLong("id"), dynamicObject.getString("name"),dynamicObject.getString("number"));
            _member.setLeaf(dynamicObject.getBoolean("isleaf"));
            _member.setLongNumber(dynamicObject.getString("longnumber"));
        }
        return _member;
    }

    /**
     *
     * @apiNote 是否包含业务模型
     * @param id 模型id
     *
     *
     */
    public static Boolean hasBusinessModel(Long id){
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        // True for report type "7" or "6", which is exactly when isBgmdModel or isBgModel is true,
        // since all three read the same field.
        if ("7".equals(reporttype) || "6".equals(reporttype))
        {
            return true;
        }
        return false;
    }

    public static boolean isBgmdModel(Long id){
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if (reporttype.equals("7") ){
            return true;
        }
        return false;
    }

    public static boolean isBgModel(Long id){
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if ("6".equals(reporttype)){
            return true;
        }
        return false;

    }


    /**
     * Numbers come back in the same dseq order that getAllDimension gives the dimensions.
     */
    public static List<String>getAllDimNumber(Long modelId){
        List<Dimension> allDimension = getAllDimension(modelId);
        List<String> allDimNumber = new ArrayList<>(16);
        for (Dimension dimension : allDimension)
        {
            allDimNumber.add(dimension.getNumber());
        }

        return allDimNumber;
    }
    public static List<Dimension> getAllDimension(Long modelId) {
        List<Dimension> list = new ArrayList<Dimension>(16);
        // The rows are sorted by dseq, and try-with-resources closes the DataSet even if building
        // a Dimension throws.
        try (DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_dimension",
            "id,name,number", new QFilter[] {new QFilter("model", "=", modelId)}, "dseq")) {
            // Only a null DataSet raises this error; a model with no dimensions gives an empty
            // list instead.
            if (rows == null) {
                throw new KDBizException(ResManager.loadKDString("当前体系维度不存在,请检查", "CommonUtils_0", "epm-eb-common"));
            }
            Row row = null;
            while (rows.hasNext()) {
                row = rows.next();
                list.add(new Dimension(row.getLong("id"), row.getString("name"), row.getString("number")));
            }
        }
        return list;
    }

    /**
     * @param modelId
     * @return 业务模型id，没有时为0
     */
    public static Long getBussnessModel(Long modelId){

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        // Reads the control-dimension record of the model; only businessmodel.id is used from the
        // selected fields.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bgmcontroldimension", fields, builder.toArrays());
        if (dynamicObject != null) {
            long aLong = dynamicObject.getLong("businessmodel.id");
            // Both "no record" and "record with business model id 0" end in 0L, so callers cannot
            // tell them apart.
            if (aLong != 0L){
                return aLong;
            }
        }
        return 0L;
    }


    /**
     * 根据体系编码获取体系
     */
    public static BizModel getModel(String modelNumber) {
        BizModel bizModel = null;
        String selectFiled = "id,name,number,shownumber";
        QFBuilder qfBuilder = new QFBuilder();
        // Matches on shownumber, not on number.
        qfBuilder.add(new QFilter("shownumber","=",modelNumber));
        DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled, qfBuilder.toArrays());
        if (objectDynamicObject != null && objectDynamicObject.size() > 0)
        {
            // More than one row raises an error, and zero rows falls through to the "not found"
            // error below, so a returned model is always a unique match.
            if (objectDynamicObject.size() > 1)
            {
                throw new KDBizException(ResManager.loadKDString("存在两个相同编码的体系,请确认数据的正确性。", "CommonUtils_1", "epm-eb-common"));
            }
            bizModel = new BizModel(objectDynamicObject.get(0));
            // Dimensions are loaded with the id of the BizModel just built from the query row.
            bizModel.setDimension(BgDimensionServiceHelper.getDimensionByModel(bizModel.getId()));
            return bizModel;
        }
        throw new KDBizException(ResManager.loadKDString("不存在相应的体系，请检查体系编码是否正确", "CommonUtils_2", "epm-eb-common"));
    }

    /**
     * 根据体系编码获取体系数据
     */
    public static DynamicObject getModel_d(String modelNumber) {
        BizModel bizModel = null;
        String selectFiled = "id,name,number,shownumber,reporttype,datasource";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("shownumber","=",modelNumber));
        // Same lookup rules as getModel, but the raw row is returned, with reporttype and
        // datasource added and no dimensions loaded.
        DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled, qfBuilder.toArrays());
        if (objectDynamicObject != null && objectDynamicObject.size() > 0)
        {
            if (objectDynamicObject.size() > 1)
            {
                throw new KDBizException(ResManager.loadKDString("存在两个相同编码的体系,请确认数据的正确性。", "CommonUtils_1", "epm-eb-common"));
            }
            return objectDynamicObject.get(0);
        }
        throw new KDBizException(ResManager.loadKDString("不存在相应的体系，请检查体系编码是否正确", "CommonUtils_2", "epm-eb-common"));
    }

    /**
     * @param modelId
     * @return Key:数据集主键，Value:业务模型ID
     */
    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
        Map<Long,Long> map = new HashMap<Long,Long>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,businessmodel,model", qfBuilder.toArrays());
        for(DynamicObject dynamicObject:query){
            // Key is the dataset id and value is its business model id; a dataset with no business
            // model is stored with whatever getLong returns for the empty reference.
            map.put(dynamicObject.getLong("id"),dynamicObject.getLong("businessmodel"));
        }
        return map;
    }

    /**
     * 获取模型参数
     * @param modelId
     */
    public static AdjustParam getAdjustParam(Long modelId) {
        AdjustParam adjustParam = new AdjustParam();
        String paramJson = "";
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // The node id is fixed at 12 and the parameters bind in order to fnodeid, then fmodelid.
        // Only the first returned row is read.
        try (DataSet ds = DB.queryDataSet("getAdjustParam", BgBaseConstant.epm, sql, new Object[] {12,modelId})) {
            if (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        }
        // With no row or empty JSON, the AdjustParam keeps its own defaults and its model id is
        // not set.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paramJson)) {
            Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);
            adjustParam.setModelId(modelId);
            if (paramMap.get("adjust") != null) {
                adjustParam.setAdjust((Boolean) paramMap.get("adjust"));
            } else {
                adjustParam.setAdjust(false);
            }
            if (paramMap.get("approveeditnoleafcell") != null) {
                adjustParam.setApproveeditnoleafcell((Boolean) paramMap.get("approveeditnoleafcell"));
            } else {
                adjustParam.setApproveeditnoleafcell(false);
            }
            // Unlike the other flags, adjustleaf is left untouched when the key is absent rather
            // than being set to false.
            if(paramMap.get("adjustleaf") != null){
                adjustParam.setAdjustleaf((Boolean) paramMap.get("adjustleaf"));
            } 
            if (paramMap.get("approveedit") != null) {
                // The stored value may be a Boolean or a String. Only the string "1" means true
                // here, so "2" gives false, while approveEdit would treat "2" as true.
                if(paramMap.get("approveedit") instanceof Boolean){
                    adjustParam.setApproveedit((Boolean) paramMap.get("approveedit"));
                }else{
                    String approveedit = (String) paramMap.get("approveedit");
                    if("1".equals(approveedit)){
                        adjustParam.setApproveedit(true);
                    }else{
                        adjustParam.setApproveedit(false);
                    }
                }              
            }else{
                adjustParam.setApproveedit(false);
            }


            String adjustnotleaf = "";
            if (paramMap.get("adjustnotleaf") != null) {
                adjustnotleaf = (String) paramMap.get("adjustnotleaf");
            }
            if (StringUtils.isNotEmpty(adjustnotleaf)) {
                // Empty pieces are dropped, so "a,,b" gives [a, b].
                String[] dims = adjustnotleaf.split(",");
                List<String> dimList = new ArrayList<>(dims.length);
                for (String dim : dims) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dim)) {
                        dimList.add(dim);
                    }
                }
                adjustParam.setDims(dimList);
            }
        }
        return adjustParam;
    }

    /**
     * 是否在填报中直接参与审批
     * @param modelId
     */
    public static boolean approveEdit(Long modelId){
        // The default "0" means false. A stored Boolean is used as it is, and any other stored
        // value means true.
        Object approveedit = getParamSetting(modelId, Collections.singletonList(12L), "approveedit", () -> "0");
        if(approveedit instanceof Boolean){
            return (Boolean) approveedit;
        }
        if("0".equals(approveedit)){
            return false;
        }
        return true;
    }

    /**
     * 调整维度是否在审批中显示。
     * @param modelId
     */
    public static boolean approveAdjust(Long modelId){
        // T is inferred as Boolean, so a stored value of another type fails with
        // ClassCastException on return; approveEdit instead checks the type first.
        return getParamSetting(modelId, Collections.singletonList(12L), "adjust", () -> false);
    }

    /**
     * 是否可以编辑非末级和表单单元格
     * @param modelId
     */
    public static boolean editNoLeafCell(Long modelId){
        // Reads the setting stored under node 11 or 16; see getParamSettingMap for which row wins
        // when both exist.
        return getParamSetting(modelId, Arrays.asList(11L, 16L), "editnoleafcell", () -> false);
    }

    /**
     * 重算合计按钮是否可见
     * @param modelId
     */
    public static boolean btnReCalcVisible(Long modelId){
        return getParamSetting(modelId, Arrays.asList(11L, 16L), "btnrecalcvisible", () -> false);
    }

    /**
     * 是否可以调整非末级和表单单元格
     */
     public static boolean approveEditNoLeafCell(Long modelId){
        // Uses nodes 12 and 14, unlike editNoLeafCell, which uses nodes 11 and 16.
        return getParamSetting(modelId, Arrays.asList(12L, 14L), "approveeditnoleafcell", () -> false);
    }

    /**
     * 获取系统参数
     * @param modelId
     * @param nodeIds 节点id，需要和系统参数中的id一致
     */
    public static Map<String, Object> getParamSettingMap(Long modelId, List<Long> nodeIds){
        String paramJson = "";
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fparams from t_eb_param_setting where ");
        // Builds an IN clause over every given node id, so one query covers all the nodes.
        sql.appendIn("fnodeid", nodeIds.toArray());
        sql.append(" and fmodelid = ?", modelId);
        try (DataSet ds = DB.queryDataSet("queryParamSetting", BgBaseConstant.epm, sql)) {
            // Every row is read but only the last fparams is kept. With several matching nodes,
            // the settings of just one row are returned, and the query sets no row order.
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        }
        // Returns null when no row matched or the JSON is empty, so callers must check for null,
        // as getParamSetting does.
        if(StringUtils.isNotEmpty(paramJson)){
            return SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return null;
    }

    /**
     * 直接获取系统参数的value值, 如果没有找到，返回null
     * @param modelId
     * @param nodeIds 节点id，需要和系统参数中的id一致
     */

    public static <T> T getParamSetting(Long modelId, List<Long> nodeIds, String fieldKey){
        // The supplier yields null, so a missing map or key returns null.
        return getParamSetting(modelId, nodeIds, fieldKey, () -> null);
    }
    /**
     * 直接获取系统参数的value值, 如果没有找到，返回 defaultValue 指定的值
     * @param modelId
     * @param nodeIds 节点id，需要和系统参数中的id一致
     */
    public static <T> T getParamSetting(Long modelId, List<Long> nodeIds, String fieldKey, Supplier<T> defaultValue){
        Map<String, Object> paramSettingMap = getParamSettingMap(modelId, nodeIds);
        // The supplier is called only when the map or the key is missing, so a stored false or
        // empty string is returned as it is, not replaced by the default.
        if(paramSettingMap == null) {
            return defaultValue.get();
        }
        Object object = paramSettingMap.get(fieldKey);
        if (object == null) {
            return defaultValue.get();
        }
        // The cast is unchecked, so the real type check happens where the caller assigns or
        // unboxes the result.
        return (T) object;
    }

    //获取配色值类型
    public static String getReportColorType(Long modelId){
        // "1" is the result when no setting or no reportcolor value is found.
        String result ="1";
        String paramJson = "";
        // Nodes 11 and 16 are fixed in the SQL, and only the first row is read, whereas
        // getParamSettingMap keeps the last row.
        String sql = "select fparams from t_eb_param_setting where fnodeid in (11,16) and fmodelid = ?";
        try (DataSet ds = DB.queryDataSet("getReportColorType", BgBaseConstant.epm, sql, new Object[] {modelId})) {
            if (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        }
        if (StringUtils.isNotEmpty(paramJson)) {
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
            // An empty or missing reportcolor leaves the default "1".
            String reportColor = (String) paramMap.get("reportcolor");
            if (StringUtils.isNotEmpty(reportColor)) {
                result=reportColor;
            }
        }
        return result;
    }


    public static Long changeViewId(Long viewId){

        // Null and 0 are returned unchanged without a query.
        if(viewId == null ||viewId == 0){
            return viewId;
        }
        QFilter qFilter = new QFilter("id","=",viewId);
        // Only the baseview field is read; a view id with no record falls back to the given id
        // below.
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview","baseview",qFilter.toArray());

        if(view == null){
            return viewId;
        }

        // Example: view 100 with baseview 50 gives 50, and with baseview 0 gives 100. Only one
        // level is followed, so a base view that itself has a base view is not resolved further.
        if(view.getLong("baseview")!=0){
            return view.getLong("baseview");
        }else{
            return viewId;
        }

    }

}
