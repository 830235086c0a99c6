/*
 * Brings the OLAP cube's aggregation setup in line with the stored dimension members.
 * lockUpgradeModel takes a named distributed lock, makes sure the model has a CM006 config row,
 * and then calls updateModel. updateModel queries every dimension of the model and that
 * dimension's members whose status is not A, and passes them to repairModelByScope. For each
 * non-shared member, repairModelByScope rebuilds the parent's aggregation factors from its direct
 * children and adjusts its storage type in OLAP; for the entity dimension it finishes with an
 * entity parent-factor repair. upgradeAllModel runs updateModel over every CM or RPT model without
 * taking the lock.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.util.OlapUtils;

public class DynamicComputingServiceHelper {
    private  static final String[] members = new String[]{"CC","ADJ","PC","IRpt","CS"};
    private  static final String[] memberss = new String[]{"EntityInput","EntityInputTraDif","TraDif","ADJE"};


    public static Long getUserId(){
        return UserUtils.getUserId();
    }

    public static void lockUpgradeModel(long modelId) {
        // The lock name is fixed rather than built from the model id, so upgrades of different
        // models also wait on each other.
        final DLock lock = DLock.create("DynamicComputingServiceHelper");
        try {
            // 尝试上锁10秒
            if (lock.tryLock(10 * 1000)) {
                // If the lock is not obtained within the wait, the body is skipped and nothing in
                // the config or cube changes.
                QFilter filter = new QFilter("model", "=", modelId);
                DynamicObject config = BusinessDataServiceHelper.loadSingle("eb_configsetting",
                        "number, model, config", new QFilter[] { filter });
                // With no config row for the model, a new CM006 row is created with config 1, and
                // its name and description come from the same resource key.
                if (null == config) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("eb_configsetting");
                    temp.set("number", "CM006");
                    temp.set("name", ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_0", "epm-eb-spread"));
                    temp.set("config", 1);
                    temp.set("description", ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_0", "epm-eb-spread"));
                    temp.set("model", modelId);
                    temp.set("modifier", DynamicComputingServiceHelper.getUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] { temp });
                } else {
                    config.set("config", Boolean.TRUE);
                }
                // The OLAP calls below address the cube by the model number, so the id is turned
                // into a number here.
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
                updateModel(modelId,model.getString("number"));
            }
        } finally {
            lock.unlock();
        }
    }

   


    /**
     * 补齐所有的模型的所有节点的因子
     */
    @Deprecated
    public static void upgradeAllModel(){
        // Only models whose reporttype equals the CM or RPT index are picked up.
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex())
                .or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_model", "id,number", new QFilter[]{appfilter});
            // Unlike lockUpgradeModel, this loop neither takes the lock nor touches the config
            // row.
            for (DynamicObject model:doc){
                long modelId = model.getLong("id");
                final String modelNum = model.getString("number");
                updateModel(modelId,modelNum);
            }
    }

    /**
     * Each dimension names its own member entity in membermodel, so members are queried from that
     * entity and filtered to this model and dimension, excluding status A. isAll is passed as
     * false, so leaf members contribute only their numbers.
     */
    private static void updateModel(long modelId,final String modelNum){

        //取模型下的所有维度
        final DynamicObjectCollection dimCollection = QueryServiceHelper.query("epm_dimension","id, " +
                        "number, membermodel",
                new QFilter("model", "=",modelId)
                        .toArray());

        for (DynamicObject dimObj :dimCollection){
            final String dimNum = dimObj.getString("number");
            final String memberform = dimObj.getString("membermodel");

            final DynamicObjectCollection memCollection = QueryServiceHelper.query(memberform,"id, number, parent.id, aggoprt, isleaf, storagetype",
                    new QFilter("model", "=",modelId)
                            .and(new QFilter("dimension","=", dimObj.getLong("id")))
                            .and(new QFilter("status","!=","A"))
                            .toArray());

            DynamicComputingServiceHelper.repairModelByScope(modelNum, dimNum, false, memCollection);
        }
    }

    /**
     * With isAll true, leaves are processed like parents and the final entity repair is skipped.
     * With false, leaves are skipped and, for the entity dimension only,
     * repairEntityWithParentFactor receives every collected number.
     */
    public static void repairModelByScope(String modelNum,String dimNum,boolean isAll,DynamicObjectCollection memCollection){
        final List<String> numbers = new ArrayList<>();
        memCollection.forEach(
                (memObject) -> {
                    final String storageType = memObject.getString("storagetype");
                    // Shared members are left out entirely. Their numbers are not collected and
                    // their factors are not repaired.
                    if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                        // The number is collected before the leaf check, so leaves still reach the
                        // entity repair list.
                        numbers.add(memObject.getString("number"));

                        //不是全量更新，又是叶子节点就不更新
                        if (!isAll && memObject.getBoolean("isleaf")) {
                            return;
                        }
                        // Children are found by scanning the same collection for rows whose
                        // parent.id equals this member's id, so only children present in
                        // memCollection count.
                        final List<DynamicObject> childrenList = memCollection.stream().filter(e -> e.getLong("parent.id") == memObject.getLong("id")).collect(Collectors.toList());
                        final List<AggFactorMetadataItem> factorList = Lists.newArrayListWithExpectedSize(childrenList.size());

                        int aggoprt;
                        final List<String> nums = new ArrayList<>(childrenList.size());
                        for (DynamicObject child : childrenList) {
                            String number = child.getString("number");
                            //排除相同子节点
                            if (nums.contains(number)) {
                                continue;
                            }
                            nums.add(number);
                            // Each child's own aggoprt becomes the operator of its factor. For
                            // example, children A with aggoprt 1 and B with aggoprt 2 give the
                            // parent two factors, in collection order.
                            aggoprt = child.getInt("aggoprt");
                            AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(number, aggoprt);
                            factorList.add(aggFactorMetadataItem);
                        }
                        final String parentNum = memObject.getString("number");
                        // The parent's factors are repaired in the cube from the deduplicated
                        // child list built above.
                        OlapServiceHelper.repairAggFactor(modelNum, dimNum, parentNum, factorList);

                        // Storage type codes 2 and 4 set the cube member to Stored and 5 sets it
                        // to DynamicCalc; any other code leaves the member's storage type
                        // untouched.
                        if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
                            OlapServiceHelper.alterMemberStorageType(modelNum, dimNum, parentNum, MemberStorageTypes.Stored);
                        } else if (storageType.equalsIgnoreCase("5")) {
                            OlapServiceHelper.alterMemberStorageType(modelNum, dimNum, parentNum, MemberStorageTypes.DynamicCalc);
                        }
                    }

                }
        );

        // This runs once after all members are handled. Because it is inside the !isAll branch,
        // the isAll value passed on is always false.
        if(!isAll){
            if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum)) {
                OlapServiceHelper.repairEntityWithParentFactor(modelNum, numbers,isAll);
            }
        }
    }
}
