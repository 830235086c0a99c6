package kd.epm.eb.business.currencyConvert;

import java.util.Map;
import java.util.Set;

/**
 * 报表货币折算：按报表范围或按组织，用组织的折算方案把原币数据折算为目标币数据。
 */
public class CurrencyConvertServiceImpl {

    private static final CurrencyConvertServiceImpl INSTANCE = new CurrencyConvertServiceImpl();

    private CurrencyConvertServiceImpl() {
    }

    public static CurrencyConvertServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 按报表的维度成员范围折算
     */
    public void executeConvertByRange(long modelId, Long datasetId, String templateNumber, Map<String, Set<String>> dimMembers) {
        // GAP: body to write
    }

    /**
     * 按组织折算：组织集合中每个组织按其折算方案折算指定版本的数据
     */
    public void executeConvertByEntity(long modelId, Long datasetId, String templateNumber, Set<String> versions, Set<String> entities) {
        // GAP: body to write
    }
}
