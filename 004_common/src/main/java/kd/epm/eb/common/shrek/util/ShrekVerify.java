/*
 * Validity checks for OLAP inputs, where true means a check failed: a value is missing, zero, or
 * lacks required parts. verifyElements dispatches each argument by type to a matching check and
 * stops at the first failure. A null element counts as a failure, while a LogStats element always
 * passes.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

public abstract class ShrekVerify {
    public static final Log log = LogFactory.getLog(ShrekVerify.class);


    /**
     * 验证信息
     */
    protected static boolean verifyElements(Object... elements) {
        if (elements == null) {
            return true;
        }
        boolean verifyStatus = false;
        // The loop stops once verifyStatus turns true. A null array, or a null element, also gives
        // true, and an unsupported type throws.
        for (int i = 0 ; i < elements.length && !verifyStatus; i++) {
            Object element = elements[i];
            if (element == null) {
                verifyStatus = true;
            } else if (element instanceof Model) {
                verifyStatus = verifyModel((Model)element);
            } else if (element instanceof Dataset) {
                verifyStatus = verifyDataset((Dataset)element);
            } else if (element instanceof SelectCommandInfo) {
                verifyStatus = verifyQuery((SelectCommandInfo)element);
            } else if (element instanceof LogStats) {
                verifyStatus = false;
            } else {
                throw new KDBizException("unsupported element");
            }
        }
        return verifyStatus;
    }

    protected static boolean verifyDataset(Long datasetId) {
        // A null or zero dataset id fails.
        return datasetId == null || datasetId == 0;
    }

    private static boolean verifyModel(Model model) {
        // A model fails when it is null or its data source id is null or 0.
        return model == null || model.getDataSourceId() == null || model.getDataSourceId() == 0;
    }

    protected static boolean verifyDataset(Dataset dataset) {
        return dataset == null || verifyDataset(dataset.getId()) || StringUtils.isEmpty(dataset.getNumber());
    }

    private static boolean verifyQuery(SelectCommandInfo query) {
        // A query fails when it is null or selects no dimensions.
        return query == null || query.getDimensions() == null || query.getDimensions().isEmpty();
    }
}
