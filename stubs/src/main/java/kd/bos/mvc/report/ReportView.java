/** Stand-in for the host platform's class of this name: the view of a report form. Its query (the report's data plug-in,
 * which the form's metadata names: `query <class>`) runs over the values of its filter, and its report list shows the
 * rows returned. */
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    public ReportView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** The report's data plug-in, as the form's metadata names it; null when it names none. */
    public static String queryPlugin(String formId) {
        String query = null;
        for (String[] line : kd.bos.metadata.dao.MetadataDao.lines(formId)) {
            query = "query".equals(line[0]) && line.length > 1 ? line[1] : query;
        }
        return query;
    }

    /** Queries again: the filter's values (the form's fields; a multi-select base data field's the records selected), the
     * plug-ins' verifyQuery (a plug-in that refuses stops it), then the data plug-in's query, whose rows the list shows. */
    @Override
    public void refresh() {
        String query = queryPlugin(getFormId());
        if (query == null) {
            return;
        }
        FilterInfo filter = new FilterInfo();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            Object value = data.get(property.getName());
            if (property instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
                DynamicObjectCollection records = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> records.add(row.getDynamicObject("fbasedataid")));
                value = records;
            }
            if (!(property instanceof EntryProp)) {
                filter.addFilterItem(property.getName(), value);
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        for (Object plugin : getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        DynamicObjectCollection rows;
        try {
            rows = kd.bos.orm.ORM.create().toPlainDynamicObjectCollection(((AbstractReportListDataPlugin) Class.forName(query)
                    .getDeclaredConstructor().newInstance()).query(param, null));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        for (Control control : ((kd.bos.form.container.FormRoot) getRootControl()).getItems()) {
            if (control instanceof ReportList) {
                ((ReportList) control).getReportModel().setRows(rows);
            }
        }
    }
}
