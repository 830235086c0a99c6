/*
 * Looks up the dataset a model uses by default.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集服务
 */
public class DataSetServiceHelper {

    /**
     * 加载模型的默认数据集（模型下最早创建的数据集）
     *
     * @return 模型下没有数据集时返回 null
     */
    public static DynamicObject loadDefault(Long modelId) {
        // Picks the earliest-created dataset of the model by sorting on createdate and limiting
        // the load to one row. The order among datasets with the same createdate is not fixed
        // here.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        DynamicObject[] datasets = BusinessDataServiceHelper.load("eb_dataset",
                "id,number,name,model,businessmodel,entryentity.datasetdim", new QFilter[]{filter}, "createdate asc", 1);
        if (datasets == null || datasets.length == 0) {
            return null;
        }
        return datasets[0];
    }
}
