package kd.epm.eb.business.analysiscanvas.query;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.query.table.Table2DataService;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 可变指标服务接口类
 */
public interface IVarService {

    /**
     * 处理指标变更
     * @param itemList 组件配置模型{@link CustomItem}集合
     * @param filterItemList 过滤组件配置模型{@link CustomItem}集合
     * @param calcChangeMembers 变更重复计算成员交叉点集合 结构：key:成员交叉点，value：值
     */
    void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                    Map<String, Object> calcChangeMembers);

    /**
     * 获取变更覆盖数据
     * @param itemList 组件配置模型集合
     * @param filterItemList 过滤组件配置模型集合
     * @return 返回结构：key:数据集id， key2:模型id, value:变更覆盖数据
     */
    Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList);

    /**
     * 获取服务实例
     * @param type  组件类型
     * @return 对应的服务，未知类型返回null
     */
    static IVarService getInstance(String type, AnalysisCanvasBox canvasBox, IFormView iFormView) {
        // Only slider, Dupont node and table2 components support variable indicators. Any other
        // type returns null, so callers must skip those components.
        switch (type) {
            case "slider":
                return new SliderDataService(canvasBox, iFormView);
            case "dupontnode":
                return new DupontDataService(canvasBox, iFormView);
            case "table2":
                return new Table2DataService(canvasBox, iFormView);
            default:
                return null;
        }
    }
}
