/*
 * After data binding, sets memrangdecombo to "50", refreshes and disables it, then hides
 * filltypevalue1.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SetFieldUnenable extends AbstractFormPlugin{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
         this.getModel().setValue("memrangdecombo", "50");
        this.getView().updateView("memrangdecombo");
        this.getView().setEnable(false,"memrangdecombo");
        this.getView().setVisible(false,"filltypevalue1");
    }

}
