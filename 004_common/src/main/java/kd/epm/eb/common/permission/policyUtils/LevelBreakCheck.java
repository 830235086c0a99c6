/*
 * Rejects a save whose record would hold a level break between combinations with and without the
 * checked permission. Rows of the record's detail arrays are split by the permission of their
 * first cell, then each no-permission row is compared with each permission row dimension by
 * dimension. A pair conflicts when every dimension holds members in a containment relation per
 * DimMembPermUtil and the no-permission member's long number is at least as long; the first such
 * pair adds one message naming both combinations and returns false.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 断层维度判断
 */
public class LevelBreakCheck implements IMembPermSaveCheck {

    /**
     * Permission type whose hasPerm splits the rows; its name also leads the error message.
     */
    private final DimMembPermType checkPermType;

    public LevelBreakCheck(DimMembPermType checkPermType){
        this.checkPermType = checkPermType;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {

        List<DimMembPermDetailRecord[]> hasPermRecords;

        DimMembPermRecord toSavePermRecord = args.getToSavePermRecrod();
        if(toSavePermRecord == null){
            // 无待保存记录，不存在断层
            return true;
        }
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
        Long bizCtrlRangeId = args.getBizCtrlRangeId();
        // Dimension number to view id for the business control range of the save; used for every
        // member lookup.
        Map<String, Long> views = iModelCacheHelper.getViewsByBusModel(bizCtrlRangeId);
        List<String> dimNums = args.getDimNums();

        Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecord.getAllDetailRecords();

        hasPermRecords = new LinkedList<>();
        List<DimMembPermDetailRecord[]> noPermRecords = new LinkedList<>();

        for(DimMembPermDetailRecord[] rowRecord : allDetailRecords.values()){

            // A row's permission is read from its first cell only.
            byte permVal = rowRecord[0].getPermVal();
            if(!checkPermType.hasPerm(permVal)){
                noPermRecords.add(rowRecord);
                continue;
            }
            hasPermRecords.add(rowRecord);
        }

        if(hasPermRecords.isEmpty() || noPermRecords.isEmpty()){
            // 无权限记录与有权限记录须同时存在才可能断层
            return true;
        }
        // 逐个比较无权限记录与有权限记录
        for(DimMembPermDetailRecord[] rowRecord1 : noPermRecords){
            record2Loop:
            for(DimMembPermDetailRecord[] rowRecord2 : hasPermRecords){
                // Index i in each row array is the cell of dimension dimNums.get(i).
                for(int i=0;i<dimNums.size();i++){

                    String dimNum = dimNums.get(i);
                    Long viewId = views.get(dimNum);

                    DimMembPermDetailRecord record1 = rowRecord1[i];
                    DimMembPermDetailRecord record2 = rowRecord2[i];

                    if(!record1.isMember() || !record2.isMember()){
                        // 不是成员
                        continue record2Loop;
                    }

                    Member member1 = iModelCacheHelper.getMember(dimNum,viewId,record1.getMemberId());
                    Member member2 = iModelCacheHelper.getMember(dimNum,viewId,record2.getMemberId());
                    if(!DimMembPermUtil.checkMembersContains(member1,member2,true,true)){
                        // 成员间不存在包含关系
                        continue record2Loop;
                    }
                    // 比较层级深度
                    if(member1.getLongNumber().length() < member2.getLongNumber().length()){
                        // Skips this pair when the no-permission member's long number is shorter,
                        // e.g. length 3 against 7; equal or longer goes on to the next dimension.
                        continue record2Loop;
                    }

                }
                // 各维度成员均满足条件，存在断层
                StringBuilder sb1 = new StringBuilder();
                // Builds comma-joined member names of both combinations, in dimNums order.
                StringBuilder sb2 = new StringBuilder();
                for(int i=0;i<dimNums.size();i++){
                    String dimNum = dimNums.get(i);
                    Long viewId = views.get(dimNum);
                    Member member1 = iModelCacheHelper.getMember(dimNum, viewId,rowRecord1[i].getMemberId());
                    Member member2 = iModelCacheHelper.getMember(dimNum, viewId,rowRecord2[i].getMemberId());
                    sb1.append(member1.getName()).append(',');
                    sb2.append(member2.getName()).append(',');
                }
                // Drops the trailing comma.
                sb1.setLength(sb1.length() - 1);
                sb2.setLength(sb2.length() - 1);
                // %1 takes the checked type's name, %2 the no-permission combination and %3 the
                // permission one.
                args.getCheckErrorMsg().add(ResManager.loadResFormat("%1不允许断层，成员/组合【%2】与【%3】的设置有冲突。",
                        "LevelBreakCheck_1","epm-eb-common", this.checkPermType.getName(),sb1.toString(),sb2.toString()));
                // Returns at the first conflict, so at most one message is added.
                return false;
            }
        }

        return true;

    }
}
