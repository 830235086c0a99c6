/*
 * Lets the user place each dimension of a fixed template's data set on the view point, on the page
 * or on the rows and columns, then returns the resulting template model as JSON to the form that
 * opened it. afterCreateNewData builds one entry row per data set dimension from the model passed
 * in the "TemplateModel" parameter. The OK click rebuilds that model from the rows and validates
 * it; only a complete layout is returned and closes the page. Both paths read the same custom
 * parameters: the serialized model, the template base info "bgtemplate_info" and "KEY_MODEL_ID",
 * which selects the model cache.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The dimension layout of a fixed template (eb_fixtemplatedimsetting): each dimension of the template's data set is put on
 * the view point (one member), the page (its members) or the rows and columns; OK returns the template model with that
 * layout to the designer.
 */
public class FixTemplateDimSettingPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Values of the entry's "position" field: "0" view point, "1" page, "2" rows and columns.
     */
    private static final String VIEWPOINT = "0";
    private static final String PAGE = "1";
    private static final String ROWCOL = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ITemplateModel templateModel = getTemplateModel();
        for (Dimension dim : getModelCache().getDimensionList(getTemplateInfo().getDatasetID())) {
            int row = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("dimnumber", dim.getNumber(), row);
            this.getModel().setValue("dimname", dim.getName(), row);
            // A dimension found in neither entry list stays on rows and columns. If it appears in
            // both lists, the page loop runs second, so it ends as PAGE with the members of both
            // joined.
            String position = ROWCOL;
            List<String> members = new ArrayList<>(1);
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                if (dim.getNumber().equals(entry.getDimension().getNumber())) {
                    position = VIEWPOINT;
                    members.add(entry.getMember().getNumber());
                }
            }
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                if (dim.getNumber().equals(entry.getDimension().getNumber())) {
                    position = PAGE;
                    entry.getMembers().forEach(member -> members.add(member.getNumber()));
                }
            }
            this.getModel().setValue("position", position, row);
            // Members are joined with commas; for example, page members A and B give "A,B".
            // buildTemplateModel splits them again on comma or semicolon.
            this.getModel().setValue("members", String.join(",", members), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_cancel".equals(key)) {
            this.getView().close();
        } else if ("btn_ok".equals(key)) {
            ITemplateModel templateModel = buildTemplateModel();
            // A null model means a notification was already shown, so the page stays open for
            // correction.
            if (templateModel != null) {
                this.getView().returnDataToParent(FixtemplateSerializerUtil.toJson(templateModel));
                this.getView().close();
            }
        }
    }

    /** The template model with the layout set on the page; null (and the user told why) when the layout is incomplete. */
    private ITemplateModel buildTemplateModel() {
        // A fresh model is deserialized on each call, so the three clears below drop only the old
        // layout and keep the model's other settings.
        ITemplateModel templateModel = getTemplateModel();
        IModelCacheHelper modelCache = getModelCache();
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getRowcolDims().clear();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject row : rows) {
            String dimNumber = row.getString("dimnumber");
            String position = row.getString("position");
            // Row and column dimensions keep only their number; their members text is ignored.
            if (ROWCOL.equals(position)) {
                templateModel.getRowcolDims().add(dimNumber);
                continue;
            }
            Dimension dim = modelCache.getDimension(dimNumber);
            List<IDimensionMember> members = new ArrayList<>(1);
            // An empty members text gives no members. "A; B" splits into "A" and " B", and each
            // part is trimmed before lookup.
            for (String number : StringUtils.isEmpty(row.getString("members")) ? new String[0] : row.getString("members").split("[,;]")) {
                Member member = modelCache.getMember(dimNumber, number.trim());
                // The first unknown member stops the build with its name in the message, and the
                // partly filled model is dropped.
                if (member == null) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("维度“%1”没有成员“%2”。", "FixTemplateDimSettingPlugin_0",
                            "epm-eb-formplugin", dim.getName(), number.trim()));
                    return null;
                }
                // Each member is taken with RangeEnum.ONLY, that is, the member itself.
                members.add(new DefaultDimMember(member.getId(), member.getName(), member.getNumber(), RangeEnum.ONLY.getIndex(), member.isLeaf()));
            }
            DefaultDimension dimension = new DefaultDimension(dim.getId(), dim.getName(), dim.getNumber(), dim.getSeq(), dim.getMemberModel());
            if (VIEWPOINT.equals(position)) {
                // A view point dimension needs exactly one member, so both "" and "A,B" are
                // rejected here.
                if (members.size() != 1) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("维度“%1”在视角上，请录入它的一个成员。", "FixTemplateDimSettingPlugin_1",
                            "epm-eb-formplugin", dim.getName()));
                    return null;
                }
                DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
                entry.setDimension(dimension);
                entry.setMember(members.get(0));
                templateModel.addViewpointmembentry(entry);
            } else {
                // Every position other than "0" and "2", including an empty one, is treated as the
                // page. A page dimension needs at least one member.
                if (members.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("维度“%1”在页面上，请录入它的成员。", "FixTemplateDimSettingPlugin_2",
                            "epm-eb-formplugin", dim.getName()));
                    return null;
                }
                DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
                entry.setDimension(dimension);
                entry.addMembers(members);
                templateModel.addPagemembentry(entry);
            }
        }
        // Checked only after all rows have been processed, so member errors are reported first.
        if (templateModel.getRowcolDims().isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请至少把一个维度放在行列上。", "FixTemplateDimSettingPlugin_3", "epm-eb-formplugin"));
            return null;
        }
        return templateModel;
    }

    /** The designer's template model passed to the page (a new one for a template not laid out yet), with the template's base info. */
    private ITemplateModel getTemplateModel() {
        String template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        // An empty parameter means the template has not been laid out yet, so a new
        // FixTemplateModel is started.
        ITemplateModel templateModel = StringUtils.isEmpty(template) ? new FixTemplateModel() : FixtemplateSerializerUtil.read(template);
        // The base info is always replaced with "bgtemplate_info", so the model carries the same
        // data set id that afterCreateNewData uses to list the dimensions.
        templateModel.setTemplateBaseInfo(getTemplateInfo());
        return templateModel;
    }

    private BgTemplate getTemplateInfo() {
        // The parameter holds the byte-serialized BgTemplate and is deserialized on each call.
        return (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
    }

    private IModelCacheHelper getModelCache() {
        // The cache comes from ModelCacheContext.getOrCreate for the id in "KEY_MODEL_ID".
        // Dimension lists, dimensions and members are all looked up in it.
        return ModelCacheContext.getOrCreate(IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
    }
}
