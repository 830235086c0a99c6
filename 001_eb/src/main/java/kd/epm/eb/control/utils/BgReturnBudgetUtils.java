package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 预算释放：把单据的控制记录从预算占用中退回
 */
public class BgReturnBudgetUtils {

    private static final Log log = LogFactory.getLog(BgReturnBudgetUtils.class);

    /**
     * The records' amounts are written back to the cube negated, then the records themselves are
     * deleted. The given records are left unchanged; negated copies are written.
     *
     * @param entityNumber 单据标识
     * @param bizId 单据id
     * @param records 要释放的控制记录
     */
    public static void returnBudget(String entityNumber, String bizId, List<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        Map<Long, BizModel> models = new LinkedHashMap<>(4);
        List<BgControlRecord> reverses = new ArrayList<>(records.size());
        for (BgControlRecord record : records) {
            if (record.getBizModel() != null) {
                models.putIfAbsent(record.getBizModel().getKey(), record.getBizModel());
            }
            BgControlRecord reverse = record.getClone();
            if (reverse.getAmount() != null) {
                reverse.setAmount(reverse.getAmount().negate());
            }
            reverses.add(reverse);
        }
        log.info("budget-control-log : returnBudget entityNumber=" + entityNumber + ", bizId=" + bizId
                + ", records=" + records.size());
        BgControlRecordUtils.batchSaveOlap(models.values(), reverses);
        BgControlRecordUtils.delete(new HashSet<>(records));
    }
}
