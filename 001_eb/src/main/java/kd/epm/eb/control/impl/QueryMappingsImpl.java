/*
 * Runs the balance query for a batch of bills of one entity against a single business model. It
 * returns, per bill id string, the control params that CalcBalance built for that bill. The model
 * is loaded and given its control dimensions first. Then each bill's org unit and time from
 * getBizUnitBatch are matched against the entity's control schemes by effective and invalid time.
 * Fields needed by the matched schemes and by enabled control processes are gathered so all bills
 * load from cache in one call, and each loaded bill is then calculated in turn on the shared batch
 * parameter, whose calc parameter, schemes and data-manager state are reset per bill.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.control.utils.OQLBuilder;

/**
 * 查询预算余额
 *
 */
public class QueryMappingsImpl extends AbstractControlImpl {
    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);

    public QueryMappingsImpl(IBatchControlParameter parameter) {
        super(parameter);
    }

    /**
     * Narrows the return type so batch members such as getBizModelId and setSchemes can be
     * reached; the cast holds because the only constructor takes an IBatchControlParameter.
     */
    @Override
    protected IBatchControlParameter getParameter() {
        return (IBatchControlParameter)super.getParameter();
    }

    /**
     * 批量查询
     */
    public Map<String, List<IBudgetBalance>> queryMappings() {
        getStats().addInfo("begin-queryMappings");
        // Keyed by bill id as a string; bills with no computed control params get no entry, and
        // every early return hands back this map empty.
        Map<String, List<IBudgetBalance>> balances = new HashMap<>(10);
        try {
            if(getParameter() == null || getParameter().getBizModelId() == null) {
                return balances;
            }
            // A model id that resolves to no model ends the query with an empty result.
            BizModel bizModel = ModelUtils.getBizModel(getParameter().getBizModelId());
            if(bizModel == null) {
                return balances;
            }
            // A business model id from the parameter replaces the model's control business model
            // before its control dimensions are queried.
            if(getParameter().getBussModelId() != null) {
                bizModel.setControlBusModelId(getParameter().getBussModelId());
            }

            BgControlUtils.queryControlDimension(bizModel);
            // Stored on the parameter because the later steps read the model back through
            // getParameter().getBizModel().
            getParameter().setBizModel(bizModel);
            // Dimensions are loaded only when the model has none yet, and are then cut down to its
            // control dimensions by filterControlDims.
            if(bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()) {
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
                dimensions = bizModel.filterControlDims(dimensions);
                bizModel.setDimension(dimensions);
            }

            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            // Unlike the single-bill queries, missing registered properties are only logged, and
            // the query goes on with props null.
            if (props == null) {//单据业务单元、单据时间
                getStats().addInfo("no-RegisterBizUnit");
            }

            BgControlData controlData = new BgControlData(getParameter().getBizModel(), null,
                    null, getStats());
            controlData.setMultiControl(BgRegisterUtils.isMultiControl(props));

            // Maps bill id strings to the same positional array as the single-bill queries: index
            // 0 the org unit, index 1 the bill time.
            Map<String, Object[]> objProps = BgRegisterUtils.getBizUnitBatch(getParameter(), props);
            if(objProps == null || objProps.isEmpty()) {
                getStats().addInfo("no-objProps");
                return balances;
            }

            // Schemes come back grouped in a map of collections; an entity with none is not
            // controlled, so the empty map is returned.
            Map<String, Collection<BgControlScheme>> schemes =
                    BgControlSchemeUtils.query(controlData, getParameter().getEntityNumber(), true);
            if(schemes == null || schemes.isEmpty()) {
                getStats().addInfo("no-schemes");
                return balances;//单据类型无对应运行控制方案，不管控
            }

            // billSchemes maps bill id to scheme number to its matching schemes, billIds collects
            // the ids to load, and hasSchemes holds the schemes matched by at least one bill.
            Map<String, Map<String, Collection<BgControlScheme>>> billSchemes = new HashMap<>(objProps.size());
            Set<Long> billIds = new HashSet<>();
            Set<BgControlScheme> hasSchemes = new HashSet<>(schemes.size());
            //2. 匹配业务单元和时间对应的控制方案
            Long billId = null;
            for(Map.Entry<String, Object[]> entry : objProps.entrySet()) {
                // Bills lacking an org unit, a time, or a key that parses as a Long are skipped,
                // so they never reach billIds or billSchemes.
                if(entry.getValue() == null || entry.getValue()[0] == null) {
                    continue;
                } else {
                    Date bizTime = (Date)entry.getValue()[1];
                    if(bizTime == null) {
                        continue;
                    } else {
                        try {
                            billId = Long.parseLong(entry.getKey());
                        } catch (Throwable e) {
                            log.info("queryMappings-no-Long-Key:" + entry.getKey());
                            continue;
                        }
                    }

                    //查找控制方案
                    for(Map.Entry<String, Collection<BgControlScheme>> entryScheme : schemes.entrySet()) {
                        // A scheme is kept only when bizTime lies within its optional effective
                        // and invalid times, both inclusive: a bill time equal to the invalid time
                        // still matches, and one after it is skipped.
                        for(BgControlScheme scheme : entryScheme.getValue()) {
                            //匹配生效失效时间
                            if((scheme.getEffectivetime() != null && scheme.getEffectivetime().compareTo(bizTime) > 0)
                                    || (scheme.getInvalidtime() != null && scheme.getInvalidtime().compareTo(bizTime) < 0)) {
                                continue;
                            }

                            //构建返回结构
                            billSchemes.computeIfAbsent(entry.getKey(), f -> new HashMap<>(10))
                                .computeIfAbsent(scheme.getNumber(), f -> new ArrayList<>(10)).add(scheme);

                            // billId is the parsed key of the current entry, so each id added
                            // belongs to a bill with at least one scheme in force.
                            billIds.add(billId);
                            hasSchemes.add(scheme);
                        }
                    }
                }
            }

            // No bill matched any scheme in time, so there is nothing to load.
            if(hasSchemes.isEmpty()) {
                return balances;
            }

            //查询需要的字段
            Set<String> fields = new HashSet<>(10);
            //1.1 先查运行控制
            OQLBuilder oqlBuilder = new OQLBuilder();
            // One OQLBuilder is reused for every scheme; after each builder call its
            // comma-separated getFields() string is split and merged, so the fields needed by any
            // matched scheme are loaded.
            for(BgControlScheme scheme : hasSchemes) {
                //获取所需字段
                oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), controlData, scheme,  true);
                fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
            }

            //1.2 再查结果控制的
            QFBuilder builder = new QFBuilder();
            // Enabled control processes for this entity are read from eb_bgcontrolprocess so that
            // their run-value and take-value fields join the field set.
            builder.add(new QFilter("entryentity.bill.fieldtable", QCP.equals, getParameter().getEntityNumber()));
            builder.add(new QFilter("enable", QCP.equals, '1'));

            String selectFields = "entryentity.bill.fieldtable, entryentity.runvalue,entryentity.takevalue";
            Collection<Map<String, Object>> processes = null;
            // try-with-resources closes the DataSet once transDataSet has copied its rows into
            // maps.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields",
                    "eb_bgcontrolprocess", selectFields, builder.toArrays(), null)){
                processes = CommonServiceHelper.transDataSet(ds);
            }

            if(processes != null) {
                for(Map<String, Object> data : processes) {
                    // Rows are checked again against the entity number, and null or empty field
                    // names are not added.
                    if(getParameter().getEntityNumber().equals(data.get("entryentity.bill.fieldtable"))) {
                        String field = data.get("entryentity.runvalue") == null ? "" : String.valueOf(data.get("entryentity.runvalue"));
                        if(StringUtils.isNotEmpty(field)) {
                            fields.add(field);
                        }

                        field = data.get("entryentity.takevalue") == null ? "" : String.valueOf(data.get("entryentity.takevalue"));
                        if(StringUtils.isNotEmpty(field)) {
                            fields.add(field);
                        }
                    }
                }
            }

            log.info("queryMappings-fields=" + JSONUtils.toString(fields));

            //1.3 查询单据
            QFilter filter = new QFilter("id", QCP.in, billIds);
            // All selected bills load in one call with only the collected fields, keyed by primary
            // key; if none load, the empty map is returned.
            Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(
                    getParameter().getEntityNumber(), StringUtils.join(fields, ","), filter.toArray());
            if(billMap == null || billMap.isEmpty()) {
                return balances;
            }

            for(DynamicObject bill : billMap.values()) {
                // The lookup relies on String.valueOf of the primary key matching the key that
                // getBizUnitBatch used for the bill.
                Object[] objProp = objProps.get(String.valueOf(bill.getPkValue()));

                //1.4 计算
                getParameter().setCalcParameter(new CalcObjectParameter(bill, null));
                getParameter().setSchemes(billSchemes.get(String.valueOf(bill.getPkValue())));

                controlData = new BgControlData(getParameter().getBizModel(), (BizOrgUnit)objProp[0], (Date)objProp[1], getStats());
                //每个单都重新置空
                getParameter().getDataManager().getApplyFields().clear();
                getParameter().getDataManager().getOccApplyFields().clear();
                BgControlProcessUtils.queryProcessSet(getParameter(),
                        controlData, getParentOrgIds(controlData), getStats());

                //清空核销记录，避免多组织
                getParameter().getDataManager().setWriteOff(null);

                //2. 创建可用余额账套
                CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
                // Only beforeCalc runs; the control params it leaves on calc are copied into a new
                // list for this bill, and a bill with none gets no entry.
                calc.beforeCalc();
                if(calc.getControlParams() != null &&  !calc.getControlParams().isEmpty()) {
                    balances.put(String.valueOf(bill.getPkValue()), new ArrayList<>(calc.getControlParams()));
                }
            }

        } finally {
            // Runs on every exit, including the early returns, so the stats are always logged.
            getStats().addInfo("end-queryMappings.");
            log.info(getStats().toString());
        }
        return balances;
    }


}
