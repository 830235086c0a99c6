/*
 * Static lookups against the epm_dimension table and the dimension member tables. Each method
 * builds QFilter conditions and runs them through QueryServiceHelper, BusinessDataServiceHelper's
 * cache or MemberReader. The result comes back as a single row, a list, one field turned into a
 * string, or a number. The class keeps no state, so the methods are independent of each other.
 * Several of them return an empty string, zero, false or null when no row matches, and callers
 * must tell these values apart from real results. getDimMemberInfoMap resolves the member entity
 * for each dimension number and groups the requested fields by member number.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.lang.StringUtils;

/**
 * @description 查询维度方法
 */
public class QueryDimensionServiceHelper {

    /**
     * 判断number是否在所有的维度的number中存在
     * @param number
     * @param modelid
     * @return
     */
    public static boolean checkNumber(String number ,String modelid){
        // Delegates to checkInfoInModel, matching the given number against the number field of
        // epm_dimension rows in the model.
        return checkInfoInModel("number", "number",number,"epm_dimension",modelid);
    }

    /**
     * 判断number是否在所有的维度的number中存在
     * @param selectField 要查询的字段名
     * @param filter
     * @param filvalue
     * @param form
     * @return
     */
    public static boolean checkInfoInModel(String selectField , String filter ,String filvalue ,String form,String modelid){
        // The two filters in the array are combined with AND, and the model id string is turned
        // into a long through IDUtils before comparing.
        QFilter fmodelid = new QFilter(filter, "=",filvalue);
        QFilter fmodelid2 = new QFilter("model", "=",IDUtils.toLong(modelid));
        QFilter[] filters = {fmodelid,fmodelid2};
        // Only existence is tested, so no row data is read.
        if(QueryServiceHelper.exists(form,filters)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 查询符合条件的第一条记录的字段值，没有记录时返回空串
     * @param selectField 要查询的字段名
     * @param filter
     * @param filvalue
     * @param form
     * @return
     */
    public static String search(String selectField , String filter ,String filvalue ,String form){
        QFilter fmodelid = new QFilter(filter, "=",filvalue);
        QFilter[] filters = {fmodelid};
        // "DimMetaUtil" is the algo key for the query, and the null order means "first record" is
        // whichever row the query returns first.
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil",form,selectField,filters,null);
        String result = "";
        if (dcs != null && dcs.size() > 0){
            // get(0) reads the first selected column, and String.valueOf of a null field value
            // gives the text "null" rather than the empty string.
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }


    /**
     * 获取维度表中当前账套维度的最大排序号
     * @param modId
     * @return
     */
    public static int getMaxDseq(Long modId){
        String selectFields = "dseq";
        QFilter fmodelid = new QFilter("model", "=",modId);
        QFilter[] filters = {fmodelid};
        // Sorting by "dseq desc" puts the largest sequence first: for rows with dseq 1, 3 and 7
        // the result is 7, and a model with no dimensions gives 0.
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,"dseq desc");
        int result = 0;
        if (dcs != null && dcs.size() > 0){
            result = dcs.get(0).getInt("dseq");
        }
        return result;
    }

    /**
     * 根据维度编码获取维度id
     * @param number
     * @param modId
     * @return
     */
    public static String getDimIdByNumber(String number ,String modId){
        String selectFields = "id";
        // The model id string goes through Convert.toLong, and the row must match both model and
        // number.
        QFilter fmodelid = new QFilter("model", "=", Convert.toLong(modId));
        QFilter fmodelid2 = new QFilter("number", "=",number);
        QFilter[] filters = {fmodelid,fmodelid2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,null);

        String result = "";
        if (dcs != null && dcs.size() > 0){
            // An empty string means no dimension with this number exists in the model.
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }

    /**
     * 根据维度id获取维度编码
     * @param id
     * @return
     */
    public static String getDimNumberById(String id){
        String selectFields = "number";
        // Only the id is used to match, with no model condition, so the id string is converted to
        // long through IDUtils.
        QFilter fmodelid = new QFilter("id", "=", IDUtils.toLong(id));
        QFilter[] filters = {fmodelid};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,null);

        String result = "";
        if (dcs != null && dcs.size() > 0){
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }

    /**
     * 根据维度id获取维度
     * @param dimensionId
     * @param modelId
     * @return
     */
    public static DynamicObject getDimById(Long dimensionId, String modelId){
        String selectFields = "id,number,name,membermodel,shortnumber";
        QFilter fmodelid = new QFilter("model", "=", IDUtils.toLong(modelId));
        QFilter fmodelid2 = new QFilter("id", "=", dimensionId);
        QFilter[] filters = {fmodelid,fmodelid2};
        // Requiring both model and id means an id from another model does not match.
        return  QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }

    /**
     * 根据维度排序号获取维度
     * @param seq
     * @param modelId
     * @return
     */
    public static DynamicObject getDimByDseq(int seq,Long modelId){
        String selectFields = "id,number,name,membermodel,shortnumber";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fmodelid2 = new QFilter("dseq", "=", seq);
        QFilter[] filters = {fmodelid,fmodelid2};
        // The sequence number must match exactly within the model.
        return  QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }

    /**
     * 获取默认成员id
     * @param dimid
     * @param membermodel
     * @return
     */
    public static Long getDefautDimMemId(long dimid,String membermodel){
        String selectFields = "id";
        QFilter fmodelid = new QFilter("dimension", "=", dimid);
        // A default member is one in the given member table whose membersource is "1" and whose
        // level is 2.
        QFilter fmodelid3 = new QFilter("membersource", "=", "1");
        QFilter fmodelid4 = new QFilter("level", "=", 2);
        QFilter[] filters = {fmodelid,fmodelid3,fmodelid4};
        // getLong is called directly on the queryOne result, so callers must make sure such a
        // member exists.
        return  QueryServiceHelper.queryOne(membermodel, selectFields, filters).getLong("id");
    }


    /**
     * 获取维度信息
     * @param modelId
     * @return
     */
    public static List<DynamicObject> getOthersDim(List<String> number,Long modelId) {
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        // "not in" keeps every dimension in the model whose number is not in the list.
        QFilter fmodelid2 = new QFilter("number", "not in", number);
        QFilter[] filters = {fmodelid,fmodelid2};
        return QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,null);
    }

    /**
     * 获取当前维度的其他信息
     * @param modelId
     * @param number
     * @return
     */
    public static DynamicObject getMsgByNumber(long modelId, String number){
        // Besides the fields used elsewhere, this query also returns fieldmapped.
        String selectFields = "dseq,membermodel,id,name,number,fieldmapped";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fmodelid2 = new QFilter("number", "=", number);
        QFilter[] filters = {fmodelid,fmodelid2};
        return QueryServiceHelper.queryOne("epm_dimension",selectFields,filters);
    }
    /**
     * 检查是否有内部公司
     * @param modelId
     * @return
     */
    public static boolean checkIcEnt(long modelId) {
        // The aggregate count(*) is aliased as num so the single result row can be read by name.
        String selectFields = "count(*) as num";
        // Members whose membersource is not "1" are counted in the internal company member tree;
        // one such member is enough for true.
        QFilter fmodelid2 = new QFilter("membersource", "!=", "1");
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelid2,fmodelid};
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("DimMetaUtil",SysDimensionEnum.InternalCompany.getMemberTreemodel(),selectFields,filters,null);
        int num = 0;
        if (dcs2 != null && dcs2.size() > 0){
            // The aggregate value is converted through toString and parseInt, so the method does
            // not depend on the numeric type returned.
            num = Integer.parseInt(dcs2.get(0).get("num").toString());
        }
        return num>0;
    }

    public static boolean isExitDimension(long modelId, String number){
        // 判断该number的维度是否存在
        String selectFields = "dseq,membermodel,id,name,number";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fmodelid2 = new QFilter("number", "=", number);
        QFilter[] filters = {fmodelid,fmodelid2};
        // The method only tests whether queryOne returned a row; the selected fields are not read.
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_dimension",selectFields,filters);
        return  dcs != null? true : false;
    }

    /**
     * 通过维度编码获取维度成员
     * @param modelId
     * @param number
     * @param entityName
     * @return
     */
    public static DynamicObject getMemberMsgByNumber(long modelId, String number, String entityName) {
        String selectFields = "id,number,name,isleaf,longnumber,storagetype,parent";
        QFilter qFilter = new QFilter("model", "=", modelId);
        // and() chains the conditions into one QFilter, and members stored as shared copies are
        // left out, so a number matches its non-shared member.
        qFilter.and("number", "=", number);
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        QFilter[] filters = {qFilter};
        // The row is loaded through the business data cache from the member table named by
        // entityName.
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
    }

    public static DynamicObject getMsgByDimId(Object dimId) {
        String selectFields = "model,membermodel";
        // dimId may be any object that IDUtils.toLong accepts.
        QFilter fmodelid = new QFilter("id", "=",IDUtils.toLong(dimId));
        QFilter[] filters = {fmodelid};
        return QueryServiceHelper.queryOne("epm_dimension",selectFields,filters);
    }

    public static String getModelNumber(long modelId){
        // The model number is resolved from the id by MemberReader.
        return MemberReader.findModelNumberById(modelId);
    }

    public static List<DynamicObject> getUserDefineDim(Long modelId) {
        // 获取模型下除固定维度以外的自定义维度
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        // ISSYSDIMENSION "0" keeps only the dimensions that are not system dimensions.
        QFilter fliter2 =  new QFilter("ISSYSDIMENSION", "=", "0");
        QFilter[] filters = {fmodelid,fliter2};
        return QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,null);
    }

