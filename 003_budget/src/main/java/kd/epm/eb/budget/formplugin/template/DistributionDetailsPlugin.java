/*
 * Fills two grids on a distribution-details form from the distribution records whose ids arrive as
 * a JSON custom parameter. For each distinct template in those records, it expands the records'
 * entity member ranges into organisations and writes one template-grid row per organisation. It
 * then regroups the same template–organisation pairs by organisation for the second grid. A combo
 * value decides which grid is shown; it is applied after loading and again whenever the combo
 * changes. The template id list, its info arrays and the per-template organisation collections
 * line up by index and template id as they pass between the methods.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;

public class DistributionDetailsPlugin extends AbstractFormPlugin {

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The ids come in as a JSON array string; modelid is needed later to expand member ranges.
        Object[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String modelid = (String) getView().getFormShowParameter().getCustomParam("modelid");
        String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,memrangdecombo,definedpropertyvalue.id,definedpropertyvalue.number";
        String orderBys = "template";
        // Ordering by template keeps each template's records together.
        DynamicObjectCollection doc = this.querCollectionByParams("eb_distributionentity", ids, selectFields, orderBys);
        
        // tlist and tmlist are parallel: tlist at index i holds a template id, and tmlist at index
        // i maps that id to its number, name and catalog name.
        List<Map<Long, String[]>> tmlist = new ArrayList<Map<Long, String[]>>();
        List<Long> tlist = new ArrayList<Long>();
        
        Set<Long> set = new HashSet<Long>();
        for (DynamicObject d : doc) {
            Long tid = d.getLong("template");
            // A template already in the set is skipped, so each template is recorded once, in
            // order of first appearance; records for templates 7, 7 and 9 give tlist [7, 9].
            if (set.add(tid)) {
                tlist.add(tid);
                Map<Long, String[]> tmap = new HashMap<Long, String[]>();
                tmap.put(tid, new String[] { d.getString("template.number"), d.getString("template.name"), d.getString("template.templatecatalog.name") });
                tmlist.add(tmap);
            }
        }
        Set<Long> allOrgSet = new HashSet<Long>();
        Map<Long, DynamicObjectCollection> dmap = new HashMap<Long, DynamicObjectCollection>(tlist.size());
        for (int i = 0; i < tlist.size(); i++) {
            Set<Long> orgSet = new HashSet<Long>();
            Long id = tlist.get(i);
            for (DynamicObject dd : doc) {
                // Records whose entity is 0 add no organisations, so their template may end up
                // with an empty collection.
                if (id == dd.getLong("template") && dd.getLong("entity") != 0L) {
                    orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("epm_entitymembertree", dd.getLong("entity"), dd
                            .getInt("memrangdecombo"), modelid, DetailTypeEnum.TEMPLATEDIS));
                }
            }
            selectFields = "id,number,name";
            orderBys = "longnumber";
          
            // This is called for its effect on orgSet, which is queried right after.
            QueryMemberDetailsHelper.change2BaseMember(orgSet);
            
            DynamicObjectCollection orgdoc = this.querCollectionByParams(SysDimensionEnum.Entity.getMemberTreemodel(), orgSet.toArray(), selectFields, orderBys);
            dmap.put(id, orgdoc);
            // Writes one row in the first grid for each organisation found for this template.
            setEntryForTemplate(tmlist.get(i).get(id), orgdoc, "entryentity1", new String[] { "tempnumber1", "template1", "tempcatalog1" }, "entity1");
            allOrgSet.addAll(orgSet);
        }
        // The union of all organisations drives the organisation-grouped grid.
        this.setDetailsCollectionForOrg(allOrgSet.toArray(), tlist, tmlist, dmap);
        this.setEntityVisibleByCombo();
    }

    /**
     * Builds one "id in" filter over the given ids and returns the selected fields in the given
     * order.
     */
    private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys) {
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(entitytype, selectFields, new QFilter[] { filter }, orderBys);
    }

    /**
     * For each organisation in longnumber order, this gathers the info of every template whose
     * collection contains that organisation, in tlist order. It then writes one row per pair and
     * clears temlist before the next organisation.
     */
    private void setDetailsCollectionForOrg(Object[] ids, List<Long> tlist, List<Map<Long, String[]>> tmlist, Map<Long, DynamicObjectCollection> dmap) {
        String selectFields = "id,number,name";
        String orderBys = "longnumber";
        DynamicObjectCollection orgdoc = this.querCollectionByParams(SysDimensionEnum.Entity.getMemberTreemodel(), ids, selectFields, orderBys);
        List<String[]> temlist = new ArrayList<String[]>();
        for (DynamicObject all : orgdoc) {
            for (int i = 0; i < tlist.size(); i++) {
                Long tid = tlist.get(i);
                // The loop breaks on the first match, so a template adds at most one row per
                // organisation.
                for (DynamicObject dd : dmap.get(tid)) {
                    if (all.getLong("id") == dd.getLong("id")) {
                        temlist.add(tmlist.get(i).get(tid));
                        break;
                    }
                }
            }
            for (String[] ss : temlist) {
                this.setEntryForOrg(all.getString("name"), ss);
            }
            temlist.clear();
        }
    }

    /**
     * t holds three values that line up with temcol. Every organisation row gets the same template
     * values plus its own name.
     */
    private void setEntryForTemplate(String[] t, DynamicObjectCollection doc, String entry, String[] temcol, String orgcol) {
        IDataModel model = this.getModel();
        for (DynamicObject dd : doc) {
            int index = model.createNewEntryRow(entry);
            for (int i = 0; i < 3; i++) {
                model.setValue(temcol[i], t[i], index);
                model.setValue(orgcol, dd.get("name"), index);
            }
        }
    }

    /**
     * temp is ordered as number, name and catalog name, as built in afterCreateNewData.
     */
    private void setEntryForOrg(String oname, String[] temp) {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("entryentity2");
        model.setValue("tempnumber2", temp[0], index);
        model.setValue("template2", temp[1], index);
        model.setValue("tempcatalog2", temp[2], index);
        model.setValue("entity2", oname, index);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to the combo reacts; other fields fall through.
        switch (key) {
        case "temororgcombo": {
            this.setEntityVisibleByCombo();
            break;
        }
        default:
        }
    }

    private void setEntityVisibleByCombo() {
        String value = String.valueOf(this.getModel().getValue("temororgcombo"));//1.按模板 2.按组织
        // Any value other than "1" shows the organisation grid, including a null value, which
        // String.valueOf turns into "null".
        if ("1".equals(value)) {
            this.getView().setVisible(false, new String[] { "entryentity2" });
            this.getView().setVisible(true, new String[] { "entryentity1" });
        } else {
            this.getView().setVisible(false, new String[] { "entryentity1" });
            this.getView().setVisible(true, new String[] { "entryentity2" });
        }
    }
}
