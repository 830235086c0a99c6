/*
 * Upgrades the account members of each model being upgraded. backData copies their rows in the
 * account member table to a backup, and rollBack restores them from it. execute gives every
 * account a Money metric entry, gives each model one new default dataset id, and writes that id
 * both onto the accounts and into the model's ModelContext. loadData instead fills the
 * ModelContext default datasets from ids already stored in the table. All four methods work from
 * the model id list in the global UpgradesContext.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * <pre>
 * 任务：会计科目 的升级数据。
 *
 * 1. 实现 backData 接口：备份模型对应的会计科目数据。
 * 2. 实现 loadData 接口：
 *      从 t_eb_account 加载模型对应的 默认主数据集 填充到 ModelContext 上下文中。
 * 3. 实现 execute 接口。
 *
 *
 * </pre>
 *
 *
 **/
public class AccountUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void backData() {
        //全局上下文对象 :
        List<Long> toUpModelIds = this.getGlobalContext().getToUpModelIds();
        //获取工具实例。
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        // Only rows whose fmodelid is in the model list are copied; rollBack later reads the
        // default backup table for this same member table.
        instance.backupsDataByIds(SysDimensionEnum.Account.getMemberTreetable(), toUpModelIds, "fmodelid");
    }

    @Override
    public void execute() {
        //全局上下文对象 :
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        //获取工具实例。
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();

        //批量查询模型对应的 会计科目数据。
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        // The map keys are used as model ids below, and each list holds that model's account
        // members.
        Map<Long, List<DynamicObject>> accounts = instance.getMemberMap(SysDimensionEnum.Account.getMemberTreemodel(), qFilter);

        //查询各模型编码为 Money 的度量。
        qFilter.and("number", "=", "Money");
        // The metric lookup is meant to add number = Money to the model condition; only the first
        // hit per model is used below.
        Map<Long, List<DynamicObject>> metrics = instance.getMemberMap(SysDimensionEnum.Metric.getMemberTreemodel(), qFilter);

        //对于所有模型， 都需要创建一个默认主数据集。
        List<DynamicObject> saveAccounts = new ArrayList<>(16);
        // One id per model key: with three models, ids 0, 1 and 2 are taken in iteration order by
        // index. A model with no accounts gets no id and no default dataset.
        long[] dataSetIds = DB.genGlobalLongIds(accounts.size());
        int index = 0;
        String accountNumber = SysDimensionEnum.Account.getNumber();
        for (Map.Entry<Long, List<DynamicObject>> accountEntry : accounts.entrySet()) {
            Long modelId = accountEntry.getKey();
            List<DynamicObject> accountList = accountEntry.getValue();
            long dataSetId = dataSetIds[index++];  //取当前模型对应的  默认主数据集 ID。

            for (DynamicObject account : accountList) {
                //设置度量选项。
                DynamicObjectCollection metricEntryEntity = account.getDynamicObjectCollection("entryentity");
                DynamicObject metricEntry = metricEntryEntity.addNew();

                //取当前模型的货币对应的度量数据。
                List<DynamicObject> moneyMetrics = metrics.get(modelId);
                if (moneyMetrics == null) {
                    // Without a Money metric the rest of the loop body is skipped, so this account
                    // keeps its old dataset and is not saved.
                    continue;
                }
                DynamicObject moneyMetric = moneyMetrics.get(0);
                metricEntry.set("metric", moneyMetric);   //度量
                // Whether the entry counts as aggregated follows the Money metric's isagg flag.
                metricEntry.set("istopoly", moneyMetric.getBoolean("isagg"));  //币别是否聚合
                metricEntry.set("databytime", "0");
                metricEntry.set("skip", "0");
                metricEntry.set("metricdescription", "");  //度量描述
                metricEntry.set("change", "1");

                //更新数据集字段。
                if (!accountNumber.equals(account.getString("number"))) {
                    // Accounts whose number equals the Account dimension's own number keep their
                    // dataset and are left out of the save. Every other account gets the model's
                    // new id.
                    account.set("dataset", dataSetId);
                    saveAccounts.add(account);
                }
            }

            //已知模型ID 和 创建的主数据集ID，赋值到上下文中。
            ModelContext modelInfo = context.getModelInfo(modelId);
            // Only the id is known here, so the number and name are left empty.
            modelInfo.setDefaultDataset(new BasedataPojo(dataSetId, "", ""));
        }

        // All changed accounts from every model are saved in one call after the loop.
        SaveServiceHelper.save(saveAccounts.toArray(new DynamicObject[]{}));
    }

    @Override
    public void rollBack() {
        //全局上下文对象 :
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        //获取工具实例。
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();

        // The account metric table is listed as a reference table keyed on fid, so the metric
        // entries added in execute are restored together with the accounts.
        List<Map<String, String>> refTableProperties = new ArrayList<>(16);
        //会计科目度量明细表
        refTableProperties.add(instance.getRefTablePropertyMap("t_eb_accountmetric", "fid", "fid"));


        //范围下更新数据数据到原数据表
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        // The same model filter string is passed as both filter arguments, so the same rows are
        // cleared and restored.
        String filterParam = qFilter.toString();
        String memberTreeTable = SysDimensionEnum.Account.getMemberTreetable();
        instance.rollDataFromBak(memberTreeTable, instance.getDefaultBakTable(memberTreeTable), "epm", filterParam, filterParam, refTableProperties, true);
        //清空缓存。
        UpgradesTaskUtil.getInstance().clearDataEntityCache(SysDimensionEnum.Account.getMemberTreemodel());

    }

    @Override
    public void release() {

    }

    @Override
    public void loadData() {
        //全局上下文对象 :
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        //从 t_eb_account表 获取已经设置好的主数据集。
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        // Plain SQL on the member table, using column names. Try-with-resources closes the DataSet
        // even if reading fails.
        try (DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), String.format("select fmodelid, fdataset from %s where %s"
                , SysDimensionEnum.Account.getMemberTreetable()
                , qFilter.toString()))) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                Long modelId = row.getLong("fmodelid");

                ModelContext modelInfo = context.getModelInfo(modelId);
                BasedataPojo defaultDataset = modelInfo.getDefaultDataset();
                // The first row read for a model that carries a dataset wins; later rows never
                // overwrite it, even if they carry another fdataset.
                if (defaultDataset != null) {
                    continue;
                }
                Long dataSetId = row.getLong("fdataset");
                // Rows with a null or zero fdataset are skipped. A model whose rows all lack one
                // gets no default dataset from this method.
                if (dataSetId == null || dataSetId == 0L) {
                    continue;
                }
                modelInfo.setDefaultDataset(new BasedataPojo(dataSetId, "", ""));
            }
        }


    }
}
