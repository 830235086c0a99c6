/*
 * Adds a subclass-supplied filter to base-data lookups, but only when the request comes from an F7
 * picker list or a base-data edit field. buildBaseDataCoreFilter checks the event source with
 * isFromF7. On a match it hands the event to the abstract addCustomF7Filter; any other source gets
 * no extra filter.
 */
package kd.epm.eb.budget.formplugin;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;

/**
 * DESC : 基础资料个性化过滤插件，没有业务控制逻辑，只含有核心过滤逻辑
 */
public abstract class AbstractBCMIndividuationPlugin extends AbstractBasedataController {
    private static final long serialVersionUID = 1L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if (isFromF7(event)) {
            addCustomF7Filter(event);
        }
    }

    /**
     * 来自f7或者基础资料编辑框过滤, 启动参数中增加过滤条件
     * @param event
     */
    protected abstract void addCustomF7Filter(BaseDataCustomControllerEvent event);


    /**
     * 判断事件是否来自f7
     * @param event
     */
    private boolean isFromF7(BaseDataCustomControllerEvent event) {
        Object source = event.getSource();
        boolean needAddFilter = false;
        if (source instanceof BillList) {
            BillList temp = (BillList) source;
            // A BillList counts only if it has a view whose show parameter form id is bos_listf7.
            // A list with no view yields false instead of dereferencing null.
            needAddFilter = temp.getView() != null && "bos_listf7".equals(temp.getView().getFormShowParameter().getFormId());
        } else if (source instanceof BasedataEdit) {
            needAddFilter = true;
        }
        return needAddFilter;
    }
}
