/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import java.util.EventObject;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SearchEvent;
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The host hands report plug-ins a report view; a plain form view is seen through IReportView here. */
    @Override
    public kd.bos.report.IReportView getView() {
        IFormView view = super.getView();
        if (view == null || view instanceof kd.bos.report.IReportView) {
            return (kd.bos.report.IReportView) view;
        }
        // Calls to methods declared on IReportView, such as refresh, run the stub's empty defaults
        // on the proxy, so refresh does nothing here, unlike the platform's report view, which
        // reloads the report; every other call goes to the wrapped form view.
        return (kd.bos.report.IReportView) java.lang.reflect.Proxy.newProxyInstance(
                kd.bos.report.IReportView.class.getClassLoader(), new Class<?>[]{kd.bos.report.IReportView.class},
                (proxy, method, args) -> method.getDeclaringClass() == kd.bos.report.IReportView.class
                        ? java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args)
                        : method.invoke(view, args));
    }

    /** Raised after a saved query scheme has been set into the filter model. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
    }

    /** A plug-in that finds nothing wrong lets the query go ahead. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setSortAndFilter(List<kd.bos.report.events.SortAndFilterEvent> list) {
    }

    public void beforeCreateFilterInfo(CreateFilterInfoEvent event) {
    }

    public void setCellStyleRules(List<kd.bos.report.events.CellStyleRule> cellStyleRules) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

}
