package kd.epm.eb.budget.formplugin.report.style;

import kd.bos.form.IClientViewProxy;

/**
 * 样式控制器接口
 */
public interface IStyleController {

    /**
     * 样式控制
     * @param ctx 样式配置上下文
     * @param view 视图对象
     */
    void controlStyle(StyleContext ctx, IClientViewProxy view);
}
