/*
 * Report form plugin for data locks. It registers F7 selection listeners on seven basedata filter
 * fields, item clicks on the toolbar, search and click listeners on the report filter, and
 * hyperlink clicks on the tree entry grid. On search it keeps the filter panel expanded, disables
 * the grid and adds two new rows to it.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class DataLockFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        SearchListener,
        HyperLinkClickListener {

    /**
     * These keys must match control keys on the form; the period field here is keyed budgetperiod.
     */
    private static final String MODEL = "model"                       ;
    private static final String BIZMODEL = "bizmodel"                 ;
    private static final String ENTITYVIEW = "entityview"             ;
    private static final String BUDGETPERIOD = "budgetperiod"         ;
    private static final String VERSION = "version"                   ;
    private static final String DATATYPE = "datatype"                 ;
    private static final String AUDITTRAIL = "audittrail"             ;
    private static final String KEY_ENTRYENTITY = "treeentryentity"   ;

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addBeforeF7Select(MODEL, BIZMODEL, ENTITYVIEW,
                BUDGETPERIOD, VERSION, DATATYPE, AUDITTRAIL);
        this.addItemClickListeners("toolbarap");

        // The same filter control is registered for both search and click events, so it must be a
        // ReportFilter.
        ReportFilter reportFilter = (ReportFilter) getControl("reportfilterap");
        reportFilter.addSearchListener(this);
        reportFilter.addClickListener(this);

        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Each listed control is cast to BasedataEdit, so a key that names another control type fails
     * with ClassCastException during registration.
     */
    private void addBeforeF7Select(String... controlKeys) {
        for (String controlKey : controlKeys) {
            BasedataEdit model = (BasedataEdit) this.getView().getControl(controlKey);
            model.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    /**
     * Expanding the filter here keeps it open after the query.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportFilter reportFilter = (ReportFilter) getControl("reportfilterap");
        reportFilter.setCollapse(false);

        this.getView().setEnable(false,KEY_ENTRYENTITY);
        // Adds two new rows to the tree entry grid.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY,2);
    }


}
