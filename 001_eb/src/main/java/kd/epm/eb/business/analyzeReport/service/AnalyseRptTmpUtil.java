/*
 * Supports analysis report templates: it builds the template header and variable-selection records
 * for the caller to save, and it loads the variables configured for a template. queryVarSel fills
 * two indexes, variable ids grouped by type and keys grouped by variable id. getVarSels turns
 * those indexes into display maps, which the setEntryValue methods put into table rows.
 * getRefDimGroupIds follows member-quote references level by level down to dimension groups. The
 * last three methods keep the last-used value of each variable per template in table
 * t_eb_varvaluserrecord through direct SQL.
 */
package kd.epm.eb.business.analyzeReport.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Holds no state, so the one shared instance can be used by any caller.
 */
public class AnalyseRptTmpUtil {

    /**
     * Holder idiom: the JVM creates the instance when InnerClass is first touched, which is the
     * first getInstance call, and class initialization makes that creation happen once even across
     * threads.
     */
    private static class InnerClass{
        private static AnalyseRptTmpUtil instance = new AnalyseRptTmpUtil();

    }

    public static AnalyseRptTmpUtil getInstance(){
        return InnerClass.instance;
    }

    private AnalyseRptTmpUtil(){

    }

    /**
     * 获取模板中的标签变量
     * @param bookmarks webOffice跟随的标签
     * @return
     */
    public Set<String> getBookMarkVar(List<String> bookmarks){
        // Empty or null marks are dropped and the set removes repeats, so ["a","","a","b"] yields
        // {a,b}.
        Set<String> returns = new HashSet<>(16);
        for(String mark : bookmarks){
            if (StringUtils.isEmpty(mark)) {
                continue;
            }
            returns.add(mark);
        }
        return returns;
    }

