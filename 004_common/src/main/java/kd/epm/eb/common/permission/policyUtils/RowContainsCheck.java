/*
 * Rejects a save when two rows with the same permission, ignoring the inherit-to-children bit,
 * cover each other in every dimension. Rows are compared in pairs using the record that
 * ModifiedCheck stored and MustInputCheck filled. Rows are read by index 0 to n-1, which matches
 * the keys MustInputCheck writes. The first matching pair produces an error naming both rows'
 * members and returns false.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 同行明细记录包含判断
 * <p>
 * 逐行判断，行数多时会有性能影响
 */
public class RowContainsCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {
        // Start time for the elapsed-time line printed at each exit.
        long time1 = System.currentTimeMillis();
        //每行之间判断包含，暂时不包含界面多余的记录，考虑到去除'或'/'和'关系记录后重新组合的。
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        if (toSavePermRecrod != null) {

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(args.getModelId());

            Long bizCtrlRangeId = args.getBizCtrlRangeId();
            Map<String, Long> views = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);


            List<String> dimNums = args.getDimNums();
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecrod.getAllDetailRecords();
            List<DimMembPermDetailRecord[]> detailRecordList = new ArrayList<>(allDetailRecords.values());
            // This list is used only to test whether there are any rows.
            if (!detailRecordList.isEmpty()) {
                PermGroupEnum permGrop = toSavePermRecrod.getPermGrop();
                boolean managerPerm = permGrop == PermGroupEnum.MANAGER;
                // Every unordered pair is checked once; with 3 rows the pairs are (0,1), (0,2) and
                // (1,2).
                for (int i = 0; i < allDetailRecords.size(); i++) {
                    //若包含存包含关系权限的也表 则表示具备包含子权限
                    DimMembPermDetailRecord[] rowRecord1 = allDetailRecords.get(i);
                    // The first cell's value stands for the whole row, because MustInputCheck
                    // writes the same byte to every cell of a row.
                    byte permVal1 = rowRecord1[0].getPermVal();
                    // Manager permissions always count as covering children. Data permissions
                    // cover them only when the inherit bit is set, and that bit is then cleared so
                    // that it does not affect the comparison of the two values.
                    boolean containChild1 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal1);
                    permVal1 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal1, false);
                    l1:
                    for (int j = i + 1; j < allDetailRecords.size(); j++) {
                        DimMembPermDetailRecord[] rowRecord2 = allDetailRecords.get(j);
                        byte permVal2 = rowRecord2[0].getPermVal();
                        boolean containChild2 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal2);
                        permVal2 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal2, false);
                        //权限值一样的
                        if (permVal1 == permVal2) {
                            //判断每一维度的包含
                            for (int z = 0; z < dimNums.size(); z++) {
                                String dimNum = dimNums.get(z);
                                Long viewId = views.get(dimNum);
                                DimMembPermDetailRecord record1 = rowRecord1[z];
                                DimMembPermDetailRecord record2 = rowRecord2[z];

                                // A member cell compared with a combination cell never counts as
                                // covering, so the whole pair is skipped.
                                if (record1.isMember() && record2.isMember()) {
                                    //都是成员，判断成员的包含关系
                                    Member member1 = modelCacheHelper.getMember(dimNum, viewId, record1.getMemberId());
                                    Member member2 = modelCacheHelper.getMember(dimNum, viewId, record2.getMemberId());
                                    if (!DimMembPermUtil.checkMembersContains(member1, member2, containChild1, containChild2)) {
                                        continue l1;
                                    }
                                } else if (record1.isMember() || record2.isMember()) {
                                    //存在不是同时成员的，则不包含，直接跳过该行
                                    continue l1;
                                } else {
                                    //都是组合，若不相同 直接跳过该行
                                    if (!record1.getMemberId().equals(record2.getMemberId())) {
                                        continue l1;
                                    }
                                }
                            }

                            //若维度判断都包含，则抛错
                            StringBuilder sb1 = new StringBuilder();
                            StringBuilder sb2 = new StringBuilder();
                            for (int z = 0; z < dimNums.size(); z++) {
                                String dimNum = dimNums.get(z);
                                Long viewId = views.get(dimNum);
                                sb1.append(selMemberName(rowRecord1[z], dimNum, viewId, modelCacheHelper, memberPropCache)).append(',');
                                sb2.append(selMemberName(rowRecord2[z], dimNum, viewId, modelCacheHelper, memberPropCache)).append(',');
                            }
                            // Drops the trailing comma. Each builder holds at least one entry
                            // whenever there is at least one dimension.
                            sb1.setLength(sb1.length() - 1);
                            sb2.setLength(sb2.length() - 1);

                            args.getCheckErrorMsg().add(ResManager.loadResFormat("成员/组合【%1】与【%2】存在包含关系，不可配置相同权限。", "LevelBreakCheck_2", "epm-eb-common", sb1.toString(), sb2.toString()));
                            long time2 = System.currentTimeMillis();
                            System.out.println("RowContainsCheck:" + (time2 - time1));
                            return false;
                        }
                    }
                }
            }
        }

        long time2 = System.currentTimeMillis();
        System.out.println("RowContainsCheck:" + (time2 - time1));
        return true;
    }

    /**
     * Member cells take their name from the member cache. Combination cells take it from the
     * custom property value with the cell's id. Returns null when nothing is found, and that null
     * is then appended as text.
     */
    private String selMemberName(DimMembPermDetailRecord record, String dimNum, Long viewId, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
        String name = null;
        if (record.isMember()) {
            Member member = modelCacheHelper.getMember(dimNum, viewId, record.getMemberId());
            if (member != null) {
                name = member.getName();
            }
        } else {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(record.getMemberId());
            if (propertyValue != null) {
                name = propertyValue.getName();
            }
        }
        return name;

    }
}
