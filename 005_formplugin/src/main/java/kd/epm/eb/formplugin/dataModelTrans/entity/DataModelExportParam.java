/*
 * A serializable parameter bundle for one export. It starts as a DEFAULT export with an empty
 * main/sub parameter object and no record filter. The type and the filter are set independently,
 * so nothing here keeps them consistent.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportParam;

/**
 * 模型导出参数：体系、导出类型、部分导出时各表单选中的记录（表单标识 -> 记录 id）、主子模型导出参数
 */
public class DataModelExportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelid;

    private OutputTypeEnum exportType = OutputTypeEnum.DEFAULT;

    /**
     * Null until set, so readers must handle a missing filter map.
     */
    private Map<String, Set<Long>> filterMaps;

    /**
     * Created eagerly, so the getter returns null only after the setter has been given null.
     */
    private DMMainSubExportParam mainSubExportParam = new DMMainSubExportParam();

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public OutputTypeEnum getExportType() {
        return exportType;
    }

    public void setExportType(OutputTypeEnum exportType) {
        this.exportType = exportType;
    }

    public Map<String, Set<Long>> getFilterMaps() {
        return filterMaps;
    }

    public void setFilterMaps(Map<String, Set<Long>> filterMaps) {
        this.filterMaps = filterMaps;
    }

    public DMMainSubExportParam getMainSubExportParam() {
        return mainSubExportParam;
    }

    public void setMainSubExportParam(DMMainSubExportParam mainSubExportParam) {
        this.mainSubExportParam = mainSubExportParam;
    }
}
