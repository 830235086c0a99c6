/*
 * Saves a batch of cells to the OLAP model: after an empty check, the request is filtered by write
 * permission when the write option asks for it, then written through OlapManager. Unless the write
 * option is incremental, the currently stored values are read first and the request's data is
 * replaced by only the changed cells before saving. A single Stats object times both stages and is
 * logged at the end of each call.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

public class SaveBizTemplate {

    private static final Log log = LogFactory.getLog(SaveBizTemplate.class);

    /**
     * Starts as a fresh option, and setOlapWriteOption ignores null, so this field is never null.
     */
    private OlapWriteOption olapWriteOption = new OlapWriteOption();
    private Stats stats = new Stats("SaveBizTemplate");


    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    private SaveBizTemplate() {
    }

    /**
     * 保存业务服务
     */
    public final List<BGCell> doService(SaveRequest request) {
        // Null or empty data returns an empty list before any logging, cache lookup or permission
        // check.
        if (CollectionUtils.isEmpty(request.getDatas())) {
            return Collections.emptyList();
        }
        log.info(StrUtils.format("SaveBizTemplate,request: {}", request.toString()));
        stats.appendMessage(StrUtils.format("save data sampling: {}", request.getDatas().get(0)));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        Stats.StatItem filterPermWrite = stats.createStatItem("filterPermWrite");
        // The call returns nothing, so any filtering has to change the request in place; saveData
        // then reads request.getDatas() again.
        filterPermWrite(request, modelCache);
        filterPermWrite.close();

        Stats.StatItem saveData = stats.createStatItem("saveData");
        List<BGCell> bgCells = saveData(request, modelCache);
        saveData.close();
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
        return bgCells;
    }


    /**
     * 过滤权限
     */
    public void filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        if (olapWriteOption.isValidPerm()) {
            AlgoCalcUtils.filterPermWrite(request, modelCache);
        }
    }

    /**
     * 保存数据.(提供默认保存逻辑)
     */
    private List<BGCell> saveData(SaveRequest request, IModelCacheHelper modelCache) {
        // Checked again here because the permission pass works on the same request and may leave
        // it with no data.
        if (request.getDatas().isEmpty()) {
            return Collections.emptyList();
        }
        //如果不是增量写,则获取旧值，用来计算差异值
        if (!olapWriteOption.isIncrement()) {
            // Collects, per dimension, every member seen in any data cell; a linked set drops
            // duplicates and keeps first-seen order. Example: cells {Entity=E1, Account=A1} and
            // {Entity=E1, Account=A2} give Entity {E1} and Account {A1, A2}. The query therefore
            // spans the combination of these sets, so it can return more cells than were sent.
            Map<String, Set<String>> queryInfo = Maps.newHashMap();
            for (BGCell data : request.getDatas()) {
                data.getMemberMap().forEach((k, v) -> queryInfo.computeIfAbsent(k, v1 -> Sets.newLinkedHashSet()).add(v));
            }
            QueryRequest oldReq = new QueryRequest(request.getModelId(), request.getDatasetId(), queryInfo);
            List<BGCell> oldCells = OlapManager.getInstance().queryList(oldReq);
            // Old and new cells are matched using the dataset's dimension list, and the request's
            // data is replaced with only the changed cells, so saveList writes just those.
            List<BGCell> changeCells = AlgoCalcUtils.getOnlyNewChangeCell(oldCells, request.getDatas(), modelCache.getDimensionList(request.getDatasetId()));
            request.setDatas(changeCells);
        }

        return OlapManager.getInstance().saveList(request, olapWriteOption);
    }

    /**
     * A null argument keeps the current option.
     */
    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        if (olapWriteOption != null) {
            this.olapWriteOption = olapWriteOption;
        }
    }
}
