/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.plugin;

import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import java.util.EventObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.cache.impl.Model;
import kd.bos.report.ReportShowParameter;

public class AbstractFormPlugin {

    public IPageCache getPageCache() {
        return null;
    }

    public Object getView() {
        return null;
    }

    public AttachmentPanel getControl(String uploadAp) {
        return null;
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void registerListener(EventObject e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void click(EventObject evt) {
    }

    public void setView(IFormView formView) {
    }

    public void initialize() {
    }

    public void destory() {
    }

    public Model getModel() {
        return null;
    }

    public void addSpecialParam(ReportShowParameter parameter) {
    }
}
