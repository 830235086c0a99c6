/*
 * Checks that every row of the "memberentry" grid has a member in each dimension column, and turns
 * each row into detail records. Each row's ticked permission boxes are folded into one permission
 * byte, and that byte is shared by every dimension cell of the row. Rows are keyed from 0 up in
 * grid order, and RowContainsCheck depends on this when it reads them by index. The collected rows
 * are attached to the record stored on PermSaveArgs only when that record is not null.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 校验行是否已设置成员,并收集里面的操作权限信息
 */
public class MustInputCheck implements IMembPermSaveCheck {

    /**
     * Permission types whose checkbox values are read from each row, in list order.
     */
    private List<DimMembPermType> permTypeList;

    public MustInputCheck(List<DimMembPermType> permTypeList) {
        this.permTypeList = permTypeList;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {

        DynamicObjectCollection entryRows = dataModel.getEntryEntity("memberentry");
        //维度数
        int dimSize = args.getDimNums().size();
        //类似暂时没有，置空
        Long mainId = 0L;
        //行索引
        int seq = 0;
        //所有明细权限记录信息
        Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new HashMap<>(16);
        //未输入行集合
        List<String> noInputRowsIndex = new ArrayList<>(16);
        // Example with 3 rows and 2 dimensions: if row 2 has no "memberid1", then "2" is recorded
        // as a one-based row number and that row's inner loop stops. The method then returns false
        // with the message listing "2".
        for (DynamicObject row : entryRows) {
            //临时存储一行的
            DimMembPermDetailRecord[] rowRecord = new DimMembPermDetailRecord[dimSize];
            //没有选上时取值为0
            byte permVal = this.selectPermVal(row);
            for (int i = 0; i < dimSize; i++) {
                // Each cell gets a fresh global id, even cells in rows that are later rejected.
                Long rowId = GlobalIdUtil.genGlobalLongId();
                Long memberId = row.getLong("memberid" + i);
                if (IDUtils.isEmptyLong(memberId)) {
                    noInputRowsIndex.add(String.valueOf(seq + 1));
                    break;
                }
                rowRecord[i] = new DimMembPermDetailRecord(mainId, rowId, memberId, permVal, seq, row.getBoolean("ismember" + i), i);
            }
            // Once any row has been found incomplete, no further rows are stored. This has no
            // effect on the result, because the method then returns false.
            if (noInputRowsIndex.size() == 0) {
                allDetailRecords.put(seq, rowRecord);
            }
            seq++;
        }

        if (noInputRowsIndex.size() > 0) {
            args.getCheckErrorMsg().add(ResManager.loadResFormat("第[%1]行有成员未设置", "MustInputCheck_1", "epm-eb-common", String.join(",", noInputRowsIndex)));
            return false;
        }

        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        if (toSavePermRecrod != null) {
            toSavePermRecrod.setAllDetailRecords(allDetailRecords);
        }

        return true;
    }

    /**
     * 将行中的勾选项判断/转换为权限值
     */
    private byte selectPermVal(DynamicObject row) {
        // Starts at 0, so every box left unticked leaves its bit cleared.
        byte permVal = 0;
        List<DimMembPermType> permTypeList = this.getPermTypeList();
        for (DimMembPermType permType : permTypeList) {
            boolean hasPerm = row.getBoolean(permType.getBoxKey());
            permVal = permType.setPermValue(permVal, hasPerm);
        }
        return permVal;
    }

    public List<DimMembPermType> getPermTypeList() {
        return permTypeList;
    }
}
