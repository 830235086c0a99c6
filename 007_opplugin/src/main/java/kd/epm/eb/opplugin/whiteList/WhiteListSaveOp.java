/*
 * Save operation for whitelist records. It adds the bill entry field to the loaded properties.
 * Inside the save transaction it first deletes whitelist bill rows linked to free-type dimension
 * member mappings. It then aborts the save if any bill type id appears twice across all the
 * whitelists being saved.
 */
package kd.epm.eb.opplugin.whiteList;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 白名单-保存
 */
public class WhiteListSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fields = e.getFieldKeys();
        // Loads the bill entries that the duplicate check reads during the transaction.
        fields.add("bill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //先清理自由类型映射关联的白名单单据数据。
        String sql = "delete from t_eb_whitebill where fid in (select fid from t_eb_dimmembermapping where fisfreetype = '1')";
        // This delete runs on every save, even when the operation passes no records.
        DB.execute(BgBaseConstant.epm, sql, null);
        DynamicObject[] whiteLists = e.getDataEntities();
        if (whiteLists == null || whiteLists.length == 0) {
            return;
        }
        // One set spans every whitelist in the batch, so a bill type used by two different
        // whitelists also throws, not only a repeat inside one whitelist.
        Set<Long> billTypes = Sets.newLinkedHashSet();
        for (DynamicObject whiteList : whiteLists) {
            // 明细单据类型重复校验
            DynamicObjectCollection bills = whiteList.getDynamicObjectCollection("bill");
            if (bills != null) {
                for (DynamicObject bill : bills) {
                    DynamicObject billType = bill.getDynamicObject("fbasedataid");
                    Long billId = billType.getLong("id");
                    String billNumber = billType.getString("number");
                    String billName = billType.getString("name");
                    // add returns false for an id already seen, and the first repeat aborts the
                    // whole save, reporting that bill type's number and name.
                    if (!billTypes.add(billId)) {
                        throw new KDBizException(ResManager.loadResFormat("编码为(%1)的白名单引用了重复的单据类型(%1)。", "WhiteListSaveOp_0", "epm-eb-opplugin", billNumber + '-' + billName));
                    }
                }
            }
        }
    }
}
