package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base for the edit pages of this part: the upgrade, permission and licence hooks of
 * AbstractFormPlugin, with a log and the business model (业务模型) of the page.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractBasePlugin.class);

    public Log getLog() {
        return log;
    }

    /**
     * 获取业务模型ID：页面"bizmodel"字段的值，没有时为0
     * @return
     */
    protected Long getBizModelId() {
        IDataModel model = this.getModel();
        if (model == null || model.getProperty("bizmodel") == null) {
            return 0L;
        }
        Object bizModel = model.getValue("bizmodel");
        if (bizModel instanceof DynamicObject) {
            return ((DynamicObject) bizModel).getLong("id");
        }
        return 0L;
    }
}
