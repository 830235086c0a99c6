/*
 * Switches a model's dimensions between dynamic and stored calculation, keeping the member records
 * and the OLAP cube in step. setDynamicModel flags each dimension record and hands its number to
 * setDynamicDim or unSetDynamicDim. setDynamicDim asks getCanChangeIds which parent members
 * qualify and marks them dynamic, while unSetDynamicDim turns every dynamic member back into a
 * stored one. Each dimension's member changes run in their own transaction, and the dimension
 * flags are saved in one batch after the loop.
 */
package kd.epm.eb.ebBusiness.olap.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.MemberTreeNode;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class DynamicOlapHelper {

    /**
     * An empty cube falls back to the model's number, so callers may pass null or an empty string
     * and still address the model's OLAP cube.
     */
    public static void setDynamicModel(long modelId,String cube,boolean isDynamic){
        if (StringUtils.isEmpty(cube)){
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId,"epm_model","number");
            cube = model.getString("number");
        }

        List<DynamicObject> changeDim = new ArrayList<>();

        // The five-dimension exclusion applies only when switching on; switching off flags every
        // dimension of the model false and restores its dynamic members.
        for (DynamicObject dim:BusinessDataServiceHelper.load("epm_dimension", "id,number,membermodel,isexcdycompute", new QFilter[]{new QFilter("model","=",modelId)})){
            String membermodel = dim.getString("membermodel");
            // 不包含Entity、Year、Period、Scenario、Currency
            if (isDynamic && (DimEntityNumEnum.ENTITY.getEntityNum().equals(membermodel)
                    ||DimEntityNumEnum.YEAR.getEntityNum().equals(membermodel)
                    ||DimEntityNumEnum.PERIOD.getEntityNum().equals(membermodel)
                    ||DimEntityNumEnum.SCENARIO.getEntityNum().equals(membermodel)
                    ||DimEntityNumEnum.CURRENCY.getEntityNum().equals(membermodel))){
                continue;
            }
            // 是否动态计算
            String number = dim.getString("number");
            dim.set("isexcdycompute", isDynamic);
            changeDim.add(dim);

            if (isDynamic) {

                setDynamicDim(modelId, cube, number);
            } else {

                unSetDynamicDim(modelId, cube, number);
            }
        }
        // Reached only after every dimension's members were changed; an exception from
        // setDynamicDim or unSetDynamicDim skips this save while earlier dimensions' transactions
        // stay committed.
        if (!changeDim.isEmpty()){
            SaveServiceHelper.save(changeDim.toArray(new DynamicObject[0]));
        }

    }



    /**
     * Loads the member tree with storagetype and aggoprt attached to each node, then sets the
     * qualifying parents to dynamic in both the member entity and the OLAP cube; nothing is
     * changed when none qualify.
     */
    public static void setDynamicDim(long modelId,String cube,String dimnum){
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnum);
        Map<Long, MemberTreeNode> membersMap = TreeStructureServiceHelper.getAllMember(entity,modelId,Pair.onePair(
                (Supplier<String>) ()->"storagetype,aggoprt,",(Function<DynamicObject, Map<String,Object>>) obj -> {
                    Map<String,Object> map = new HashMap<>();
                    map.put("storagetype",obj.getString("storagetype"));
                    map.put("aggoprt",obj.getString("aggoprt"));
                    return map;
                }));
        List<Long> ids = getCanChangeIds(membersMap);
        if (ids.isEmpty()) return;
        DynamicObject[] mbs = BusinessDataServiceHelper.load(entity,"number,storagetype",new QFilter[]{new QFilter("dimension.number", "=", dimnum),new QFilter("id", "in",ids)});
        try (TXHandle tx = TX.required()){
            try {
                for (DynamicObject mb:mbs){
                    // The member numbered like the dimension itself, its root, keeps its storage
                    // type.
                    if(dimnum.equals(mb.getString("number")))continue;
                    //动态
                    mb.set("storagetype", StorageTypeEnum.DYNAMIC.index);

                    //olap上也改变
                    OlapServiceHelper.alterMemberStorageType(cube,dimnum, mb.getString("number"), MemberStorageTypes.DynamicCalc);
                }
                SaveServiceHelper.update(mbs);
            }catch (Throwable e){
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }


    }

    /**
     * Loads every member of the dimension stored as dynamic and sets each, except the root, to
     * STORAGE in the entity and Stored in OLAP; members that were UNSHARE before come back as
     * STORAGE, since the earlier type is not recorded.
     */
    public static void unSetDynamicDim(long modelId,String cube,String dimnum){
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnum);
        DynamicObject dim = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),new QFilter("number", "=", dimnum)});
        DynamicObject[] mems = BusinessDataServiceHelper.load(entity,"number,storagetype",new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dim.get("id")),
                new QFilter("storagetype", "=", StorageTypeEnum.DYNAMIC.index)});
        if (mems == null || mems.length <=0)return;
        try (TXHandle tx = TX.required()){
            try {
                for (DynamicObject mb:mems){
                    if(dimnum.equals(mb.getString("number")))continue;
                    mb.set("storagetype",StorageTypeEnum.STORAGE.index);

                    //olap上也改变
                    OlapServiceHelper.alterMemberStorageType(cube,dimnum, mb.getString("number"), MemberStorageTypes.Stored);
                }
                SaveServiceHelper.update(mems);
            }catch (Throwable e){
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * A member qualifies only with children, its own type STORAGE or UNSHARE, and every child's
     * operator ADD, SUBSTRACT, SKIP or NONE: a STORAGE parent with ADD and SKIP children is
     * returned, the same parent with one child using another operator is not, and leaves never
     * are.
     */
    private static List<Long> getCanChangeIds(Map<Long, MemberTreeNode> membersMap){
        List<Long> ids = new ArrayList<>();
        for (MemberTreeNode m:membersMap.values()){
            boolean canChange = m.getChildren() != null && !m.getChildren().isEmpty();
            if (canChange){
                // 存储类型须为存储或不共享。
                String st = m.getData().get("storagetype").toString();
                canChange = StorageTypeEnum.STORAGE.index.equals(st) || StorageTypeEnum.UNSHARE.index.equals(st);
            }
            if (canChange) {
                for (MemberTreeNode c : m.getChildren()) {
                    // 下级汇总方式须为加、减、忽略或无。
                    String agg = c.getData().get("aggoprt").toString();
                    canChange = AggOprtEnum.ADD.sign.equals(agg) ||
                            AggOprtEnum.SUBSTRACT.sign.equals(agg) ||
                            AggOprtEnum.SKIP.sign.equals(agg) ||
                            AggOprtEnum.NONE.sign.equals(agg)
                    ;
                    if (!canChange) break;
                }
            }

            if (canChange){
                ids.add(m.getId());
            }
        }
        return ids;
    }
}