    public static String[] getparent(String fid,String entityName){
        //根据父id查找长编码和层级
        QFilter qf = new QFilter("id","=",IDUtils.toLong(fid));
        QFilter[] qfs = {qf};
        String selectFields = "longnumber,level";
        // The query passes an empty algo key, and a row with the given id must exist, because
        // dcs.get(0) is read without a size check.
        DynamicObjectCollection dcs = QueryServiceHelper.query("",entityName, selectFields,qfs,null);

        String Flongnumber = dcs.get(0).getString("longnumber");
        // The level is returned as a string, so the array holds {longnumber, level}.
        String Flevel = String.valueOf(dcs.get(0).getInt("level"));

        return new String[]{Flongnumber,Flevel};
    }

    public static List<Long> getdimensionIds(Long model) {
        // The model is matched through "model.id" rather than "model".
        QFilter qf = new QFilter("model.id","=",model);
        QFilter[] qfs = {qf};
        String selectFields = "id";
        DynamicObjectCollection dcs = QueryServiceHelper.query("","epm_dimension", selectFields,qfs,null);
        List<Long> list = new ArrayList<>();
        // Ids are added in the order the query returns them; a model with no dimensions gives an
        // empty list.
        dcs.forEach(p -> list.add(p.getLong("id")));
        return list;
    }

