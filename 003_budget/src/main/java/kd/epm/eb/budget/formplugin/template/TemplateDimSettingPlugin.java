/*
 * Lets a user place a budget template's dimensions in three areas (viewpoint, page and row/column)
 * by dragging fields between panels, and pick members for viewpoint and page fields. Each
 * dimension is a string map holding name, entity, number, seq, sign and panel, kept as a JSON list
 * in the page cache under "allPoint". In edit state, afterCreateNewData fills that list in a fixed
 * order: page, then row/column, then viewpoint. It then builds each panel's fields and sends the
 * layouts to the client. The fields are absent from the form's metadata, so each area's field keys
 * are cached, bindCtrlMapping re-adds matching properties to the model's entity type on every
 * initialize, and onGetControl supplies an editor per key by its sign suffix. A client "drop"
 * event reorders or moves maps and rebuilds all three panels; a successful confirm hands the
 * template model to a shared fill-back step and, if it succeeds, returns the model to the parent
 * and closes.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.DimSingleBasedataedit;
import kd.epm.eb.budget.formplugin.database.LTreeRListEdit;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.budget.formplugin.util.TemplateDimSettingUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.TemplateUsageEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.dimension.data.DimensionMsgCache;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.MembProperty;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;

/**
 * 模板维度配置
 */
public class TemplateDimSettingPlugin extends AbstractTemplateBasePlugin implements ClickListener {
    /**
     * Control key of the viewpoint drop panel; the same string is stored as the "panel" value of
     * every viewpoint map and is what interChange compares a drop target against.
     */
    private static final String VIEWPANEL = "panel1";

    /**
     * Page area counterpart of VIEWPANEL, used both as a drop target key and as the "panel" value
     * of page and page property maps.
     */
    private static final String PAGEPANEL = "panel2";

    /**
     * Row/column area counterpart; the flex panels actually rebuilt are named "viewpanel",
     * "pagepanel" and "rankpanel", while these three keys mark the drop areas and map membership.
     */
    private static final String RANKPANEL = "panel3";
    /**
     * Page-cache key of the JSON list of every dimension map across all three areas; the loaders
     * build it, interChange rewrites it after each drop, and setDraggable reads it to mark each
     * field draggable.
     */
    private static final String ALL = "allPoint";

    /**
     * Key read from the parent view's page cache; when it is present, only the value "1" makes
     * isEditState true.
     */
    private static final String ISEDIT = "edit";

    /**
     * Suffixes appended by buildSign and handelSign: "s" marks a viewpoint field (single-member
     * F7), the empty string a page dimension field, "t" a row/column field and "p" a page property
     * field. A page sign therefore ends with "!" itself, which checkSign relies on when called
     * with the empty suffix.
     */
    private static final String VIEWSIGN = "s";

    private static final String PAGESIGN = "";

    private static final String RANKSIGN = "t";
    private static final String PAGEPOR = "p";
    /**
     * Dimension numbers whose viewpoint and page fields setDraggable hides when the application
     * type is RPT.
     */
    private static final Set<String> RptUnUseDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

    /**
     * Dimension information for the current model, created on first use by getDims and reused for
     * names, sequence numbers and dimension ids.
     */
    private DimensionMsgCache dims;