    /**
     * 获取要保存的模板基础信息
     * @param rptTemp
     * @param thisModel
     * @return
     */
    public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp, IDataModel thisModel){
        Collection<DynamicObject> needSaveRpts = new ArrayList<DynamicObject>(16);
        // If the template already exists, only name, description, modifier, modify date and share
        // users are overwritten; number, model, business model, status and creator keep their
        // stored values.
        if (QueryServiceHelper.exists("eb_analysereporttemplate", rptTemp.getRptTemp().getId())) {
            DynamicObject load = BusinessDataServiceHelper.loadSingle(rptTemp.getRptTemp().getId(), "eb_analysereporttemplate");
            load.set("name", rptTemp.getRptTemp().getName());
            load.set("description", rptTemp.getRptTemp().getDescription());
            load.set("modifier", UserUtils.getUserId());
            load.set("modifydate", TimeServiceHelper.now());
            load.set("shareusers",thisModel.getValue("shareusers"));
            needSaveRpts.add(load);
        } else {
            // A new record takes the id carried by the entity, so the caller's id becomes the
            // saved id, and it starts with status 1.
            DynamicObject varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysereporttemplate");
            varObj.set("id", rptTemp.getRptTemp().getId());
            varObj.set("number", rptTemp.getRptTemp().getNumber());
            varObj.set("name", rptTemp.getRptTemp().getName());
            varObj.set("description", rptTemp.getRptTemp().getDescription());
            varObj.set("model", rptTemp.getRptTemp().getModelid());
            varObj.set("status", 1);
            varObj.set("bizmodel", rptTemp.getRptTemp().getBizModelid());
            varObj.set("creater", UserUtils.getUserId());
            varObj.set("createdate",TimeServiceHelper.now());
            varObj.set("modifier", UserUtils.getUserId());
            varObj.set("modifydate", TimeServiceHelper.now());
            varObj.set("shareusers",thisModel.getValue("shareusers"));
            needSaveRpts.add(varObj);
        }
        // The result always holds one object, and nothing is written to the database here; the
        // caller does the saving.
        return needSaveRpts;
    }

    /**
     * 获取标签中存在的模板变量
     * @param varSelEntity
     * @param bookMarks
     * @return
     */
    public Collection<DynamicObject> getVarSelFromWebOffice(DynamicObjectCollection varSelEntity, Set<String> bookMarks){
        Collection<DynamicObject> returns = new ArrayList<DynamicObject>(16);
        // Empty or null input returns an empty list, not null, unlike getSaveDataVarSel.
        if(varSelEntity ==null || varSelEntity.size()==0){
            return returns;
        }

        if(bookMarks==null || bookMarks.size()==0){
            return returns;
        }

        for(DynamicObject dynamicObject: varSelEntity){
            String varKey = dynamicObject.getString("varselkey");
            // A selection row is kept only when its key appears among the bookmarks, so variables
            // whose bookmark was removed from the document are dropped; the input order is kept.
            if(!bookMarks.contains(varKey)){
                continue;
            }
            returns.add(dynamicObject);
        }

        return returns;
    }

    /**
     * 变量要保存的业务列表
     * @param rtpTempId
     * @param varSelEntity
     * @return
     */
    public Collection<DynamicObject> getSaveDataVarSel(Long rtpTempId ,Collection<DynamicObject> varSelEntity){
        // Returns null, not an empty list, when there is nothing to convert, so callers must check
        // for null.
        if(varSelEntity ==null || varSelEntity.size()==0){
            return null;
        }
        DynamicObject varObj = null ;
        Collection<DynamicObject> needSaveRpts = new ArrayList<DynamicObject>(16);
        for (DynamicObject dynamicObject : varSelEntity) {
            // Each row gets a fresh object with no id set here; rpttemp links it back to the
            // template being saved.
            varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysevarsel");
            varObj.set("varkey", dynamicObject.getString("varselkey"));
            varObj.set("var", dynamicObject.getLong("varidsel"));
            varObj.set("vartype", dynamicObject.getString("vartypesel"));
            varObj.set("rpttemp", rtpTempId);
            needSaveRpts.add(varObj);
        }
        return needSaveRpts;
    }


    /**
     * 将变量及对应的动态对象标识存起来
     * @param varId
     * @param varType
     * @param varKey
     * @param varTypeMap
     * @param varIdKeys
     */
    public void putMap(Long varId , String varType,String varKey,Map<String,List<Long>> varTypeMap ,Map<Long,List<String>> varIdKeys){
        // Both lists are appended, not replaced, so ids can repeat: putMap(7,"X","k1") then
        // putMap(7,"X","k2") gives X→[7,7] and 7→[k1,k2].
        List<Long> varTypes = varTypeMap.get(varType);
        if(varTypes == null){
            varTypes =new ArrayList<Long>(16);
        }
        varTypes.add(varId);
        // The put is needed when the list was just created; for an existing list it stores the
        // same reference again.
        varTypeMap.put(varType, varTypes);
        List<String> varIdKey = varIdKeys.get(varId);
        if(varIdKey == null){
            varIdKey =new ArrayList<String>(16);
        }
        varIdKey.add(varKey);
        varIdKeys.put(varId,varIdKey);
    }

    /**
     * 根据模板获取模板配置的变量信息
     * @param modleid
     * @param templateid
     * @return
     */
    public Map<String,List<Long>> queryVarSel(Long modleid,Long templateid,Map<Long,List<String>> out_map) {

        // Besides the returned type index, each row also adds its key to out_map, so out_map must
        // be a non-null mutable map.
        Map<String,List<Long>> varTypeMap = new HashMap<String,List<Long>>(16);
        String selectFields = "var.id,vartype,varkey";

        // Rows are selected only by template id.
        QFilter qf = new QFilter("rpttemp", "=", templateid);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_analysevarsel", selectFields,qf.toArray(), null)){
            Row row;
            while (ds.hasNext()) {
                row = ds.next();
                putMap(row.getLong("var.id"),row.getString("vartype"),row.getString("varkey"),varTypeMap,out_map);
            }
        }
        return varTypeMap;
    }

    /**
     * 根据变量类型及变量id获取模板配置的变量信息
     * @param varTypeMap
     * @param varIdKeys
     * @return
     */
    public List<Map<String, String>> getVarSels(Map<String,List<Long>> varTypeMap,Map<Long,List<String>> varIdKeys) {
        List<Map<String, String>> lists = new ArrayList<Map<String, String>>(10);

        if (varTypeMap == null || varTypeMap.size() == 0) {
            return lists;
        }
        if (varIdKeys == null || varIdKeys.size() == 0) {
            return lists;
        }

        // Each variable type is read from its own metadata entity, so one query runs per type and
        // the results are joined in map order.
        for(Map.Entry<String,List<Long>> varTypes : varTypeMap.entrySet()){
            lists.addAll(getVarSel(varTypes.getKey(),varTypes.getValue(),varIdKeys));
        }
        return lists;
    }

    /**
     * 根据变量类型 和对应的变量id 获取模板配置的变量信息
     * @param varType
     * @param varIds
     * @param varIdKeys
     * @return
     */
    private List<Map<String, String>> getVarSel(String varType,List<Long> varIds,Map<Long,List<String>> varIdKeys) {

        List<Map<String, String>> lists = new ArrayList<Map<String, String>>(10);

        if(varIds==null || varIds.size()==0){
            return lists;
        }
        if (varIdKeys == null || varIdKeys.size() == 0) {
            return lists;
        }
        
        // Repeated ids from putMap do no harm inside an IN filter.
        QFBuilder qfilter = new QFBuilder("id", "in", varIds);
        // The type number picks the entity to read through VariableTypeEnum, so a type with no
        // enum entry cannot be resolved here.
        try(DataSet ds=QueryServiceHelper.queryDataSet(this.getClass().getName(), VariableTypeEnum.getVariableTypeByNumber(varType).getMetadata(), "id,number,name", qfilter.toArray(), null)){
            Row row;
            //填充对应的模板变量信息
            while (ds.hasNext()){
                row = ds.next();
                List<String> varIdKey = varIdKeys.get(row.getLong("id"));
                // A found record with no key in varIdKeys gives no output.
                if(varIdKey ==null){
                    continue;
                }
                // One map is built for each key bound to the variable, so variable 7 with keys k1
                // and k2 yields two maps that differ only in "varkey".
                for(String varId_Key : varIdKey) {
                    Map<String, String> map = new HashMap<>(8);
                    // All values are stored as strings, ids included.
                    map.put("id", row.getString("id"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("type", varType);
                    map.put("varkey", varId_Key);
                    lists.add(map);
                }
            }
        }
        return lists;
    }

    /**
     * 获取变量信息 以进行变量动态列表展示
     * @param info
     * @param varLst
     * @return
     */
    public TableValueSetter setEntryValueSet(AnalyseRptEntity info,List<Map<String, String>> varLst){
        if(varLst==null ||
                varLst.size()==0){
            // Returns null rather than an empty setter when there are no variables.
            return null;
        }
        // Each row's values must stay in the same order as these field names.
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"varid", "varname", "varnumber", "vartype","vartypenumber"});
        for(Map<String, String> vars : varLst){
            // The vartype column gets the raw type number, while the last column gets the name
            // that VariableTypeEnum gives that type.
            tableValueSetter.addRow(new Object[]{vars.get("id"), vars.get("name"),vars.get("number"), vars.get("type"),VariableTypeEnum.getVariableTypeByNumber(vars.get("type")).getName()});
        }
        return tableValueSetter;
    }

    /**
     * 获取所有已配置的变量信息 以进行变量动态列表展示
     * @param varLst
     * @return
     */
    public TableValueSetter setEntryValueSel(List<Map<String, String>> varLst){

        if(varLst==null){
            // Null is treated as empty, so this method always returns a setter, possibly with no
            // rows.
            varLst = new ArrayList<>(16);
        }
        //获取所有已配置的变量信息 以进行变量动态列表展示
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"varidsel", "varnamesel", "varnumbersel", "vartypesel","varselkey","vartypenumbersel"});
        for(Map<String, String> vars : varLst){
            tableValueSetter.addRow(new Object[]{vars.get("id"), vars.get("name"),vars.get("number"), vars.get("type"),vars.get("varkey"),VariableTypeEnum.getVariableTypeByNumber(vars.get("type")).getName()});
        }
        return tableValueSetter;
    }
    
    
    /**
     * 获取单个来源引用的维度组ID
     * @param sourceId
     * @param typeVal
     * @return
     */
    public Set<Long> getRefDimGroupIds(Long sourceId, int typeVal){
    	// Wraps the one id in a set and uses the multi-source version.
    	return getRefDimGroupIds(Sets.newHashSet(sourceId),typeVal);
    }

    /**
     * 获取多个来源引用的维度组ID
     * @param sourceId
     * @param typeVal
     * @return
     */
    public Set<Long> getRefDimGroupIds(Set<Object> sourceId, int typeVal){
        // The chain of reference levels depends on typeVal: 1 gives report function → judge
        // condition → dimension group, 2 gives judge condition → dimension group, and any other
        // value gives dimension group only.
        List<MemberTypeEnum> quoteTypes = new ArrayList<MemberTypeEnum>(16);
        if (typeVal == 1) {
            quoteTypes.add(MemberTypeEnum.RPTFUNCTION);
            quoteTypes.add(MemberTypeEnum.JUDGECONDITION);
        } else if (typeVal == 2) {
            quoteTypes.add(MemberTypeEnum.JUDGECONDITION);
        }
        quoteTypes.add(MemberTypeEnum.DIMGROUP);
        
        MemberQuote memberQuote = MemberQuote.get();
        // Level 0 holds the sources and level k+1 collects ids of quoteTypes[k], so there is one
        // more level than there are types.
        List<Set<Object>> allQuoteIds = new ArrayList<>(quoteTypes.size());
        allQuoteIds.add(sourceId);

        for(int i=0;i< quoteTypes.size();i++){
            allQuoteIds.add(new HashSet<>(16));
        }

        // 逐级查询引用，每级的引用结果作为下一级查询的来源
        for (int i = 0; i< quoteTypes.size(); i++){
            // Level i is queried only after every earlier step has added to it, and only the entry
            // under key 0L of the result is read.
            Map<String, Set<Long>> tempQuoteInfo = memberQuote.queryQuote(allQuoteIds.get(i)).get(0L);
            if (tempQuoteInfo != null){
                // References of every later type are collected too, so a source that points
                // straight at a dimension group skips the middle levels. With typeVal 1, the
                // source's report functions go to level 1, its judge conditions to level 2 and its
                // dimension groups to level 3; level 1 and level 2 are then queried in turn.
                for (int j=i; j< quoteTypes.size(); j++){
                    MemberTypeEnum type = quoteTypes.get(j);
                    Set<Long> refIds = tempQuoteInfo.get(String.valueOf(type.getType()));
                    if (refIds != null) {
                        allQuoteIds.get(j + 1).addAll(refIds);
                    }
                }
            }
        }

        // Only the last level, the dimension groups reached by any path, is returned.
        return IDUtils.toLongs(allQuoteIds.get(allQuoteIds.size() - 1));
    }

    /**
     * 添加变量值使用记录
     * @param templateId
     * @param varValMap
     */
    public void addVarValUserRecord(Long templateId, Map<Long, Long> varValMap){
        // An empty map returns before the delete, so the template's previous records stay.
        if (varValMap == null || varValMap.isEmpty()) {
            return;
        }
        String delSql = "delete from t_eb_varvaluserrecord where fsourceid = " + templateId;
        String insertSql = "insert into t_eb_varvaluserrecord(fid,fsourceid,fvarid,fvarvalid) values(?,?,?,?)";

        List<Object []> allValParams = new ArrayList<>(varValMap.size());
        // Each pair becomes one row with a new global id; the array order matches the insert's
        // column list.
        varValMap.forEach((varId,varValId) -> {
            Object[] valParams = new Object[4];
            valParams[0] = GlobalIdUtil.genGlobalLongId();
            valParams[1] = templateId;
            valParams[2] = varId;
            valParams[3] = varValId;
            allValParams.add(valParams);
        });

        // The delete and the inserts run in their own new transaction; any failure marks it for
        // rollback and rethrows, so the old records are not lost without the new ones being
        // written.
        try(TXHandle tx = TX.requiresNew("addVarValUserRecord")){
            try{
                DB.execute(BgFormConstant.DBROUTE,delSql);
                DB.executeBatch(BgFormConstant.DBROUTE,insertSql,allValParams);
            }catch (Throwable e){
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取变量值使用记录
     * @param templateId
     * @return  key: varId   value: varValId
     */
    public Map<Long,Long> getVarValUserRecord(Long templateId){
        Map<Long,Long> result = new HashMap<>(16);
        // If several rows share a variable id, the last one read wins in the map; a template with
        // no records gives an empty map.
        String sql = "select fvarid,fvarvalid from t_eb_varvaluserrecord where fsourceid = " + templateId;

        try(DataSet dataSet = DB.queryDataSet("getVarValUserRecord",BgFormConstant.DBROUTE,sql)){
            for (Row row : dataSet){
                result.put(row.getLong("fvarid"),row.getLong("fvarvalid"));
            }
        }
        return result;
    }

    /**
     * 删除变量值使用记录
     * @param tempIds
     */
    public void delVarValUserRecord(Collection<Long> tempIds){
        if (tempIds == null || tempIds.isEmpty()){
            return;
        }

        // One placeholder is built per id and the ids are passed as parameters in the same order.
        String sql = "delete from t_eb_varvaluserrecord where fsourceid in("+ SqlBatchUtils.getBatchParamsSql(tempIds.size()) +")";
        DB.execute(BgFormConstant.DBROUTE,sql,tempIds.toArray());
    }
}
