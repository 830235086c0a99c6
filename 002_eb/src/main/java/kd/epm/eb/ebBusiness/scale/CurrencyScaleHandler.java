/*
 * Rounds money cell values in an OLAP save request before they are written. The save handler walks
 * every money entry of the CellSet and skips non-numeric values and cells whose Process member is
 * a TCF member. It finds each remaining cell's scale from the scenario member's currency scale
 * entries, defaulting to 2, and writes the rounded value back to the same coordinates. A
 * dimension's member comes either from the request's fixed dimensions or from its position in each
 * cell key. handleToOlapScale is a lighter pass that only caps money values at 15 decimal places.
 */
package kd.epm.eb.ebBusiness.scale;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyScaleEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;

import kotlin.Pair;

public class CurrencyScaleHandler {

    public static final int DEF_CURRENCY_SCALE = 2;


    public static void handle(DynamicObject currencyTree, String currencyNumber) {
    }

    /**
     * Returns the numbers of the model's process members whose long number starts with
     * "Process!TCF".
     */
    private static List<String> getAllTcfChildMember(String cubeCatalog) {
        QFilter tcfFilter = new QFilter("longnumber", "like", "Process!TCF%");
        QFilter modelFilter = new QFilter("model.number", "=", cubeCatalog);
        Map<Object, DynamicObject> dimObj = BusinessDataServiceHelper.loadFromCache("epm_processmembertree",
                "number", new QFilter[]{tcfFilter, modelFilter});
        return Lists.transform(new ArrayList<>(dimObj.values()), dyna -> dyna.getString("number"));
    }