    /**
     * Re-adds the dynamic properties listed in the cached view, page and rank field keys each time
     * the plugin initializes, so those keys are known properties of the model before later events
     * set or read their values.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();


    }

    /**
     * Listens to the toolbar's item clicks and the confirm and cancel buttons; clicks on page
     * fields are wired per control in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 统一注册表头按钮
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts with the cache flag "change" set to "true"; customEvent sets it to false only
        // while it resets changesign.
        getPageCache().put("change", "true");
        // The remaining-dimension list is stored in the parent view's cache, and "rankinit" makes
        // it be built once; later calls leave the stored list as it is.
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        // Only a template that already exists in eb_templateentity_bg gets this list built.
        boolean hastemp = QueryServiceHelper.exists("eb_templateentity_bg", new QFilter[]{new QFilter("id", "=", getTemplateModel().getId())});
        if (hastemp) {
            if (!"true".equals(pageCache.get("rankinit"))) {
                List<Map<String, String>> list = new ArrayList<>(10);
                Map<String, String> map = null;
                // getRankDim returns the model's dimensions not used as page, page property or
                // viewpoint dimensions. Each is stored with a viewpoint sign and panel, but
                // loadRankPointEntry2 reads only name, number and entity from these entries and
                // builds fresh row/column signs.
                List<DynamicObject> rank = getRankDim();
                for (DynamicObject obj : rank) {
                    // The intercompany dimension is skipped when the model's check fails, the same
                    // rule every loader applies.
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
                        // 清理真分录实体维度
                        boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                        if (!checkIcEnt) {
                            continue;
                        }
                    }
                    map = new HashMap<>();
                    map = new HashMap<>();
                    map.put("name", obj.getString("name"));
                    map.put("entity", obj.getString("membermodel"));
                    map.put("number", obj.getString("number"));
                    // dseq is the dimension's sequence number in the model; click later parses it
                    // back to an int to look the dimension up.
                    String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), obj.getString("number")).getString("dseq");
                    map.put("seq", seq);
                    map.put("sign", buildSign(obj.getString("membermodel"), obj.getString("number"), VIEWSIGN));
                    map.put("panel", VIEWPANEL);
                    list.add(map);
                }
                pageCache.put("rank", SerializationUtils.toJsonString(list));
                pageCache.put("rankinit", "true");
            }
        }
        // Order matters: loadPagePointEntry replaces the "allPoint" list, loadRankPointEntry2
        // appends row/column maps, and loadViewPointEntry runs last because it puts every model
        // dimension still unlisted into the viewpoint area. Properties are bound before
        // setRankValue and initData set values on the new keys, and setDraggable reads the
        // completed list.
        if (isEditState()) {
            TemplateModel template = getTemplateModel();
            loadPagePointEntry(template);
            loadRankPointEntry2(template);
            loadViewPointEntry(template);
            bindCtrlMapping();//绑定控件
            setRankValue();//行列控件不可编辑
            initData();//初始化数据
            setDraggable();
            hideEbAppCtrl(template.getModelId());
        } else {
            // Outside edit state no panels are built; only the tip is shown.
            getView().showTipNotification(ResManager.loadKDString("请维护好预置成员，配置默认值时缺少成员了。", "TemplateDimSettingPlugin_0", "epm-eb-budget", new Object[0]));
        }
    }


    /**
     * 设置维度默认值
     */
    private void setDefaultValue() {
        // Fills viewpoint fields with one member id and page fields with a one-item member list,
        // choosing a default member per entity; each value is mirrored in the page cache under the
        // field's sign.
        List<Map<String, String>> list = getPointEntry();
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        for (Map<String, String> map : list) {
            if (VIEWPANEL.equals(map.get("panel"))) {
                //默认场景维度值
                if ("epm_scenemembertree".equals(map.get("entity"))) {
                    // Scenario takes the model's default scenario number for the current
                    // application type and stores that member's id.
                    long id = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), DimensionServiceHelper.getDefaultScenarioNumber(getTemplateModel().getModelId(), 0L,  ModelUtil.queryApp(getView())), "epm_scenemembertree").getLong("id");//预算版本
                    getModel().setValue(map.get("sign"), id);
                    getPageCache().put(map.get("sign"), String.valueOf(id));
                }
                // 内部公司默认值
                if ("epm_icmembertree".equals(map.get("entity"))) {
                    long id = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), "ICNone", "epm_icmembertree").getLong("id");
                    getModel().setValue(map.get("sign"), id);
                    getPageCache().put(map.get("sign"), String.valueOf(id));
                }
                // 数据类型默认值
                if ((ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app) && "epm_datatypemembertree".equals(map.get("entity"))) {
                    long id = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), "Budget", "epm_datatypemembertree").getLong("id");
                    getModel().setValue(map.get("sign"), id);
                    getPageCache().put(map.get("sign"), String.valueOf(id));
                } else {
                    try {
                        // The dimension id comes back as a string from the number lookup and is
                        // parsed before the default-member query; a parse or lookup failure lands
                        // in the catch below.
                        long dimid = Long.parseLong(QueryDimensionServiceHelper.getDimIdByNumber(map.get("number"), String.valueOf(getTemplateModel().getModelId())));
                        long id = QueryDimensionServiceHelper.getDefautDimMemId(dimid, map.get("entity"));
                        getModel().setValue(map.get("sign"), id);
                        getPageCache().put(map.get("sign"), String.valueOf(id));
                    } catch (Exception e) {
                        log.error(e);
                        getView().showErrorNotification(ResManager.loadResFormat("维度成员%1的默认成员不存在", "TemplateDimSettingPlugin_1", "epm-eb-budget", map.get("number")));
                    }
                }
            } else if (PAGEPANEL.equals(map.get("panel"))) {

                // Page defaults pass a fixed member number and a scope string that is later read
                // through RangeEnum; a lookup miss inside initDefaultValue leaves the field empty.
                if ("epm_scenemembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), DimensionServiceHelper.getDefaultScenarioNumber(getModelId(), 0L), "10");
                }
                if ("epm_yearmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "AllYear", "40");

                }

                if ("epm_periodmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "Period", "40");

                }
                if ("epm_currencymembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "Currency", "40");

                }
                if ("epm_audittrialmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "EntityInput", "10");

                }
                if ("eb_rulemembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "PRCGAAP", "10");
                }
                if ("epm_processmembertree".equals(map.get("entity"))) {
                    // Example: usage "1" gives IRpt with scope "10"; another usage ending in 1,
                    // such as "11", gives Process with "10"; usage "2" gives Process with "40".
                    String usage = getTemplateModel().getUsage();
                    String number;
                    String scope;
                    number = usage.equals("1") ? "IRpt" : "Process";
                    scope = usage.endsWith("1") ? "10" : "40";
                    initDefaultValue(map.get("sign"), map.get("entity"), number, scope);
                }
                if ("eb_datasortmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"), "Actual", "10");

                }

            }
        }

    }


    /**
     * Looks the member up by number in the template's model, retrying MRpt as Scenario. When
     * found, it sets the page field to a one-id array and caches a one-item JSON list of id,
     * scope, number and name under the sign, the same shape initData writes for page fields. When
     * no member is found, nothing changes.
     */
    private void initDefaultValue(String sign, String entity, String number, String scope) {
        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), number, entity);
        if (obj == null && "MRpt".equals(number)) {
            number = "Scenario";
            obj = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), number, entity);
        }
        if (obj == null) {
            return;
        }
        long id = obj.getLong("id");
        Object[] ids = new Object[]{id};
        getModel().setValue(sign, ids);
        List<Map<String, String>> li = new ArrayList<Map<String, String>>();
        Map<String, String> m = new HashMap<>();
        m.put("id", String.valueOf(id));
        m.put("scope", scope);
        m.put("number", obj.getString("number"));
        m.put("name", obj.getString("name"));
        li.add(m);
        getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }


    /**
     * Builds the key shared by a field, its entity property and its page-cache entry. Example:
     * entity epm_accountmembertree, number Account, suffix "s" gives
     * "epm_accountmembertree!account!s", and the empty page suffix gives
     * "epm_accountmembertree!account!". The whole result is lowercased, so entity and number read
     * back from a sign are lowercase.
     */
    private String buildSign(String entity, String number, String sign) {
        return (entity + "!" + number + "!" + sign).toLowerCase();
    }


    /**
     * Part before the first "!", which is the member entity of the sign.
     */
    private String getRealEntity(String sign) {
        return sign.split("!")[0];
    }

    /**
     * Part between the first and second "!". For a page sign ending in "!", String.split drops the
     * trailing empty part, so index 1 is still the number.
     */
    private String getrealNumber(String sign) {
        return sign.split("!")[1];
    }


    /**
     * True for keys starting with "bcm" whose last segment equals the given suffix; with the empty
     * suffix this matches page dimension signs.
     */
    private boolean checkSign(String key, String sign) {
        return key.startsWith("bcm") && key.endsWith("!" + sign);
    }

    /**
     * Builds the viewpoint panel as single-member F7 fields. The template's viewpoint dimensions
     * come first, in template order, skipping any the model lacks; then every other model
     * dimension that getOthersDim finds unused by the maps listed so far.
     */
    private void loadViewPointEntry(TemplateModel template) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("viewpanel");
        List<Map<String, String>> list = new ArrayList<>(10);
        Map<String, String> map = null;
        List<String> numberlist = new ArrayList<>();
        if (template.getViewPointDimensionEntries().size() > 0) {
            int size = template.getViewPointDimensionEntries().size();
            for (int i = 0; i < size; i++) {
                ViewPointDimensionEntry vp = template.getViewPointDimensionEntries().get(i);
                //检查计划维度的有效性:计划的维度同模型的维度必须一致。
                //如果当前维度和模型无关。则继续向下执行
                if (!QueryDimensionServiceHelper.checkNumber(vp.getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(vp.getDimension().getNumber())) {
                    // 清理真分录实体维度
                    boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                    if (!checkIcEnt) {
                        continue;
                    }
                }
                map = new HashMap<>();
                map.put("name", vp.getDimension().getName());
                map.put("entity", vp.getDimension().getMemberEntityNumber());
                map.put("number", vp.getDimension().getNumber());
                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), vp.getDimension().getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign(vp.getDimension().getMemberEntityNumber(), vp.getDimension().getNumber(),
                        VIEWSIGN));
                map.put("panel", VIEWPANEL);

                list.add(map);
                numberlist.add(vp.getDimension().getNumber());
            }

        }
        // getOthersDim excludes the numbers already in the "allPoint" list, which at this point
        // holds the page and row/column maps; numberlist also excludes the template's own
        // viewpoint numbers added just above.
        List<DynamicObject> rank = getOthersDim();
        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
                // 清理真分录实体维度
                boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                if (!checkIcEnt) {
                    continue;
                }
            }
            if (numberlist.contains(obj.getString("number"))) {
                continue;
            }
            map = new HashMap<>();
            map = new HashMap<>();
            map.put("name", obj.getString("name"));
            map.put("entity", obj.getString("membermodel"));
            map.put("number", obj.getString("number"));
            String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), obj.getString("number")).
                    getString("dseq");
            map.put("seq", seq);
            map.put("sign", buildSign(obj.getString("membermodel"), obj.getString("number"), VIEWSIGN));
            map.put("panel", VIEWPANEL);
            list.add(map);
        }
        // The new maps are appended to the list loaded so far, and the combined list is stored
        // back under "allPoint".
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(list);
        getPageCache().put(ALL, SerializationUtils.toJsonString(allp));

        // single=true with lock=false makes addF7Items create basedata fields on each map's
        // entity.
        this.addF7Items(pageviewpanel, list, true, false);

        // The rebuilt panel layout goes to the client as an updateControlMetadata action.
        Map<String, Object> ctl = pageviewpanel.createControl();
        updateControlMetadata("viewpanel", ctl);
        // Keys that pass the prefix check are stored as a ";"-joined list under "viewFields",
        // which bindCtrlMapping("view") and hideEbAppCtrl read; the value is empty when no key
        // passes.
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("viewFields", sb.toString());
    }

    /**
     * Builds the page panel from the template's page dimensions (empty suffix) and page property
     * dimensions ("p" suffix), skipping any outside the model. They are shown as text fields that
     * open the member dialog on click.
     */
    private void loadPagePointEntry(TemplateModel template) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("pagepanel");
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = null;
        if (template.getPageDimensionEntries().size() > 0) {
            int size = template.getPageDimensionEntries().size();
            for (int i = 0; i < size; i++) {
                PageDimensionEntry pe = template.getPageDimensionEntries().get(i);
                if (!QueryDimensionServiceHelper.checkNumber(pe.getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                map = new HashMap<>();
                map.put("name", pe.getDimension().getName());
                map.put("number", pe.getDimension().getNumber());
                map.put("entity", pe.getDimension().getMemberEntityNumber());


                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), pe.getDimension().getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign(pe.getDimension().getMemberEntityNumber(), pe.getDimension().getNumber(),
                        PAGESIGN));
                map.put("panel", PAGEPANEL);
                list.add(map);
            }
        }
        if (template.getPagePropEntries().size() > 0) {
            int size = template.getPagePropEntries().size();
            for (int i = 0; i < size; i++) {
                PageDimPropEntry pe = template.getPagePropEntries().get(i);
                if (!QueryDimensionServiceHelper.checkNumber(pe.getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                map = new HashMap<>();
                map.put("name", pe.getDimension().getName());
                map.put("number", pe.getDimension().getNumber());
                map.put("entity", pe.getDimension().getMemberEntityNumber());


                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), pe.getDimension().getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign(pe.getDimension().getMemberEntityNumber(), pe.getDimension().getNumber(),
                        PAGEPOR));
                map.put("panel", PAGEPANEL);
                list.add(map);
            }
        }

        // A put rather than an append: this is the first loader called in afterCreateNewData, so
        // it starts "allPoint" afresh.
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));

        // single=false makes titled text fields with edit style 1 rather than basedata fields.
        this.addF7Items(pageviewpanel, list, false, false);


        Map<String, Object> ctl = pageviewpanel.createControl();
        updateControlMetadata("pagepanel", ctl);

        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("pageFields", sb.toString());
    }

    private void initData() {
        // Copies the template's saved members into the fields. Viewpoint fields get one member id;
        // page and property fields get a display string, and their full member list goes into the
        // page cache as JSON, which closedCallBack later replaces.
        if (template.getViewPointDimensionEntries().size() > 0) {
            int size = template.getViewPointDimensionEntries().size();
            for (int i = 0; i < size; i++) {
                if (!QueryDimensionServiceHelper.checkNumber(template.getViewPointDimensionEntries().get(i).getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(template.getViewPointDimensionEntries().get(i).getDimension().getNumber())) {
                    // 清理真分录实体维度
                    boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                    if (!checkIcEnt) {
                        continue;
                    }
                }
                String entity = template.getViewPointDimensionEntries().get(i).getDimension().getMemberEntityNumber();
                String number = template.getViewPointDimensionEntries().get(i).getDimension().getNumber();
                String cacheKey = buildSign(entity, number, VIEWSIGN);
                // The cache holds the viewpoint member id as a string, the same form
                // propertyChanged writes when the user picks another member.
                getModel().setValue(cacheKey, template.getViewPointDimensionEntries().get(i).getMember().getId());
                getPageCache().put(cacheKey, String.valueOf(template.getViewPointDimensionEntries().get(i).getMember().getId()));
            }
        }
        if (template.getPageDimensionEntries().size() > 0) {
            int size = template.getPageDimensionEntries().size();
            for (int i = 0; i < size; i++) {
                if (!QueryDimensionServiceHelper.checkNumber(template.getPageDimensionEntries().get(i).getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                List<Member> members = template.getPageDimensionEntries().get(i).getMembers();
                List<Map<String, String>> list = new ArrayList<>(members.size());
                StringBuilder sb = new StringBuilder();
                // Example: members Jan with scope 10 and Q1 with another scope build
                // "Jan,Q1的<range name>," and the trailing comma is cut below.
                for (int j = 0; j < members.size(); j++) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(members.get(j).getId()));
                    map.put("scope", String.valueOf(members.get(j).getScope()));
                    map.put("number", String.valueOf(members.get(j).getNumber()));
                    map.put("name", String.valueOf(members.get(j).getName()));
                    list.add(map);
                    buildPageViewShowName(sb, String.valueOf(members.get(j).getName()), members.get(j).getScope());
                }
                String entity = template.getPageDimensionEntries().get(i).getDimension().getMemberEntityNumber();
                String number = template.getPageDimensionEntries().get(i).getDimension().getNumber();
                String sign = buildSign(entity, number, PAGESIGN);
                // The field keeps its value when the template has no members for it, while the
                // cache still gets an empty JSON list.
                if (StringUtils.isNotEmpty(sb.toString())) {
                    getModel().setValue(sign, sb.substring(0, sb.length() - 1));
                }
                getPageCache().put(sign, SerializationUtils.toJsonString(list));
            }
        }
        if (template.getPagePropEntries().size() > 0) {
            int size = template.getPagePropEntries().size();
            for (int i = 0; i < size; i++) {
                if (!QueryDimensionServiceHelper.checkNumber(template.getPagePropEntries().get(i).getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                List<Map<String, String>> list = new ArrayList<>(10);
                List<MembProperty> members = template.getPagePropEntries().get(i).getAllMembProperties();
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < members.size(); j++) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(members.get(j).getId()));
                    map.put("scope", String.valueOf(members.get(j).getScope()));
                    // Property members carry the property prefix in both number and name, as
                    // "<property>:<member>", and the property id as pid.
                    String number = members.get(j).getCustomProperty().getNumber() + ":"
                            + members.get(j).getNumber();
                    map.put("number", number);
                    String name = members.get(j).getCustomProperty().getName() + ":" + members.get(j).getName();
                    map.put("name", name);
                    map.put("pid", String.valueOf(members.get(j).getCustomProperty().getId()));
                    list.add(map);
                    buildPageViewShowName(sb, name, members.get(j).getScope());
                }
                String entity = template.getPagePropEntries().get(i).getDimension().getMemberEntityNumber();
                String number = template.getPagePropEntries().get(i).getDimension().getNumber();
                String sign = buildSign(entity, number, PAGEPOR);
                if (StringUtils.isNotEmpty(sb.toString())) {
                    getModel().setValue(sign, sb.substring(0, sb.length() - 1));
                }
                getPageCache().put(sign, SerializationUtils.toJsonString(list));
            }
        }


    }

    /**
     * 预置维度是否编辑
     */
    private boolean isEditState() {

        // True when the template has page or viewpoint dimensions, unless the parent cache holds
        // "edit", in which case only "1" counts.
        boolean is = false;
        is = getTemplateModel().getPageDimensionEntries().size() > 0 || getTemplateModel().getViewPointDimensionEntries().size() > 0;
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        if (pageCache.get(ISEDIT) == null) {
            return is ? true : false;
        }
        return pageCache.get(ISEDIT).equals("1");
    }

    private void setDraggable() {
        // Makes the three area panels accept drops, and every field listed under "allPoint" both
        // draggable and a drop target; customEvent calls it again after each rebuild of the
        // panels.
        getControl(VIEWPANEL).setDroppable(true);
        getControl(PAGEPANEL).setDroppable(true);
        getControl(RANKPANEL).setDroppable(true);
        List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(ALL), List.class);
        for (Map<String, String> map : ap) {
            getControl(map.get("sign")).setDraggable(true);
            getControl(map.get("sign")).setDroppable(true);
        }
        // For RPT models, viewpoint and page fields of the dimensions in RptUnUseDim are hidden.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
            for (ViewPointDimensionEntry a : template.getViewPointDimensionEntries()) {
                if (RptUnUseDim.contains(a.getDimension().getNumber())) {
                    String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), a.getDimension().getNumber()).getString("dseq");
                    getView().setVisible(false, new String[]{buildSign(a.getDimension().getMemberEntityNumber(), a.getDimension().getNumber(), VIEWSIGN)});
                }
            }
            for (PageDimensionEntry a : template.getPageDimensionEntries()) {
                if (RptUnUseDim.contains(a.getDimension().getNumber())) {
                    String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), a.getDimension().getNumber()).getString("dseq");

                    getView().setVisible(false, new String[]{buildSign(a.getDimension().getMemberEntityNumber(), a.getDimension().getNumber(), PAGESIGN)});
                }
            }
        }

    }

    // 是无代码流程模板类型 && 流程或审计类型维度
    private boolean isForWeaveAndProcessAuditTrail(Map<String, String> map) {
        // True only for FORWEAVE templates whose map is the process or audit trail dimension.
        String usage = getTemplateModel().getUsage();
        return TemplateUsageEnum.FORWEAVE.getValue().equals(usage) && (map.get("number").equals(DimTypesEnum.PROCESS.getNumber()) || map.get("number").equals(DimTypesEnum.AUDITTRIAL.getNumber()));
    }

    private void bindCtrlMapping(String item) {
        // Registers dynamic properties for one area, item being view, page or rank, from its
        // cached "<item>Fields" list. For each key not yet a property, four variants are added
        // under the same entity and number: text for page and page property, basedata F7 for
        // viewpoint, and text for row/column. This way a dimension dragged to another area already
        // has a property under its new sign.
        String f7MapFields = getPageCache().get(item + "Fields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        final String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        for (String field : fields) {
            String basedataEntity = getRealEntity(field);
            String dimnumber = getrealNumber(field);
            // A key already known means its variants were added earlier, so they are not added
            // twice.
            if (props.containsKey(field)) {
                continue;
            }
            addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, buildSign(basedataEntity, dimnumber, PAGESIGN), getModel(), getView());
            addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, buildSign(basedataEntity, dimnumber, PAGEPOR), getModel(), getView());
            DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(item + "panel"), mainEntityType, buildSign(basedataEntity, dimnumber, VIEWSIGN), basedataEntity, getModel(), getView());
            addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, buildSign(basedataEntity, dimnumber, RANKSIGN), getModel(), getView());
            // The row/column text variant shows the dimension's name.
            String name = getDims().getName(dimnumber);
            getModel().setValue(buildSign(basedataEntity, dimnumber, RANKSIGN), name);
        }

    }


    /**
     * 为视点、页面、行列区域补充动态字段
     */
    private void bindCtrlMapping() {
        // Runs for all three areas because a drag can move a dimension into any of them.
        bindCtrlMapping("view");
        bindCtrlMapping("page");
        bindCtrlMapping("rank");
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies runtime editors for the dynamic keys by suffix: viewpoint keys get a
        // single-member F7, row/column keys a plain text edit, and any other key (page and page
        // property) a clickable text edit whose click opens the multi-select dialog.
        String ctrlKey = e.getKey();
        if (!checkControlKeyPrefix(getView(), ctrlKey)) {
            return;
        }
        // Keys ending in _id are returned without a control here.
        if (ctrlKey.endsWith("_id")) {
            return;
        }
        if (ctrlKey.endsWith(VIEWSIGN)) {
            String basedataEntity = getRealEntity(ctrlKey);
            DimSingleBasedataedit bsEdit;
            // Intercompany entities use the LTreeRListEdit variant of the single-member editor.
            if (basedataEntity.startsWith("epm_icmembertree")) {
                bsEdit = new LTreeRListEdit();
            } else {
                bsEdit = new DimSingleBasedataedit();
            }
            bsEdit.setF7Name(ctrlKey);
            bsEdit.setModelId(getTemplateModel().getModelId());
            bsEdit.setEntity(basedataEntity);
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            bsEdit.setDisplayProp("name");
            String number = getrealNumber(ctrlKey);
            // The F7 gets the dimension's sequence, looked up from the number part of the sign.
            int seq = getDims().getSeq(number);
            bsEdit.setF7Value(seq);
            bsEdit.setF7title(ResManager.loadResFormat("成员选择 - %1", "TemplateDimSettingPlugin_4", "epm-eb-budget", getDims().getName(number)));

            Long dimId = getDims().getDimId(number);
            // The member list is limited to this dimension and to the permission filter for the
            // entity and model.
            QFilter dimFilter = new QFilter("dimension", "=", dimId);
            // 过滤器权限
            QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(basedataEntity, dimId, getTemplateModel().getModelId());
            ExchageRateServiceHelper.delExchangeRatePlanFilter(dimFilter, basedataEntity);
            // For EPM, four audit trail members are left out of the viewpoint choice.
            if (e.getKey().startsWith("epm_audittrialmembertree") && isEPM()) {
                dimFilter.and(new QFilter("number", "not in", Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal")));
            }
            bsEdit.setQFilter(dimFilter.and(permissonFilter));

            bsEdit.setDimId(dimId);
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDraggable(true);
            bsEdit.setDroppable(true);
            bsEdit.setFormId("eb_singlesharef7");
            // The control stays draggable and droppable so viewpoint fields can be moved;
            // eb_singlesharef7 is the form the picker opens.
            e.setControl(bsEdit);
        } else if (ctrlKey.endsWith(RANKSIGN)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.setDraggable(true);
            edit.setDroppable(true);
            e.setControl(edit);
        } else {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.setDraggable(true);
            edit.setDroppable(true);
            edit.addClickListener(this);
            e.setControl(edit);
            // click reads the model id from this cache entry, so it is written each time a page
            // field control is created.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }

    /**
     * 根据维度配置重建区域面板
     */
    private void initPageViewPanel(String item) {
        // Rebuilds one area from the current "allPoint" maps whose panel matches, sends it to the
        // client and refreshes "<item>Fields". An unknown item gives an empty panel.
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey(item + "panel");
        List<Map<String, String>> list = new ArrayList<>();
        switch (item) {
            case "view":
                for (Map<String, String> map : getPointEntry()) {
                    if (VIEWPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                this.addF7Items(pageviewpanel, list, true, false);
                break;
            case "page":
                for (Map<String, String> map : getPointEntry()) {
                    if (PAGEPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                this.addF7Items(pageviewpanel, list, false, false);
                break;
            case "rank":
                for (Map<String, String> map : getPointEntry()) {
                    if (RANKPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                this.addF7Items(pageviewpanel, list, true, true);
                break;
            default:
                break;
        }

        Map<String, Object> ctl = pageviewpanel.createControl();
        updateControlMetadata(item + "panel", ctl);
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put(item + "Fields", sb.toString());
    }


    private void addF7Items(FlexPanelAp pageviewpanel, List<Map<String, String>> list, boolean single, boolean lock) {
        // Creates one field per map, keyed by its sign. single=false gives a titled text field
        // with edit style 1 (page area); lock=true gives an untitled plain text field (row/column
        // area); single=true with lock=false gives a basedata field on the map's entity (viewpoint
        // area). All fields share the same size and spacing.
        EntryFieldAp f7Field;
        BasedataField basedata;
        Style style;
        Margin margin;
        Padding padding;
        for (Map<String, String> e : list) {
            f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setKey(e.get("sign"));
            // The entity dimension in the page area is locked for new, edit and view unless the
            // application is BGMD.
            if ("epm_entitymembertree".equals(e.get("entity")) && PAGEPANEL.equals(e.get("panel"))) {
                if (!AppUtil.isBGMD(this.getBizAppId())) {
                    f7Field.setLock("new,edit,view");
                }
            }
            if (!single || lock) {
                f7Field.setShowTitle(false);
                TextField basedata1;
                basedata1 = new TextField();
                if (!lock) {
                    basedata1.setEditStyle(1);
                    f7Field.setShowTitle(true);
                }
                f7Field.setField(basedata1);
            } else {
                f7Field.setLabelDirection("true");
                basedata = new BasedataField();
                if (basedata.getClass().equals(BasedataField.class)) {
                    basedata.setViewDetail(false);
                    basedata.setBaseEntityId(e.get("entity"));
                }
                f7Field.setField(basedata);
            }
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("left");
            f7Field.setHeight(new LocaleString("40px"));
            f7Field.setFontSize(14);
            f7Field.setLabelWidth(new LocaleString("70px"));
            style = new Style();
            margin = new Margin();
            padding = new Padding();
            padding.setRight("14px");
            padding.setLeft("14px");
            padding.setTop("14px");
            margin.setLeft("30px");
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");
            f7Field.setFireUpdEvt(true);
            f7Field.setQuickAddNew(false);
            pageviewpanel.getItems().add(f7Field);
        }
    }

    private List<Map<String, String>> getPointEntry() {
        // The dimension maps come from the shared utility for this plugin and template; callers
        // change the returned list and write it back under "allPoint".
        return TemplateDimSettingUtil.getPointEntry(this, getTemplateModel(), false);
    }

    @Override
    public void click(EventObject evt) {
        // Opens the multi-select member dialog for a clicked page field. The dimension is found by
        // the dseq stored in the field's map; when no map has that sign, the value stays 0. The
        // callback's action id is the field key, so closedCallBack knows which field to fill.
        String key = ((Control) evt.getSource()).getKey();
        if (checkControlKeyPrefix(getView(), key)) {
            int paramvalue = 0;
            List<Map<String, String>> list = getPointEntry();
            for (Map<String, String> map : list) {
                if (key.equals(map.get("sign"))) {
                    paramvalue = Integer.parseInt(map.get("seq"));
                }
            }


            IPageCache pageCache = getView().getService(IPageCache.class);
            Long modelId = IDUtils.toLong(pageCache.get("KEY_MODEL_ID"));
            DynamicObject dimension = QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId);
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, DynamicObjectCollection.class.getName());
            f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
            f8Param.setViewSign(key);
            // Members picked earlier are loaded into the dialog parameters before it opens.
            CustomF7utils.loadCacheSelectedData(this.getView(), f8Param);

            NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, key));
        }
    }

    private void getSceneMems(Set<Long> scenarioids, String temp) {
        // Collects into scenarioids the ids of every scenario member covered by the cached picks:
        // each pick becomes a range filter from its id, number and scope, the filters are OR-ed
        // together, and the result is limited to the model.
        List<Map<String, String>> list2 = (List<Map<String, String>>) SerializationUtils.fromJsonString(temp, List.class);
        QFilter qf = null;
        for (Map<String, String> scinfo : list2) {
            MembRangeItem item = new MembRangeItem("epm_scenemembertree", Long.valueOf(scinfo.get("id")),
                    scinfo.get("number"), RangeEnum.getRangeByVal(Integer.parseInt(scinfo.get("scope"))),
                    StringUtils.isNotEmpty(scinfo.get("pid")), getModelId());
            if (qf == null) {
                qf = item.buildFilterByScope();
            } else {
                qf.or(item.buildFilterByScope());
            }
        }
        if (qf != null) {
            qf.and("model", "=", getModelId());
        }
        Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("epm_scenemembertree", "id", new QFilter[]{qf});
        if (docs != null) {
            for (Object id : docs.keySet()) {
                scenarioids.add((Long) id);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the member dialog's result for the field named by the action id; a null result
        // with no "okbtn" in the thread cache returns without changes.
        String actionId = closedCallBackEvent.getActionId();
        if (checkControlKeyPrefix(getView(), actionId)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (doc == null && ThreadCache.get("okbtn") == null) {
                return;
            }
            // Each picked member becomes a map with id, scope, number, name and pid, and the field
            // shows their names joined by commas, e.g. "A,B" for two members with scope 10.
            if (doc != null && doc.size() > 0) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                for (DynamicObject dynamicObject : doc) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", dynamicObject.get("id").toString());
                    map.put("scope", dynamicObject.get("scope").toString());
                    map.put("number", dynamicObject.get("number").toString());
                    map.put("name", dynamicObject.get("name").toString());
                    map.put("pid", dynamicObject.get("pid").toString());
                    buildPageViewShowName(sb, dynamicObject.get("name").toString(), dynamicObject.getInt("scope"));
                    list.add(map);
                }
                if (sb.length() > 0) {
                    getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                }
                getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            } else {
                // A null result with "okbtn" set, or an empty selection, empties the cache entry
                // and sets the field to a single space.
                getModel().setValue(actionId, " ");
                getPageCache().put(actionId, null);
            }
        }
    }

    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        // Appends one member to the display text: scope 10 (RangeEnum.VALUE_10) appends the name
        // alone, and any other scope appends the name, the localized "的" and the range name. Each
        // item ends with a comma that callers strip at the end.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(",");
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "TemplateDimSettingPlugin_5", "epm-eb-budget", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The form receives a clone of its original entity type, and bindCtrlMapping adds the
        // dynamic properties to the entity type the model returns.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void updateControlMetadata(String key, Map<String, Object> ctl) {
        // Queues a client action that replaces a control's metadata with ctl. A null items entry
        // becomes an empty array, so an area with no fields is sent as empty rather than without
        // items.
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);

        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     * 在主实体添加一个TextProp
     *
     * @param targContainer
     * @param targetEntity
     * @param fieldKey
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                          String fieldKey, IDataModel model, IFormView view) {
        // Adds a text property named fieldKey to the entity type, and also to the entry's item
        // type when the container is an entry grid. It registers a matching TextField in the
        // entity metadata and puts a runtime control bound to the model and view into the
        // container.
        TextProp fieldprop = new TextProp();

        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);

        if (targContainer instanceof EntryGrid) {// 分录
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }

        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);

        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);

        field.setField(textFiled);
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    private void setRankValue() {
        // Row/column fields, whose signs end in "t", show the dimension name and are disabled;
        // they change only by dragging.
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith("t")) {
                getModel().setValue(map.get("sign"), map.get("name"));
                getView().setEnable(false, map.get("sign"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String appid = getView().getFormShowParameter().getAppId();
        // Keeps the page cache in step with field edits: a viewpoint pick stores the new member
        // id, or null when cleared.
        String realctr = e.getProperty().getName();

        if (checkControlKeyPrefix(getView(), realctr) && !realctr.endsWith("_id") && realctr.endsWith(VIEWSIGN)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                getPageCache().put(realctr, null);
            } else {
                getPageCache().put(realctr, newValue.getString("id"));
            }
        }
        // For page signs starting with "bcm", an edit to an empty string clears the cache entry.
        if (checkSign(realctr, "")) {
            if (e.getChangeSet()[0].getNewValue() instanceof String) {
                if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
                    getPageCache().put(realctr, null);
                }
            }
            //更改成员时，把内存的时期清空。
            if (!AppUtil.isEpmAppId(appid) && realctr.startsWith("epmscenemembertree")) {
                clearPeriodValue();

            }

        }

    }

    /**
     * 修改场景后，清空时期维度的值
     */
    private void clearPeriodValue() {
        // Clears each field whose sign starts with the period entity in model, cache and view; the
        // return only ends the current lambda call, not the whole loop.
        List<Map<String, String>> list = getPointEntry();
        list.forEach(p -> {
            String sign = p.get("sign");
            if (sign.startsWith("epm_periodmembertree")) {
                getModel().setValue(sign, null);
                getPageCache().put(sign, null);
                getView().updateView(sign);
                return;
            }
        });
    }

    private int getMsgMapBySign(String sign) {
        // Index of the first map with this sign in the current list, or -1 when none matches.
        List<Map<String, String>> list = getPointEntry();
        Map<String, String> map;
        int m = -1;
        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);
            if (sign.equals(map.get("sign"))) {
                m = i;
                break;
            }
        }
        return m;
    }

    private List<DynamicObject> getRankDim() {
        // The numbers of all page, page property and viewpoint dimensions of the template go to
        // getOthersDim, which returns the model's other dimensions.
        List<String> numbers = new ArrayList<>(10);
        for (PageDimensionEntry pe : getTemplateModel().getPageDimensionEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (PageDimPropEntry pe : getTemplateModel().getPagePropEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (ViewPointDimensionEntry ve : getTemplateModel().getViewPointDimensionEntries()) {
            numbers.add(ve.getDimension().getNumber());
        }
        List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, getTemplateModel().getModelId());
        // The loop stops right after removing the intercompany dimension, so the for-each never
        // advances over a list it has just changed; at most one entry is removed.
        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
                // 清理真分录实体维度
                boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                if (!checkIcEnt) {
                    rank.remove(obj);
                    break;
                }
            }
        }
        return rank;
    }

    /**
     * 若为全面预算，隐藏场景维度和处理过程维度
     */
    @Override
    public void hideEbAppCtrl(Object modelId) {
        // For EB and BGMD applications, the scenario and process fields in the viewpoint area are
        // hidden, found by entity name among the cached "viewFields" keys.
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGMD == app) {
            String viewFields = getPageCache().get("viewFields");
            String scenKey = null;
            String processKey = null;
            if (viewFields != null) {
                for (String key : viewFields.split(";")) {
                    if (key.contains("epm_scenemembertree")) {
                        scenKey = key;
                    } else if (key.contains("epm_processmembertree")) {
                        processKey = key;
                    }
                }
            }
            getView().setVisible(false, new String[]{scenKey});
            getView().setVisible(false, new String[]{processKey});
        }
    }

    private DimensionMsgCache getDims() {
        if (dims == null) {
            dims = new DimensionMsgCache(getModelId());
        }
        return dims;
    }


    public void customEvent(CustomEventArgs e) {
        // Handles the client's "drop" event, whose text holds the target and then the source.
        // Drops from keys that fail the prefix check are ignored, and with hasSplit set a
        // row/column field cannot be dragged.
        String name = e.getEventName();
        String appid = getView().getFormShowParameter().getAppId();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String msg[] = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (!checkControlKeyPrefix(getView(), source)) {
                return;
            }
            boolean hasSplit = (boolean) getFormCustomParam("hasSplit");
            if (source.endsWith(RANKSIGN) && hasSplit) {//以维度作行列分隔 | 如果分行得不能追加删除
                getView().showTipNotification(ResManager.loadKDString("行列维已经设置，不允许改动行列维。",
                        "TemplateDimSettingPlugin_6", "epm-eb-budget", new Object[0]));
                return;
            }
            // interChange updates "allPoint" and returns true when the source moved to another
            // area, in which case its cached value is dropped.
            boolean clear = interChange(target, source);

            if (clear) {
                getPageCache().put(source, null);
                // The "change" flag reads false only while changesign is reset to empty.
                getPageCache().put("change", "false");
                getModel().setValue("changesign", "");
                getPageCache().put("change", "true");
                //非全面预算，移动场景，清理期间
                if (!AppUtil.isEpmAppId(appid) && source.startsWith("epm_scenemembertree") && !RANKPANEL.equals(target) && !target.endsWith(RANKSIGN)) {
                    clearPeriodValue();

                }

            }
            // All three areas are rebuilt whatever the result, because a reorder within one area
            // also changes the list order; the fresh controls then need their row/column values
            // and drag flags again.
            initPageViewPanel("view");
            initPageViewPanel("page");
            initPageViewPanel("rank");
            setRankValue();
            setDraggable();
            getModel().setDataChanged(true);

        }

    }


    private String[] translateMessage(String text) {
        // Strips the outer brackets, splits on commas and strips each part's quotes. Example:
        // ["panel1","epm_x!y!s"] gives target panel1 and source epm_x!y!s.
        text = text.substring(1, text.length() - 1);
        String msg[] = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }


    private boolean interChange(String target, String source) {
        // Applies a drop to the "allPoint" list. Nothing moves unless the source is in the list,
        // the target is non-empty, and the target differs from the source's panel name.
        String sourePanel = "";
        List<Map<String, String>> list = getPointEntry();
        Map<String, String> map = null;
        int num = -1;
        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);
            if (source.equals(map.get("sign"))) {
                sourePanel = map.get("panel");
                num = i;
                break;
            }
        }
        boolean clear = false;
        if (!StringUtils.isEmpty(sourePanel) && !StringUtils.isEmpty(target) && !sourePanel.equals(target)) {
            // 控件容器,移动改变签名
            if (VIEWPANEL.equals(target) || PAGEPANEL.equals(target) || RANKPANEL.equals(target)) {
                boolean hasSplit = (boolean) getFormCustomParam("hasSplit");
                if (hasSplit && RANKPANEL.equals(target)) {//以维度作行列分隔 | 如果分行得不能追加删除
                    getView().showTipNotification(ResManager.loadKDString("行列维已经设置，不允许改动行列维。",
                            "TemplateDimSettingPlugin_6", "epm-eb-budget", new Object[0]));
                    return false;
                }
                // A drop on a panel moves the source map to the end of the list under the new
                // panel. Its field is cleared, and for a property sign so is the page field whose
                // sign lacks the final "p". The sign is then rebuilt for the new area.
                map.put("panel", target);

                list.remove(num);
                list.add(map);
                clear = true;
                getModel().setValue(source, null);
                if (source.endsWith(PAGEPOR)) {
                    getModel().setValue(source.substring(0, source.length() - 1), null);//隐藏域
                }
                getView().updateView(source);
                String sign = map.get("sign");
                sign = handelSign(sign, map.get("panel"));
                map.put("sign", sign);
            } else if (checkControlKeyPrefix(getView(), target)) {
                // A drop on another field puts the source at the target's position, taking the
                // target's area if it differs. Example: in [A,B,C], dropping A onto C removes A
                // and inserts it at 2, giving [B,C,A]; dropping C onto A gives [C,A,B].
                boolean hasSplit = (boolean) getFormCustomParam("hasSplit");
                if (target.endsWith(RANKSIGN) && hasSplit) {//以维度作行列分隔 | 如果分行得不能追加删除
                    getView().showTipNotification(ResManager.loadKDString("行列维已经设置，不允许改动行列维。",
                            "TemplateDimSettingPlugin_6", "epm-eb-budget", new Object[0]));
                    return false;
                }
                // 同行改变顺序
                int tarumn = -1, sornum = -1;

                for (int i = 0; i < list.size(); i++) {
                    map = list.get(i);
                    if (target.equals(map.get("sign"))) {
                        tarumn = i;
                    }
                    if (source.equals(map.get("sign"))) {
                        sornum = i;
                    }
                }
                // If either sign is missing from the list, the list is left unchanged.
                if (tarumn == -1 || sornum == -1) {
                    return false;
                }
                Map<String, String> tar = list.get(tarumn);
                Map<String, String> sor = list.get(sornum);
                if (!tar.get("panel").equals(sor.get("panel"))) {
                    sor.put("panel", tar.get("panel"));

                    clear = true;
                    getModel().setValue(source, null);
                    if (source.endsWith(PAGEPOR)) {
                        getModel().setValue(source.substring(0, source.length() - 1), null);//隐藏域
                    }
                    getView().updateView(source);

                    String sign = sor.get("sign");
                    sign = handelSign(sign,sor.get("panel"));
                    sor.put("sign", sign);
                }
                list.remove(sor);
                list.add(tarumn, sor);
            }
        }
        // The list is written back even when no change was made.
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));
        return clear;
    }

    private String handelSign(String sign, String panel) {
        // Rebuilds a sign for its new area: a final s, t or p is dropped, then s is added for
        // viewpoint, t for row/column and nothing for page. Example:
        // "epm_accountmembertree!account!t" moved to page becomes
        // "epm_accountmembertree!account!", and a property sign moved to viewpoint loses its p and
        // gets s.
        sign = sign.endsWith(VIEWSIGN) || sign.endsWith(RANKSIGN) || sign.endsWith(PAGEPOR) ? sign.substring(0, sign.length() - 1) : sign;
        if (panel.equals(VIEWPANEL)) {
            sign = (sign + VIEWSIGN);
        } else if (panel.equals(RANKPANEL)) {
            sign = (sign + RANKSIGN);
        }
        return sign;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // On a successful confirm, "unbind" goes into the thread cache and the data is filled back
        // before closing; on failure the first error or validation message is shown.
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm": //确定
                if (eventArgs.getOperationResult().isSuccess()) {
                    ThreadCache.put("unbind", true);
                    handlePageDataAndClose(true);
                } else {
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }

    }

    /**
     * 保存当前页面数据，并关闭页面
     */
    private void handlePageDataAndClose(boolean reFillBackAreaRangeData) {
        // The template goes back to the parent and the view closes only when filling back
        // succeeds.
        if (fillBack2TemplateModel(reFillBackAreaRangeData)) {
            returnDataToParent(getTemplateModel());
            getView().close();
        }
    }

    private boolean fillBack2TemplateModel(boolean reFillBackAreaRangeData) {
        // The shared utility writes the panel data into the template model and reports whether it
        // succeeded.
        boolean is = TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
        return is;
    }

    /**
     * 获取其他维度
     */
    private List<DynamicObject> getOthersDim() {
        // Returns the model's dimensions whose numbers are absent from the current "allPoint"
        // maps, minus intercompany when the model's check fails, with the same remove-then-break
        // step as getRankDim.
        List<String> numbers = new ArrayList<>();
        List<Map<String, String>> allp = getPointEntry();
        allp.forEach(p -> {
            numbers.add(p.get("number"));
        });
        List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, getTemplateModel().getModelId());
        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
                // 清理真分录实体维度
                boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                if (!checkIcEnt) {
                    rank.remove(obj);
                    break;
                }
            }
        }
        return rank;
    }

    private void loadRankPointEntry2(TemplateModel template) {
        // Builds the row/column area. With no area range, or none with column dimensions, it uses
        // the parent-cached "rank" list from afterCreateNewData, or Account and ChangeType when
        // that list is missing. Otherwise it takes the first area range's column dimensions, then
        // its row dimensions, skipping any outside the model and intercompany when its check
        // fails.
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("rankpanel");
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = null;
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        if (template.getAreaRangeEntries().size() == 0 || template.getAreaRangeEntries().get(0).getColDimEntries().size() == 0) {

            if (pageCache.get("rank") != null) {
                List<Map<String, String>> ranklist = (List<Map<String, String>>) SerializationUtils.fromJsonString(pageCache.get("rank"), List.class);
                ranklist.forEach(p -> {
                    Map<String, String> map1 = new HashMap<>();
                    map1 = new HashMap<>();
                    map1.put("name", p.get("name"));
                    map1.put("number", p.get("number"));
                    map1.put("entity", p.get("entity"));
                    String seq1 = QueryDimensionServiceHelper
                            .getMsgByNumber(template.getModelId(), p.get("number")).getString("dseq");
                    map1.put("seq", seq1);
                    // Signs are rebuilt with the row/column suffix and panel, whatever sign the
                    // cached entries held.
                    map1.put("sign", buildSign(p.get("entity"), p.get("number"), RANKSIGN));
                    map1.put("panel", RANKPANEL);
                    list.add(map1);
                });
            } else {
                map = new HashMap<>();
                map.put("name", DimTypesEnum.ACCOUNT.getName());
                map.put("number", DimTypesEnum.ACCOUNT.getNumber());
                map.put("entity", "epm_accountmembertree");
                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), DimTypesEnum.ACCOUNT.getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign("epm_accountmembertree", DimTypesEnum.ACCOUNT.getNumber(), RANKSIGN));
                map.put("panel", RANKPANEL);
                list.add(map);
                map = new HashMap<>();
                map.put("name", DimTypesEnum.CHANGETYPE.getName());
                map.put("number", DimTypesEnum.CHANGETYPE.getNumber());
                map.put("entity", "epm_changetypemembertree");
                seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), DimTypesEnum.CHANGETYPE.getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign("epm_changetypemembertree", DimTypesEnum.CHANGETYPE.getNumber(), RANKSIGN));
                map.put("panel", RANKPANEL);
                list.add(map);
            }

        } else {
            int size = template.getAreaRangeEntries().get(0).getColDimEntries().size();
            for (int i = 0; i < size; i++) {
                ColDimensionEntry vp = template.getAreaRangeEntries().get(0).getColDimEntries().get(i);
                //检查计划维度的有效性:计划的维度同模型的维度必须一致。
                //如果当前维度和模型无关。则继续向下执行
                if (!QueryDimensionServiceHelper.checkNumber(vp.getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(vp.getDimension().getNumber())) {
                    // 清理真分录实体维度
                    boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                    if (!checkIcEnt) {
                        continue;
                    }
                }
                map = new HashMap<>();
                map.put("name", vp.getDimension().getName());
                map.put("number", vp.getDimension().getNumber());
                map.put("entity", vp.getDimension().getMemberEntityNumber());
                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), vp.getDimension().getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign(vp.getDimension().getMemberEntityNumber(), vp.getDimension().getNumber(),
                        RANKSIGN));
                map.put("panel", RANKPANEL);
                list.add(map);
            }
            int size1 = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
            for (int i = 0; i < size1; i++) {
                RowDimensionEntry vp = template.getAreaRangeEntries().get(0).getRowDimEntries().get(i);
                //检查计划维度的有效性:计划的维度同模型的维度必须一致。
                //如果当前维度和模型无关。则继续向下执行
                if (!QueryDimensionServiceHelper.checkNumber(vp.getDimension().getNumber(), String.valueOf(template.getModelId()))) {
                    continue;
                }
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(vp.getDimension().getNumber())) {
                    // 清理真分录实体维度
                    boolean checkIcEnt = QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId());
                    if (!checkIcEnt) {
                        continue;
                    }
                }
                map = new HashMap<>();
                map.put("name", vp.getDimension().getName());
                map.put("number", vp.getDimension().getNumber());
                map.put("entity", vp.getDimension().getMemberEntityNumber());
                String seq = QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(), vp.getDimension().getNumber()).getString("dseq");
                map.put("seq", seq);
                map.put("sign", buildSign(vp.getDimension().getMemberEntityNumber(), vp.getDimension().getNumber(),
                        RANKSIGN));
                map.put("panel", RANKPANEL);
                list.add(map);
            }

        }
        // The new maps are appended to the page maps already stored and written back, so the
        // viewpoint loader that follows sees both.
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(list);
        getPageCache().put(ALL, SerializationUtils.toJsonString(allp));
        // single=true with lock=true gives untitled text fields, which setRankValue later fills
        // with names and disables.
        this.addF7Items(pageviewpanel, list, true, true);

        Map<String, Object> ctl = pageviewpanel.createControl();
        updateControlMetadata("rankpanel", ctl);
        // The keys go under "rankFields" for bindCtrlMapping("rank").
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKeyPrefix(getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("rankFields", sb.toString());

    }
}
