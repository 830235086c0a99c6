/*
 * Contract between a data source and the code that feeds it: buildTextFieldCell lays out member
 * cells for one page and records page keys into the caller's collections, process merges value
 * cells for a batch of rows, and getQingDsId identifies the data source.
 */
package kd.epm.eb.business.qinganalysis.processor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.lang3.tuple.Pair;

public interface IQingAnalysisDSProcessor {

    /**
     * 处理一个sheet的数据值
     */
    void process(List<DataCell> dataCellList, int batchRow);

    /**
     * 构建维度成员单元格
     *
     * @return 文本列数与单元格列表
     */
    Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap, List<String> pageMemIdList,Map<String, Set<String>> pageMemNumberMap, int startRow,int limit);

    /**
     * 获取轻分析数据源id
     *
     * @return 轻分析数据源id
     */
    Long getQingDsId();

    QingAnalysisDS getQingAnalysisDS();
}
