/*
 * Builds and fills analysis reports in three steps: it prepares the report record to save, finds
 * the dimensions that the template's variables refer to, and replaces bookmarks in the web office
 * document with computed variable values. getVarDims must run before replaceVar. It reads the
 * template's variable selections, adds number and name from the condition, combination, parameter
 * and function records, and caches the result in the page cache under "varSelInfos". replaceVar
 * reads that cache back and fills default values for offset-year member variables. It then
 * computes all values through AnalyseRptVarExecUtil and handles each bookmark by variable type.
 * Text values are sent to the WebOffice control in one modifyMarks call, and problems become
 * messages in the caller's error list.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.AnalyseWebOfficeVarEntity;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.VarValues;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;

public class AnalyseRptGenUtil {
    private static final Log log = LogFactory.getLog(AnalyseRptGenUtil.class);

    /**
     * Lazy holder: the single instance is created when getInstance first touches this class, and
     * the JVM's class initialization makes that creation happen once.
     */
    private static class InnerClass{
        private static AnalyseRptGenUtil instance=new AnalyseRptGenUtil();
    }

    public static AnalyseRptGenUtil getInstance() {
        return InnerClass.instance;
    }


    /**
     * The private constructor leaves getInstance as the only way to reach the shared instance.
     */
    private AnalyseRptGenUtil() {
    }

    /**
     * 得到待保存的分析表单基础数据
     * @param rptTemp   分析表单信息
     * @param dimJson   维度选择信息
     * @return  待保存的分析表单数据
     */
    public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp,String dimJson){
        // The returned collection always holds exactly one object, either the loaded record or a
        // new one.
        Collection<DynamicObject> needSaveRpts = new ArrayList<>(16);
        // The file id decides update or insert. An update changes only name, modifier, modify date
        // and dimension JSON, so the stored number, model, template and variable entries stay as
        // they were.
        if(QueryServiceHelper.exists("eb_analysereport",rptTemp.getFileId())){
            DynamicObject load = BusinessDataServiceHelper.loadSingle(rptTemp.getFileId(),"eb_analysereport");
            load.set("name",rptTemp.getRptName());
            load.set("modifier",UserUtils.getUserId());
            load.set("modifydate", TimeServiceHelper.now());
            load.set("dimsjson",dimJson);

            needSaveRpts.add(load);
        }else {
            DynamicObject varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysereport");
            // The id is set to the file id so that a later call for the same report takes the
            // update branch above.
            varObj.set("id",rptTemp.getFileId());
            varObj.set("number",rptTemp.getRptNumber());
            varObj.set("name",rptTemp.getRptName());
            varObj.set("model",rptTemp.getRptTemp().getModelid());
            varObj.set("rpttemp",rptTemp.getRptTemp().getId());
            varObj.set("dimsjson",dimJson);
            varObj.set("creater",UserUtils.getUserId());
            varObj.set("createdate",this.getCurrentTime());
            varObj.set("modifier",UserUtils.getUserId());
            varObj.set("modifydate",this.getCurrentTime());
            // Variable entry rows are built only when the record is created, from the entity's
            // member variable info, using the model cache of the report's model.
            DynamicObjectCollection varEntryRows = varObj.getDynamicObjectCollection("varentryentity");
            AnalyseReportUtil.getInstance().buildVarEntryRows(rptTemp.getMemberVarInfo(), varEntryRows,
                    ModelCacheContext.getOrCreate(rptTemp.getModelId()));

            needSaveRpts.add(varObj);
        }
        return needSaveRpts;
    }

    /**
     * 得到当前时间
     */
    private Date getCurrentTime(){
        // New records take their create and modify dates from the local system clock, while
        // updates use TimeServiceHelper.now().
        return Convert.toDate(System.currentTimeMillis());
    }

    /**
     * 得到当前表单的维度信息
     * @param rptTemp   当前表单
     * @param plugin    业务插件
     * @return 当前表单维度列表
     */
    public Set<String> getVarDims(AnalyseRptEntity rptTemp, AbstractFormPlugin plugin){
        // This initial set is replaced by the result of getDimFromVars. That call also writes the
        // page cache that replaceVar depends on.
        Set<String> returns=new HashSet<>(16);
        Collection<AnalyseWebOfficeVarEntity> varIds = getVarIds(rptTemp.getRptTemp().getId(), plugin);
        returns = getDimFromVars(varIds, plugin);
        return returns;
    }


    /**
     * 分维度获取对应变量的信息
     * @param refVarInfo 所有的维度变量信息
     * @return 对应的维度
     */
    private Set<String> getDimFromVars(Collection<AnalyseWebOfficeVarEntity> refVarInfo, AbstractFormPlugin plugin){
        Set<String> refParamDimNums=new HashSet<>(16);
        // With no variables the method returns early without writing "varSelInfos", so a later
        // replaceVar finds no cache unless an earlier call left one.
        if(refVarInfo==null || refVarInfo.size()==0){
            return refParamDimNums;
        }
        // Conditions go first because the source and compare ids of their entries are merged into
        // the set of dimension combination ids queried next.
        Set<Long> dimCombsFromConds = getDimFromConds(refVarInfo);
        //维度组合
        Set<Long> dimCombs = getVarIdsFromVarObj(refVarInfo, VariableTypeEnum.Combination.getNumber());
        dimCombs.addAll(dimCombsFromConds);
        // This may append new Combination entities for ids that came only from conditions, so
        // refVarInfo must be a mutable collection.
        this.selDimFromDimComb(refVarInfo,dimCombs,refParamDimNums);
        this.selDimFromDimParas(refVarInfo,refParamDimNums);
        this.selDimFromFunction(refVarInfo,refParamDimNums);

        // The cache is written only after all enrichment, so the cached entities carry numbers,
        // names and the extra combinations, which doReplaceNew needs for messages and values.
        plugin.getPageCache().put("varSelInfos", SerializationUtils.serializeToBase64(refVarInfo));
        return refParamDimNums;
    }

    /**
     * Matching is case-insensitive on the variable type, and varType must not be null. Duplicate
     * ids collapse into one entry of the set.
     */
    private Set<Long> getVarIdsFromVarObj(Collection<AnalyseWebOfficeVarEntity> varIds,String varType){
        Set<Long> returns=new HashSet<>(16);
        if(varIds==null){
            return returns;
        }
        for (AnalyseWebOfficeVarEntity obj : varIds) {
            if(varType.equalsIgnoreCase(obj.getVarType())){
                returns.add(obj.getId());
            }
        }
        return returns;
    }

    /**
     * 判断变量是否存在
     * @param varIds 变量ids
     * @param varId 当前变量id
     * @return 是否存在
     */
    private boolean isExist(Collection<AnalyseWebOfficeVarEntity> varIds,Long varId){
        // Linear scan by id; varId must not be null, since compareTo is called on it.
        if(varIds==null){
            return false;
        }
        for (AnalyseWebOfficeVarEntity obj : varIds) {
            if(varId.compareTo(obj.getId())==0){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据标签名得到对应的值
     * @param varIds    变量id
     * @param mark      标签名称
     * @return 返回对应的值
     */
    private AnalyseWebOfficeVarEntity getVarEntitySingleByMark(Collection<AnalyseWebOfficeVarEntity> varIds , String mark){
        // Returns the first entity whose variable key equals the bookmark, ignoring case. Entities
        // added from conditions have no key and so never match a bookmark.
        if(varIds==null){
            return null;
        }
        for (AnalyseWebOfficeVarEntity obj : varIds) {
            if(mark.equalsIgnoreCase(obj.getVarKey())){
                return obj;
            }
        }
        return null;
    }

    /**
     * 得到维度变量判断条件对应的维度
     * @param varIds    变量列表信息
     * @return  维度列表信息
     */
    private Set<Long> getDimFromConds(Collection<AnalyseWebOfficeVarEntity> varIds){
        Set<Long> returns=new HashSet<>(16);
        if(varIds==null || varIds.size()==0){
            return returns;
        }
        // Only Condition variables are queried; if there are none, no query runs.
        Set<Long> dimConds = getVarIdsFromVarObj(varIds, VariableTypeEnum.Condition.getNumber());
        if(dimConds==null || dimConds.size()==0){
            return returns;
        }

        QFilter filter = new QFilter("id", "in", dimConds);
        final String selectFields = "entryentity.source.id, entryentity.compare.id,id,number,name";
        // Each row is one condition entry. A condition with entries (source 1, compare 2) and
        // (source 3, compare 2) yields the ids {1, 2, 3}.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_judgecondition", selectFields, new QFilter[]{filter}, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                returns.add(row.getLong("entryentity.source.id"));
                returns.add(row.getLong("entryentity.compare.id"));

                // Every entity with the row's id gets the number and name, so duplicate selections
                // of one condition are all filled. The same values are rewritten once for each
                // entry row.
                for (AnalyseWebOfficeVarEntity obj : varIds) {
                    if(Long.valueOf(row.getLong("id")).compareTo(obj.getId())==0){
                        obj.setNumber(row.getString("number"));
                        obj.setName(row.getString("name"));
                    }
                }
            }
        }
        return returns;
    }

    /**
     * 从维度组合中得到对应的维度列表
     * @param varIds:变量列表
     * @param dimCombs：需要查询的维度组合id
     * @param refParamDimNums：最终获取的维度列表
     */
    private void selDimFromDimComb(Collection<AnalyseWebOfficeVarEntity> varIds ,Set<Long> dimCombs,Set<String> refParamDimNums){
        // The combination ids here include those collected from condition entries, not only the
        // selected combination variables.
        if(dimCombs==null || dimCombs.size()==0){
            return;
        }
        QFilter filter = new QFilter("id", "in", dimCombs);
        final String selectFields = "number,name,id,refparamdimnums";

        AnalyseReportUtil reportUtil= AnalyseReportUtil.getInstance();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_dimcombinationentity", selectFields, new QFilter[]{filter}, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // parserRefDimNums turns the stored refparamdimnums text of each combination into
                // dimension numbers, which are merged into the shared result.
                refParamDimNums.addAll(reportUtil.parserRefDimNums(row.getString("refparamdimnums")));
                // A combination id not yet in the list came only from a condition. It is added as
                // a new Combination entity, so getVarValuesNew also computes its value.
                if(isExist(varIds,row.getLong("id"))){
                    //设置number&name
                    for (AnalyseWebOfficeVarEntity obj : varIds) {
                        if(Long.valueOf(row.getLong("id")).compareTo(obj.getId())==0){
                            obj.setNumber(row.getString("number"));
                            obj.setName(row.getString("name"));
                        }
                    }
                }else {
                    AnalyseWebOfficeVarEntity obj = new AnalyseWebOfficeVarEntity();
                    obj.setId(row.getLong("id"));
                    obj.setNumber(row.getString("number"));
                    obj.setName(row.getString("name"));
                    obj.setVarType(VariableTypeEnum.Combination.getNumber());
                    varIds.add(obj);
                }
            }
        }
    }

    /**
     * 从维度成员参数中得到对应的维度列表
     * @param varIds:变量列表
     * @param refParamDimNums：最终获取的维度列表
     */
    private void selDimFromDimParas(Collection<AnalyseWebOfficeVarEntity> varIds ,Set<String> refParamDimNums){
        if(varIds==null || varIds.size()==0){
            return;
        }

        // Each dimension parameter contributes the number of the one dimension it belongs to.
        Set<Long> dimParas = getVarIdsFromVarObj(varIds, VariableTypeEnum.Parameter.getNumber());
        if(dimParas==null || dimParas.size()==0){
            return;
        }
        QFilter filter = new QFilter("id", "in", dimParas);
        String selectFields = "dimension.number,id,number,name";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_dimensionparameter", selectFields, new QFilter[]{filter}, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                refParamDimNums.add(row.getString("dimension.number"));
                for (AnalyseWebOfficeVarEntity obj : varIds) {
                    if(Long.valueOf(row.getLong("id")).compareTo(obj.getId())==0){
                        obj.setNumber(row.getString("number"));
                        obj.setName(row.getString("name"));
                    }
                }
            }
        }
    }

    /**
     * 从维度成员函数变量中得到对应的维度列表
     * @param varIds:变量列表
     * @param refParamDimNums：最终获取的维度列表
     */
    private void selDimFromFunction(Collection<AnalyseWebOfficeVarEntity> varIds ,Set<String> refParamDimNums){
        if(varIds==null || varIds.size()==0){
            return;
        }

        Set<Long> functionIds = getVarIdsFromVarObj(varIds, VariableTypeEnum.Function.getNumber());
        if (functionIds.isEmpty()) {
            return;
        }

        // selRefDimNums fills both refDimColInfo and numNameSel as output arguments, keyed by
        // function id, using the Function type's metadata name.
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        Map<Long, Pair<String, String>> numNameSel = new HashMap<>(functionIds.size());
        AnalyseReportUtil.getInstance().selRefDimNums(refDimColInfo,functionIds,VariableTypeEnum.Function.getMetadata(),numNameSel);

        // Entities that get no entry from numNameSel keep whatever number and name they already
        // had.
        varIds.forEach(entity -> {
            Pair<String, String> numName = numNameSel.get(entity.getId());
            if (numName != null){
                entity.setNumber(numName.p1);
                entity.setName(numName.p2);
            }
        });

        refParamDimNums.addAll(refDimColInfo.getRefParamDims());

    }

    /**
     * 根据分析报表表单id得到其对应的变量id列表
     * @param tmpId    报表表单id
     * @param plugin 业务插件
     * @return 对应的变量id列表
     */
    private Collection<AnalyseWebOfficeVarEntity> getVarIds(Long tmpId,AbstractFormPlugin plugin){
        Collection<AnalyseWebOfficeVarEntity> returns=new ArrayList<>(16);
        // One entity per selection row of the template, carrying only id, bookmark key and type.
        // Number and name are filled in later by the sel methods.
        QFilter filter = new QFilter("rpttemp", "=", tmpId);
        String selectFields = "vartype, var.id,varkey";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_analysevarsel", selectFields, new QFilter[]{filter}, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                AnalyseWebOfficeVarEntity obj = new AnalyseWebOfficeVarEntity();
                obj.setId(row.getLong("var.id"));
                obj.setVarKey(row.getString("varkey"));
                obj.setVarType(row.getString("vartype"));
                returns.add(obj);
            }
        }
        return returns;
    }

    /**
     * 得到变量的信息
     * @param varInfos 变量id
     * @param varDimValues 维度成员变量
     * @return 变量的维度值
     */
    private VarValues getVarValuesNew(Collection<AnalyseWebOfficeVarEntity> varInfos, Map<String, String> varDimValues, Long modelId, Map<String, String> memberVarInfoMap) {
        VarValues values=null;
        // Page dimension values are reduced to member numbers before the empty check, so
        // varDimValues must be non-null. For example, "M001!Name" becomes "M001".
        Map<String, String> varDimNumber = new HashMap<>(varDimValues.size());

        varDimValues.forEach((dimkey, valueNumber) -> {
            String s = varDimNumber.put(dimkey, getNumber(valueNumber));
        });

        // A null result makes doReplaceNew return without changing any bookmark.
        if(varInfos==null || varInfos.size()==0){
            return values;
        }
        Set<Long> conditionsId = getVarIdsFromVarObj(varInfos, VariableTypeEnum.Condition.getNumber());
        //维度组合
        Set<Long> dimGroupsId = getVarIdsFromVarObj(varInfos, VariableTypeEnum.Combination.getNumber());
        //维度成员参数
        Set<Long> paramsId = getVarIdsFromVarObj(varInfos, VariableTypeEnum.Parameter.getNumber());
        //维度成员函数
        Set<Long> functionsId = getVarIdsFromVarObj(varInfos, VariableTypeEnum.Function.getNumber());

        // All four id sets go to the executor in one call, together with the page member numbers
        // and the member variable values that checkMemberVarValInfo may have extended.
        VarParams varParams = new VarParams();
        varParams.setParamIds(paramsId);
        varParams.setFunctionIds(functionsId);
        varParams.setConditionIds(conditionsId);
        varParams.setDimMemberGroupIds(dimGroupsId);
        varParams.setModelId(modelId);
        varParams.setPageDimMembers(varDimNumber);
        varParams.setMemberVarInfoMap(memberVarInfoMap);
        values = AnalyseRptVarExecUtil.executeVars(varParams);
        return values;
    }


    private String getNumber(String str) {
        // Keeps the text before the first "!", so "A!B!C" gives "A". A value without "!" is
        // returned unchanged.
        if (str.contains("!")) {
            return str.split("!")[0];
        }
        return str;
    }

    /**
     * 变量替换
     * @param  errorInfo：错误结果返回
     **/
    public boolean replaceVar(List<String> errorInfo,List<String> bookmarks, AnalyseRptEntity templateData, AbstractFormPlugin plugin, IDataModel thisModel){
        // The three early exits return true: nothing is replaced, and nothing is reported as an
        // error.
        if (null == bookmarks || bookmarks.isEmpty()) {
            return true;
        }
        Collection<AnalyseWebOfficeVarEntity> varInfos = getVarSelInfosFromCache(plugin);
        if (varInfos==null) {
            return true;
        }
        Map<String, String> varDimValues = getDimJson(plugin,thisModel);
        if(varDimValues==null){
            return true;
        }

        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        // This map is keyed by variable number. checkMemberVarValInfo adds computed defaults to
        // it, and those defaults then reach getVarValuesNew.
        Map<String, String> membVarValInfo = analyseReportUtil.parseVarInfo(templateData);

        // 1.得到引用维度成员的变量，并检查没有值的变量（填写未填写的变量默认值）
        Long rptTemplateId = templateData.getRptTemp().getId();
        Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(rptTemplateId, 1);
        Map<Long, Set<Long>> dimGroupVarInfos = analyseReportUtil.getDimGroupVarInfos(refDimGroupIds);
        checkMemberVarValInfo(templateData.getModelId(), membVarValInfo, dimGroupVarInfos, errorInfo);
        // Any entry in errorInfo stops replacement, including entries the caller added before this
        // call.
        if (errorInfo.size()>0) {
            return false;
        }

        //变量的值
        VarValues varValues = getVarValuesNew(varInfos, varDimValues, templateData.getModelId(), membVarValInfo);
        // Logging happens before replacement, so the logged data shows the inputs even if
        // replacement fails.
        logVarReplaceInfo(varInfos, bookmarks, varValues, templateData);
        //替换变量
        doReplaceNew(errorInfo,varInfos, bookmarks, plugin, varValues, templateData);
        return true;
    }

    // 填写未填写的变量默认值
    private void checkMemberVarValInfo(Long modelId, Map<String, String> membVarValInfo,
                                       Map<Long, Set<Long>> dimGroupVarInfos, List<String> errorInfos) {
        if (dimGroupVarInfos.isEmpty()) {
            return;
        }
        // 这里要先检查变量是否有值，没值尝试填写默认值
        StringBuilder noValVarNames = new StringBuilder();
        // The variable ids of all referenced groups are loaded in one query. An id with no period
        // variable record is later skipped without a message.
        Set<Long> allVarIds = new HashSet<>();
        dimGroupVarInfos.values().forEach(allVarIds::addAll);
        Map<Long, BasedataPojo> varObjs = new HashMap<>(allVarIds.size());

        for (DynamicObject obj : BusinessDataServiceHelper.load("eb_periodvariable", "id,number,name,grouptype",
                new QFilter("id", "in", allVarIds).toArray())) {
            varObjs.put(obj.getLong("id"), new BasedataPojo(obj.getLong("id"),
                    obj.getString("name"), obj.getString("number")));
        }

        // The base year value, when present, is the only input offered to the offset-year
        // calculation, under the key "BaseY!BaseY".
        String baseYearVal = membVarValInfo.get("@BaseY");
        Map<String, String> varMap = new HashMap<>(1);
        if (baseYearVal != null) {
            varMap.put("BaseY!BaseY", baseYearVal);
        }

        dimGroupVarInfos.values().forEach(varIds -> varIds.forEach(varId -> {
            BasedataPojo varObj = varObjs.get(varId);
            // Variables that already have a value in the map are left alone.
            if (varObj != null && !membVarValInfo.containsKey(varObj.getNumber())) {
                // 不包含则填写默认值
                if (varMap.size() > 0 && AnalyseRptGenUtil.getInstance().isOffsetYearVar(varObj.getNumber())) {
                    String varVal = ReportVarUtil.getVarValueNoError(modelId, varObj.getNumber(),
                            varMap, SysDimensionEnum.BudgetPeriod.getNumber());
                    if (varVal != null) {
                        membVarValInfo.put(varObj.getNumber(), varVal);
                    } else {
                        noValVarNames.append(varObj.getName()).append(',');
                    }
                } else {
                    // A variable used by two groups and left unvalued is appended once for each
                    // group, so its name can appear twice in the message.
                    noValVarNames.append(varObj.getName()).append(',');
                }

            }
        }));

        if (noValVarNames.length() > 0) {
            // Drops the trailing comma, so "A,B," becomes "A,B".
            noValVarNames.setLength(noValVarNames.length()-1);
            errorInfos.add(ResManager.loadResFormat("有成员变量【%1】未赋值，请点击【基本信息】进行变量赋值。",
                    "AnalyseRptGenUtil_3", "epm-eb-formplugin", noValVarNames.toString()));
        }
    }

    private void logVarReplaceInfo(Collection<AnalyseWebOfficeVarEntity> varInfos, List<String> bookmarks, VarValues varValues, AnalyseRptEntity templateData) {
        // Detailed logging runs only when the "AnalyseRptReplaceVar" sign group contains
        // "VarReplaceInfo". The computed values themselves are not logged.
        Set<String> signs = LogSignHelper.getLogSignByGropNum("AnalyseRptReplaceVar");
        if(signs.contains("VarReplaceInfo")){
            CommonServiceHelper.handleLog(log,"VarReplace-varInfos", SerializationUtils.toJsonString(varInfos));
            CommonServiceHelper.handleLog(log,"VarReplace-bookmarks", SerializationUtils.toJsonString(bookmarks));
            CommonServiceHelper.handleLog(log,"VarReplace-templateData", SerializationUtils.toJsonString(templateData));

        }
    }

    /**
     * 变量替换
     * @param varInfos 变量列表
     * @param bookmarks 标签列表
     * @param plugin    业务插件
     * @param varValues 变量的值
     * @param templateData 报表表单
     **/
    private void doReplaceNew(List<String> errInfo, Collection<AnalyseWebOfficeVarEntity> varInfos, List<String> bookmarks, AbstractFormPlugin plugin, VarValues varValues, AnalyseRptEntity templateData){
        if(varValues==null){
            return;
        }
        if(varInfos ==null){
            return;
        }
        // replaceVar guarantees that bookmarks is non-empty here.
        doLog(" doReplace.bookmarks:"+bookmarks.toString());
        List<WebOfficeMark> marks = new ArrayList<>(16);
        // The document is the form control with key "webofficeap". Table results are written to it
        // directly, and text marks are batched.
        WebOffice webOffice = plugin.getControl("webofficeap");
        String rptNumber = templateData.getRptNumber();
        for (String mark : bookmarks) {
            // Empty bookmark names are skipped with no error and no mark.
            if (StringUtils.isEmpty(mark)) {
                doLog(" doReplace mark skip is null:" + mark );
                continue;
            }
            //根据不同的类型替换变量
            AnalyseWebOfficeVarEntity obj = getVarEntitySingleByMark(varInfos, mark);
            // A bookmark with no matching variable gets an error and a single-space mark, so its
            // old text is overwritten.
            if(!checkVarExist(obj,mark, errInfo, rptNumber)){
                addErrorVarInfo(mark,marks);
                continue;
            }
            String varType = obj.getVarType();
            VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
            // Types other than these four leave the bookmark untouched.
            switch (variableTypeEnum){
                case Function :
                    doReplaceFunction(varValues, obj, mark, errInfo, rptNumber, marks,webOffice);
                    break;
                case Condition:
                    doReplaceCondition(varValues, obj, mark, errInfo, rptNumber, marks);
                    break;
                case Combination:
                    doReplaceDimGroup(varValues, obj, mark, errInfo, rptNumber, marks);
                    break;
                case  Parameter:
                    doReplaceDimParam(varValues, obj, mark, errInfo, rptNumber, marks);
                    break;
                default:
                    break;
            }

        }

        // All text replacements are sent in one batch call, and only when at least one mark was
        // collected.
        if (!marks.isEmpty()) {
            webOffice.modifyMarks(marks);
        }
    }


    private void addErrorVarInfo(String mark, List<WebOfficeMark> marks) {
        // A single space, not an empty string, is written for bookmarks whose variable no longer
        // exists.
        marks.add(new WebOfficeMark(mark, " "));
    }

    /**
     * 判断变量是否有值
     */
    private boolean checkVarHasVal(Object varVal, AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber) {
        // 变量没有返回值
        if (varVal == null || varVal instanceof String && StringUtils.isEmpty((String) varVal)) {
            // A null value and an empty string both count as missing. The message names the
            // variable type and the variable.
            doLog(StringUtils.join(" doReplace var has not value,rpt: ", rptNumber," || mark:",mark,",id:",obj.getId()));
            errInfo.add(ResManager.loadResFormat("类型为 %1 的变量  %2 赋值为空。",
                    "AnalyseRptGenUtil_2", "epm-eb-formplugin",
                    VariableTypeEnum.getVariableTypeByNumber(obj.getVarType()).getName(), obj.getName()));

            return false;
        }
        return true;
    }

    /**
     * 判断变量是否存在
     */
    private boolean checkVarExist(AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber) {
        if(obj==null){
            doLog(StringUtils.join(" doReplace mark isnot exist,rpt: ", rptNumber, " || mark:",mark));
            errInfo.add(ResManager.loadResFormat("标签 %1在模板上已经不存在。",
                    "AnalyseRptGenUtil_1", "epm-eb-formplugin", mark));
            return false;
        }
        return true;
    }


    private void doReplaceDimGroup(VarValues varValues, AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber, List<WebOfficeMark> marks) {
        // A missing group result becomes null, which doReplaceText reports and clears.
        DimGroupResult varVal = varValues.getMemberGroupVals().get(obj.getId());
        String varValStr = varVal==null?null:varVal.getShowResult();
        doReplaceText(varValStr, obj, mark, errInfo, rptNumber, marks);
    }

    private void doReplaceFunction(VarValues varValues, AnalyseWebOfficeVarEntity obj,
                                   String mark, List<String> errInfo, String rptNumber, List<WebOfficeMark> marks,WebOffice webOffice) {
        FunctionResult functionResult = varValues.getFunctionVals().get(obj.getId());
        // A missing function result adds an error but no mark, so unlike text variables the
        // bookmark keeps its old content.
        if (!checkVarHasVal(functionResult, obj, mark, errInfo, rptNumber)) {
            return;
        }
        // A table result is written at once under the bookmark name as a row array copied from the
        // result list. It adds nothing to marks.
        if(functionResult instanceof FunctionTableResult) {
            List<String[]> dataList2Show = ((FunctionTableResult) functionResult).getTableRows();
            String tableKey = mark;
            String[][] tableData = new String[dataList2Show.size()][];
            int index = 0;
            for (String[] rowVals : dataList2Show) {
                tableData[index] = rowVals;
                index++;
            }
            webOffice.addTable(tableKey, tableData);
        }else if(functionResult instanceof FunctionStrResult){
            doReplaceText(((FunctionStrResult)functionResult).getShowStr(), obj, mark, errInfo, rptNumber, marks);
        }
    }


    private void doReplaceCondition(VarValues varValues, AnalyseWebOfficeVarEntity obj, String mark,
                                    List<String> errInfo, String rptNumber, List<WebOfficeMark> marks) {
        String varVal = varValues.getConditionVals().get(obj.getId());
        doReplaceText(varVal, obj, mark, errInfo, rptNumber, marks);

    }

    private void doReplaceDimParam(VarValues varValues, AnalyseWebOfficeVarEntity obj, String mark,
                                   List<String> errInfo, String rptNumber, List<WebOfficeMark> marks) {
        String varVal = varValues.getParamVals().get(obj.getId());
        doReplaceText(varVal, obj, mark, errInfo, rptNumber, marks);
    }

    private void doReplaceText(String varVal, AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber, List<WebOfficeMark> marks) {
        // A missing value still produces a mark, set to the empty string, so the bookmark is
        // cleared while the error is recorded.
        if (!checkVarHasVal(varVal, obj, mark, errInfo, rptNumber)) {
            varVal = "";
        }
        doLog(StringUtils.join(" doReplace rpt: ", rptNumber," || mark:",mark," || varName: ",obj.getName()
                ," || varNumber: ",obj.getNumber()," || value: ",varVal));
        marks.add(new WebOfficeMark(mark, varVal));
    }


    private void doLog(String info){
        // All replacement tracing goes through the shared web office logger with this class's log.
        AnalyzeRptWebOfficeCommon.doLog(info,log);
    }

    /**
     * 从缓存中拿变量信息
     */
    private Collection<AnalyseWebOfficeVarEntity> getVarSelInfosFromCache(AbstractFormPlugin plugin) {
        // Null when getVarDims never cached variables for this page.
        String varKeyStr = plugin.getPageCache().get("varSelInfos");
        if (varKeyStr == null) {
            return null;
        }
        // The deserialized object is returned through an unchecked cast to a collection of
        // variable entities.
        return (Collection) SerializationUtils.deSerializeFromBase64(varKeyStr);
    }


    /**
     * 获取页面选择的维度成员
     * @return 页面选择的维度成员
     */
    private Map<String, String> getDimJson(AbstractFormPlugin plugin, IDataModel thisModel) {
        // The selected page dimension members come as JSON from the dimension control and are
        // parsed into a map from dimension key to member value.
        String varValues = new AnalyseDimShowForDimBaseCtrl().getDimJson(plugin,thisModel);
        if (varValues == null) {
            return null;
        }
        return (Map) SerializationUtils.fromJsonString(varValues, Map.class);
    }

    public boolean isOffsetYearVar(String varNumber){
        // Null is false. "@BaseY" alone is false because the dot is required, while "@NextY1" and
        // "@BaseY.x" are true.
        return varNumber !=null && (varNumber.startsWith("@NextY") || varNumber.startsWith("@LastY")
                || varNumber.startsWith("@BaseY."));
    }
}