    /**
     * 保存根据币种精度处理
     * @param info 请求参数
     * @param cellSets 数据
     * @param cubeCatalog 模型
     */
    public static void handle(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();

        // 判断列是否系统货币字段(金额、汇率)
        for (String measure : info.getMeasures()) {
            // 非金额数据不处理
            if (!measure.equals(fMoney)) {
                continue;
            }
            // Only the money metric is rewritten; any measure other than money is skipped
            // through the continue above.
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            // The Process position is resolved once per request; -1 means Process is a fixed
            // dimension and every cell shares the member held in getSecond().
            Pair<Integer, String> processPair = getMemberInfoPair("Process", info);
            int processIndex = processPair.getFirst();
            // 归集过程不处理金额
            List<String> tcfNumbers = getAllTcfChildMember(cubeCatalog);
            // Scales are cached per call, keyed by scenario number followed by currency number, so
            // each scenario and currency pair is queried at most once.
            Map<String, Integer> scaleCache = new HashMap<>();
            // 处理数据
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if (!(value instanceof Number)) {
                    continue;// 非数字不处理
                }

                // 处理归集过程
                String processMember = null;
                if (processIndex == -1) {
                    processMember = processPair.getSecond();
                } else {
                    processMember = key.getKey(processIndex);
                }
                if (tcfNumbers.contains(processMember)) {
                    // 处理归集过程的数据不需要处理
                    continue;
                }

                // Currency and scenario positions are resolved again for each cell through
                // getMemberInfoPair, which throws if the request has neither a fixed nor a key
                // entry for that dimension.
                String currencyMember = getMemberNumberByKey("Currency", key, info);
                String scenarioMember = getMemberNumberByKey("Scenario", key, info);
                handleCurrency(cubeCatalog, cellSets, fMoney, new Pair<>(scenarioMember, currencyMember), entry, scaleCache);
            }
        }
    }

    public static void handleToOlapScale(SaveCommandInfo info, CellSet cellSets) {
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();

        // 判断列是否系统货币字段(金额、汇率)
        for (String measure : info.getMeasures()) {
            // 非金额数据不处理
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            // 处理数据
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                // Only BigDecimal values are checked, and other Number types pass unchanged. For
                // example, 1.1234567890123456789 (scale 19) becomes 1.123456789012346 and is
                // written back, while a value with 15 or fewer decimals is left as it is.
                if (value instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    // OLAP支持的精度最大为15
                    if (bigDecimal.scale() > 15) {
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), fMoney, value);
                    }
                }
            }
        }
    }



    /**
     * Returns the fixed member when the dimension is fixed, otherwise the key component at the
     * dimension's position.
     */
    private static String getMemberNumberByKey(String dimKey, MembersKey key, SaveCommandInfo info) {
        Pair<Integer, String> pair = getMemberInfoPair(dimKey, info);
        int index = pair.getFirst();
        String member = null;
        if (index == -1) {
            member = pair.getSecond();
        } else {
            member = key.getKey(index);
        }
        return member;
    }

    /**
     * Converts the cell value to BigDecimal and rounds it with the scale found for the scenario
     * and currency pair, which is looked up and cached the first time that pair appears. The
     * result overwrites the cell at the same coordinates in cellSets.
     */
    public static void handleCurrency(String cubecatalog, CellSet cellSets, String fMoney, Pair<String, String> pair, Pair<MembersKey, Object> entry, Map<String, Integer> scaleCache) {
        // 获取币种精度
        String combinaKey = pair.getFirst() + pair.getSecond();
        Integer scale = scaleCache.get(combinaKey);
        if (scale == null) {
            scale = getCurrencyScale(pair, cubecatalog);
            scaleCache.put(combinaKey, scale);
        }
        MembersKey key = entry.getFirst();
        Object value = entry.getSecond();
        // 金额先转成big
        BigDecimal result = value instanceof BigDecimal? (BigDecimal) value : new BigDecimal(value.toString());

        // 精度处理
        result = handleByScaleEnum(result, scale);
        cellSets.set(getCoordinates(key), fMoney, result);
    }

    /**
     * The integer scale is mapped to a CurrencyScaleEnum, and that constant's value text, made
     * positive, gives the power of ten for the whole-unit cases.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        CurrencyScaleEnum scaleEnum = CurrencyScaleEnum.value(scale.toString());
        int unit = Math.abs(Integer.parseInt(scaleEnum.value));
        switch (scaleEnum) {
            case TENTHOUSAND:
            case THOUSAND:
            case HUNDRED:
            case TEN:
            case ONE:
                // Rounds to a multiple of 10^unit: with unit 3, 12345.6 / 1000 = 12.3456, which
                // rounds HALF_UP to 12, and times 1000 gives 12000.
                BigDecimal tenNum = BigDecimal.TEN.pow(unit);
                value = value.divide(tenNum, 0, RoundingMode.HALF_UP);
                value = value.multiply(tenNum);
                break;
            case ONESCALE:
            case TWOSCALE:
            case THIRDSCALE:
            case FOURSCALE:
            case FIVESCALE:
            case SIXSCALE:
                // Decimal cases round to the requested number of places; for example, scale 2
                // turns 12.345 into 12.35. An enum constant not listed in either group returns the
                // value unrounded.
                value = value.setScale(scale, RoundingMode.HALF_UP);
                break;
        }
        return value;
    }

    /**
     * Copies the key's components in order into the array form that CellSet.set takes to address a
     * cell.
     */
    private static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    /**
     * 获取币种精度
     *
     * @param pair 包含情景和币种
     * @return 精度
     */
    private static Integer getCurrencyScale(Pair<String, String> pair, String cubeNumber) {
        String scenario = pair.getFirst();
        String currency = pair.getSecond();
        String selectFields = "scaleentry.scale as scale";

        QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("epm_scenemembertree", selectFields, filters);
        // If no scenario row matches, or the row's scale is null, the method falls back to
        // DEF_CURRENCY_SCALE (2 places).
        if (dimObj == null || dimObj.get("scale") == null) {
            return DEF_CURRENCY_SCALE;
        }
        return dimObj.getInt("scale");
    }


    /**
     * 获取成员编码
     *
     * @param dimension 维度
     * @param info 请求参数
     * @return  first 维度索引,second 固定维度成员
     */
    private static Pair<Integer, String> getMemberInfoPair(String dimension, SaveCommandInfo info) {
        // Fixed dimensions are searched before the row dimensions, so a name present in both
        // resolves to the fixed member.
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> dimensions = info.getDimensions();
        for (int i = 0; i < fixedDimensions.size(); i++) {
            FixedDimension dim = fixedDimensions.get(i);
            if (dim.getName().equals(dimension)) {
                return new Pair<>(-1, dim.getValue());
            }
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String dim = dimensions.get(i);
            if (dim.equals(dimension)) {
                return new Pair<>(i, "");
            }
        }
        // A dimension found in neither list aborts the whole save with a business exception that
        // names it.
        throw new KDBizException(ResManager.loadResFormat("保存数据失败，处理精度时未获取到相关维度成员：%1", "CurrencyScaleHandler_0", "epm-eb-spread", new Object[]{dimension}));
    }
}
