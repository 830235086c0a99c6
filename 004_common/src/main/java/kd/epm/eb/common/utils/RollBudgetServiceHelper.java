/*
 * Reads roll-budget configuration and initialisation records through the platform query helpers.
 * The single shared instance holds no state. Each method builds QFilter conditions on the
 * eb_rollinitrecord or eb_rollconfig entity, or on the DataType member tree, and returns the raw
 * rows. Two of the queries sort by executedate descending, so the newest record comes first.
 */
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class RollBudgetServiceHelper {

    private RollBudgetServiceHelper(){
    }
    /**
     * Created eagerly through the private constructor; getInstance always returns this object.
     */
    private static final RollBudgetServiceHelper instance = new RollBudgetServiceHelper();

    public static RollBudgetServiceHelper getInstance() {
        return instance;
    }

    /**
     * 根据方案Id查询 初始化记录
     * @param rollconfigId 方案Id
     */
    public DynamicObjectCollection queryRecordByConfigId(Long rollconfigId,Long modelId){
        // 条件
        QFilter qFilter = new QFilter("rollconfig","=",rollconfigId);
        // Only records whose executestate is the string "1" are kept, and results are limited to
        // the given model.
        qFilter.and(new QFilter("executestate","=","1"));
        qFilter.and(new QFilter("model","=",modelId));

        //查询到初始化记录
        DynamicObjectCollection rollinitrecord = QueryServiceHelper.query
                ("eb_rollinitrecord",
                        "rollconfig.id, srcaudittrial, trgaudittrial, id", new QFilter[]{qFilter},
                        "executedate desc");


        return rollinitrecord;
    }

    public DynamicObject queryRecord(String rollconfigId, String modelId, String executestate){
        // 条件
        QFilter qFilter = new QFilter("rollconfig", "=", rollconfigId);
        // Same record lookup as above, but the state is passed in and queryOne returns a single
        // row holding only rollconfig.id.
        qFilter.and(new QFilter("executestate","=",executestate));
        qFilter.and(new QFilter("model","=",modelId));

        //查询到初始化记录
        DynamicObject rollinitrecord = QueryServiceHelper.queryOne
                ("eb_rollinitrecord",
                        "rollconfig.id", new QFilter[]{qFilter});


        return rollinitrecord;
    }

    /**
     * 根据方案Id查询 初始化记录
     * @param rollconfigId 方案Id
     */
    public DynamicObject queryOneRecord(Long rollconfigId,Long modelId){
        // 条件
        QFilter qFilter = new QFilter("rollconfig","=",rollconfigId);
        // There is no execution-state filter here, so a record of the configuration and model
        // matches whatever its state.
        qFilter.and(new QFilter("model","=",modelId));

        //查询到初始化记录
        DynamicObject rollinitrecord = QueryServiceHelper.queryOne
                ("eb_rollinitrecord",
                        "id", new QFilter[]{qFilter});


        return rollinitrecord;
    }

    /**
     * 根据方案id查询 公式模板
     * @param id 方案id
     * @param modelId 模型id
     * @return 返回公式模板id
     */
    public List<Long> queryTemplateById(Long id,Long modelId){
        // The two filters are combined with and, so the configuration must belong to the given
        // model.
        QFilter q1 = new QFilter("id","=", id);
        QFilter q2 = new QFilter("model","=", modelId);
        DynamicObjectCollection rolltemList = QueryServiceHelper.query
                ("eb_rollconfig",
                        "id, rolltemplate.id, rolltemplate.fbasedataid_id", new QFilter[]{q1.and(q2)});

        // Rows with an empty rolltemplate.id are dropped before the fbasedataid_id values are
        // collected, giving one id per kept row.
        List<Long> list = rolltemList.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getString("rolltemplate.id")))//简单过滤一下
                .map(item -> item.getLong("rolltemplate.fbasedataid_id"))
                .collect(Collectors.toList());

        return list;
    }

    /**
     * 根据模型id查询eb_rollconfig
     */
    public DynamicObjectCollection queryRollConfigByModelId(Long modelId){
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        DynamicObjectCollection rollList = QueryServiceHelper.query
                ("eb_rollconfig", "id", new QFilter[]{qFilter1});
        return rollList;
    }

    /**
     * 查询是否保存过初始化记录
     */
    public DynamicObjectCollection getInitRecords(List<Long> ids1) {
        // Matches on the record's own id, not on rollconfig. ids1 must not be null, because
        // toArray is called on it.
        QFilter q0 = new QFilter("id", "in", ids1.toArray());
        DynamicObjectCollection rollinitrecordList = QueryServiceHelper.query
                ("eb_rollinitrecord",
                        "rollconfig.id, id", new QFilter[]{q0});
        return rollinitrecordList;
    }

    /**
     * 获取滚动期间
     */
    public DynamicObject getDataType(Long modelId, String periodNumber){
        // Picks a leaf DataType member of the model whose long number lies under
        // DataType!RollBudget! and whose number starts with periodNumber. Both conditions are like
        // patterns with % as the wildcard.
        return BusinessDataServiceHelper.loadSingle(SysDimensionEnum.DataType.getMemberTreemodel(),
                "id,number,name,longnumber,parent",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("longnumber", "like", "DataType!RollBudget!%"),
                        new QFilter("number", "like", periodNumber+"%"),
                        new QFilter("isleaf", "=", Boolean.TRUE)});
    }

    /**
     * Also filters on the record id, reads model together with the trial and source fields of
     * entry_trial, and puts the newest execution first.
     */
    public DynamicObjectCollection queryRecordByConfigIds(List<Long> ids1) {
        // 条件
        QFilter q0 = new QFilter("id", "in", ids1.toArray());
        //查询到初始化记录
        DynamicObjectCollection rollinitrecord = QueryServiceHelper.query
                ("eb_rollinitrecord",
                        "id, model,entry_trial.trial,entry_trial.source", new QFilter[]{q0},
                        "executedate desc");

        return rollinitrecord;
    }
}