    public  static  int getMaxDSeq(Long parentselectid,String entityname){
        QFilter fdimenId = new QFilter("parent", "=", parentselectid);
        QFilter[] filters = {fdimenId};
        // Children of the parent are sorted by dseq in ascending order, so the last row holds the
        // maximum: for dseq 2, 5 and 9 the result is 9, and a parent with no children gives 0.
        DynamicObjectCollection dcs = QueryServiceHelper.query("",entityname,"dseq",filters,"dseq");
        if(dcs != null){
            if(dcs.size() == 0){
                return 0;
            }
            return dcs.get((dcs.size()-1)).getInt("dseq");
        }else{
            return 0;
        }
    }

    /**
     * 根据成员表和成员id查询明细
     */
    public static DynamicObject getMemMsgById(String memId , String membermodel){
        String selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level";
        // Only the entity member tree has the cslscheme field, and the table name is compared
        // without regard to case.
        if("epm_entitymembertree".equalsIgnoreCase(membermodel)){
            selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level,cslscheme";
        }
        QFilter qf1 = new QFilter("id","=",IDUtils.toLong(memId));
        QFilter[] filters = {qf1};
        return QueryServiceHelper.queryOne(membermodel,selectFields,filters);
    }

    public static long getParentId(long modelId, String entityName,String parentNum,String algoNmae) {
        long parentid = 0l;
        String selectFields = "id";
        QFilter filter1 = new QFilter("number","=",parentNum);
        QFilter filter2 = new QFilter("model.id","=",modelId);
        QFilter[] filters = {filter1,filter2};
        // The caller supplies the algo key, and the empty order string leaves the rows unsorted.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae,entityName,selectFields,filters,"");
        // The id is taken only when exactly one member has this number in the model; no match or
        // several matches leave 0.
        if (dcs != null && dcs.size() == 1){
            parentid = dcs.get(0).getLong("id");
        }
        return parentid;
    }

    /**
     * 获取组织成员name和number的Map，key:number val:name
     * @param numbers 组织number
     * @return
     */
    public static Map<String,String> getOrgNameByNum(long modelid, String[] numbers){
        QFilter qf1 = new QFilter("number","in",numbers);
        QFilter qf2 = new QFilter("model","=",modelid);
        QFilter[] filters = {qf1,qf2};
        // When two rows share a number, the later one overwrites the earlier in the map.
        DynamicObjectCollection docs = QueryServiceHelper.query("epm_entitymembertree", "name,number", filters);
        Map<String,String> map = new HashMap<>();
        for (DynamicObject obj : docs){
            map.put(obj.getString("number"),obj.getString("name"));
        }
        return map;
    }

    /**
     * 忽略大小写
     * @param number
     * @param modelid
     * @return
     */
    public static String getDimNumberEgnoreCase(String number, long modelid){
        // The candidate dimension numbers are the values of the model's short-number-to-number
        // map, which is looked up through the model number.
        Collection<String> dimNums = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelid)).values();
        for(String realnumber : dimNums){
            // Both sides are lowercased with the default locale and the first match is returned;
            // number must not be null, and null is returned when nothing matches.
            if(realnumber.toLowerCase(Locale.getDefault()).equals(number.toLowerCase(Locale.getDefault()))){
                return realnumber;
            }
        }
        return null;
    }


    public static Map<String, Map<String, Map<String, Object>>> getDimMemberInfoMap(long modelid, Map<String, List<String>> dimNumbers, boolean onlyLeaf) {
        // The outer key is the dimension number, the middle key is the member number, and the
        // inner map goes from field name to value.
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(dimNumbers.size());
        QFilter qFilter = new QFilter("model", "=", modelid);
        QFilter qFilter1 = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
        // The leaf condition is added to the shared qFilter once, so it applies to the query of
        // every dimension.
        if(onlyLeaf){
            qFilter.and("isleaf", "=", true);
        }
        for (Map.Entry<String, List<String>> entry : dimNumbers.entrySet()){
            String dim = entry.getKey();
            List<String> value = entry.getValue();
            // Each dimension number is mapped to the member entity that holds its members.
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            Map<String, Map<String, Object>> dimInfo = new HashMap<>(16);
            // The field list comes from List.toString with the brackets stripped:
            // ["number","name"] gives "[number, name]" and then "number, name". The field list
            // must include number, because rows are keyed by it, and try-with-resources closes the
            // DataSet after each dimension.
            try (DataSet dset = QueryServiceHelper.queryDataSet("bcm", entity, StringUtils.strip(value.toString(), "[]"),
                    new QFilter[]{qFilter, qFilter1}, null)) {
                while(dset.hasNext()){
                    Row row = dset.next();
                    Map<String, Object> temp = new HashMap<>(value.size());
                    for(String field : value){
                        temp.put(field, row.get(field));
                    }
                    // If two rows share a member number, the later row replaces the earlier one.
                    dimInfo.put(row.getString("number"), temp);
                }
            }
            // A dimension whose query returns no rows is still added, with an empty map.
            result.put(dim, dimInfo);
        }
        return result;
    }
}
