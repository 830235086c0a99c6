/*
 * Builds a model's dimension list, sorted into hidden (view), page and row/column panels, and
 * caches it in the page cache as JSON under "allPoint". It seeds default members under each
 * dimension's "sign" key and later turns the user's choices into a TemplateModel. getPointEntry
 * queries the dimensions by sequence number and sorts them using the app's default page and rank
 * number lists. setDefaultValue and initDefaultValue write defaults under the signs: a bare member
 * id for hidden dimensions and a JSON list of member maps for page dimensions.
 * fillBack2TemplateModel reads those same keys, checks them and rebuilds the model's view and page
 * entries, and checkDimension compares the template's dimensions with the model's dimensions.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.util.EBOldTemplateDataResolveUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.template.DefaultDimAreaEnum;
import kd.epm.eb.common.ebcommon.common.enums.template.DefaultDimSettingEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.CustomProperty;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.MembProperty;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;

@SuppressWarnings ("unchecked")
public class TemplateDimSettingUtil {

    // Page cache key for the serialized dimension list. Once it is set, getPointEntry reuses the
    // cached list and no longer reads tem or isWorkPaper.
    private static String ALL = "allPoint";
    // Values stored under each map's "panel" key: panel1 holds hidden (view-point) dimensions,
    // panel2 holds page dimensions and panel3 holds row/column dimensions.
    private static String VIEWPANEL = "panel1";
    private static String PAGEPANEL = "panel2";
    private static String RANKPANEL = "panel3";
    // Key set to "1" in the parent view's page cache after a successful fillBack2TemplateModel.
    private static String ISEDIT = "edit";

    // Returns one map per dimension with the keys name, entity, sign, seq, number and panel. The
    // list is built from queries on the first call and rebuilt from the cached JSON on every call.
    public static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin page,
                                                          TemplateModel tem, boolean isWorkPaper) {

        if (page.getPageCache().get(ALL) == null) {
            List<Map<String, String>> allPoint = new ArrayList<>();

            // Sequence numbers run from 1 to the model's highest dseq. A number with no dimension
            // returns null and is skipped, so gaps in the sequence are allowed.
            int maxSeq = QueryDimensionServiceHelper.getMaxDseq(tem.getModelId());
            ApplicationTypeEnum app = ModelUtil.queryApp(page.getView());
            DefaultDimAreaEnum pageenum = DefaultDimAreaEnum
                    .getDefaultDimAreaEnumByArea("page", app.appnum,isWorkPaper);
            DefaultDimAreaEnum rankenum = DefaultDimAreaEnum
                    .getDefaultDimAreaEnumByArea("rank", app.appnum, isWorkPaper);

            // The page list is checked before the rank list, so a number found in both goes to the
            // page panel, and a number in neither goes to the hidden panel.
            List<String> pagenumbers = Arrays.asList(pageenum.getNumbers());
            List<String> ranknumbers = Arrays.asList(rankenum.getNumbers());

            for (int i = 1; i <= maxSeq; i++) {
                DynamicObject obj = QueryDimensionServiceHelper.getDimByDseq(i, tem.getModelId());
                if (obj != null) {
                    Map<String, String> map = new HashMap<>();
                    // The intercompany dimension is listed only when checkIcEnt passes. Otherwise
                    // fillBack2TemplateModel adds it to the hidden entries itself with the ICNone
                    // member.
                    if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))
                            || QueryDimensionServiceHelper.checkIcEnt(tem.getModelId())) {
                        map.put("name", obj.getString("name"));
                        map.put("entity", obj.getString("membermodel"));
                        // The sign is the member entity plus the sequence number, with a suffix
                        // added for the other panels. For "epm_entitymembertree" at seq 2, a page
                        // sign is "epm_entitymembertree2", a rank sign is "epm_entitymembertree2t"
                        // and a hidden sign is "epm_entitymembertree2s". Each sign is also the
                        // page cache key for that dimension's selection.
                        map.put("sign", obj.getString("membermodel") + i);
                        map.put("seq", String.valueOf(i));
                        map.put("number", obj.getString("number"));

                        String number = obj.getString("number");
                        if (pagenumbers.contains(number)) {
                            map.put("panel", PAGEPANEL);
                        } else if (ranknumbers.contains(number)) {
                            map.put("sign", obj.getString("membermodel") + i + "t");
                            map.put("panel", RANKPANEL);
                        } else {
                            map.put("sign", obj.getString("membermodel") + i + "s");
                            map.put("panel", VIEWPANEL);
                        }
                        allPoint.add(map);
                    }
                }
            }
            page.getPageCache().put(ALL, SerializationUtils.toJsonString(allPoint));
        }

        // The list is deserialized on each call, so callers that add keys to these maps (such as
        // viewmemb_Id) change only their own copy and not the cached JSON.
        List<Map<String, String>> ap = SerializationUtils.fromJsonString(page.getPageCache().get(ALL), List.class);
        return ap;

    }

    // Writes a default selection for every hidden and page dimension into the page cache under its
    // sign. Row/column dimensions get nothing. A default that cannot be found raises an error
    // notification, and the loop goes on with the next dimension.
    public static void setDefaultValue(AbstractTemplateBasePlugin page,
                                       TemplateModel tem, IFormView formView, boolean isWorkPaper) {
        List<Map<String, String>> list = getPointEntry(page, tem, isWorkPaper);
        for (Map<String, String> map : list) {
            // dimSetting is null when no default is registered for this member entity and app.
            // Hidden dimensions then fall back to the dimension's own default member, and page
            // dimensions get only the entity-specific defaults below.
            DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get
                    ("entity"), page.getBizAppId());
            if (VIEWPANEL.equals(map.get("panel"))) {
                if (dimSetting != null) {
                    // If id is still empty at the end, no value is written and a "member does not
                    // exist" error is shown naming the enum number.
                    String id = null;
                    String number = dimSetting.getNumber();
                    // 工作底稿的币种默认取EC
                    if (isWorkPaper && dimSetting == DefaultDimSettingEnum.BCM_CURRENCY) {
                        number = "EC";
                    }
                    DynamicObject memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, dimSetting.getEntity());
                    if (Objects.isNull(memberMsgByNumber)) {
                        // For the Scenario dimension, when the enum's member is missing, it tries
                        // RPT_SCENARIO and then "Actual". The id is taken from whichever is found,
                        // and stays null if neither exists.
                        if (map.get("number").equals("Scenario")) {
                            memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), DefaultDimSettingEnum.RPT_SCENARIO.getNumber(), dimSetting.getEntity());
                            if (Objects.isNull(memberMsgByNumber)) {
                                memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), "Actual", dimSetting.getEntity());
                            }
                            if (Objects.nonNull(memberMsgByNumber)) {
                                id = memberMsgByNumber.getString("id");
                            }
                        }
                        // This runs after the Scenario fallback above, so for a "NoScenario"
                        // setting the id from ebAddNoScenario replaces any id found there.
                        if ("NoScenario".equals(dimSetting.getNumber())) {
                            id =EBOldTemplateDataResolveUtil.ebAddNoScenario(String.valueOf(tem.getModelId()),formView);
                        }
                    } else {
                        id = memberMsgByNumber.getString("id");
                    }

                    // Hidden dimensions store a plain id string. Page dimensions store a JSON
                    // list, and fillBack2TemplateModel reads the two formats differently.
                    if (StringUtils.isNotEmpty(id)) {
                        page.getPageCache().put(map.get("sign"), id);
                    } else {
                        formView.showErrorNotification(ResManager.loadResFormat("维度成员%1不存在", "TemplateDimSettingUtil_0", "epm-eb-budget", new Object[]{dimSetting.getNumber()}));
                    }
                } else {
                    // Any exception here is shown as a missing default member instead of being
                    // thrown, for example a null member from the BPNone lookup or a dimension id
                    // that Long.parseLong rejects. In that case the sign stays unset, so
                    // fillBack2TemplateModel later stops at this dimension.
                    try {
                        long dimid;
                        long id;
                        if (isWorkPaper && map.get("entity").equals("epm_processmembertree")) {
                            DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), "BPNone", "epm_processmembertree");
                            id = member.getLong("id");
                        } else {
                            dimid =Long.parseLong( QueryDimensionServiceHelper.getDimIdByNumber( map.get("number"), String.valueOf(tem.getModelId())));
                            id = QueryDimensionServiceHelper.getDefautDimMemId( dimid,map.get("entity"));
                        }
                        page.getPageCache().put(map.get("sign"), String.valueOf(id));
                    } catch (Exception e) {
                        formView.showErrorNotification(ResManager.loadResFormat("维度成员%1的默认成员不存在"
                                , "TemplateDimSettingUtil_2", "epm-eb-budget", new Object[]
                                        {map.get("number")}));
                    }
                }
            } else if (PAGEPANEL.equals(map.get("panel"))) {
                if (dimSetting != null) {
                    String number = dimSetting.getNumber();
                    // For the scenario entity, the number comes from
                    // DimensionServiceHelper.getDefaultScenarioNumber and replaces the enum
                    // number. It is used only when the template saves by dimension.
                    if("epm_scenemembertree".equals( map.get("entity"))){
                        number = DimensionServiceHelper.getDefaultScenarioNumber( tem.getModelId(),0L);
                    }
                    // When the template saves by dimension, the enum's number and range are used.
                    // Otherwise the dimension's number from DimEntityNumEnum is used with range
                    // VALUE_40.
                    if (tem.isSaveByDim()) {
                        initDefaultValue(map.get("sign"), map.get("entity"),
                                number, dimSetting.getRange(), page,
                                tem);
                    } else {
                        initDefaultValue(map.get("sign"), map.get("entity"),
                                DimEntityNumEnum.getNumberByEntieyNum(map.get("entity")), RangeEnum.VALUE_40.getValue(), page,
                                tem);
                    }
                }

                // The three entity checks below run after the enum default and write to the same
                // sign. initDefaultValue writes only when it finds the member, so a found member
                // here replaces the earlier default.
                if ("eb_rulemembertree".equals(map.get("entity"))) {
                    // PRCGAAP is chosen with range VALUE_10 when that member exists in the model.
                    // Otherwise the MultiGAAP number is used with range VALUE_40.
                    if (QueryServiceHelper.exists(map.get("entity"), new QFilter[]{
                            new QFilter("model", "=", tem.getModelId()),
                            new QFilter("number", "=", "PRCGAAP")})) {
                        initDefaultValue(map.get("sign"), map.get("entity"),
                                "PRCGAAP", RangeEnum.VALUE_10.getValue(),
                                page, tem);
                    } else {
                        initDefaultValue(map.get("sign"), map.get("entity"),
                                DimTypesEnum.MULTIGAAP.getNumber(), RangeEnum.VALUE_40.getValue()
                                , page,tem);
                    }
                }

                if ("epm_processmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"),
                            "Process", RangeEnum.VALUE_50.getValue(), page,
                            tem);
                }

                if ("epm_audittrialmembertree".equals(map.get("entity"))) {
                    initDefaultValue(map.get("sign"), map.get("entity"),
                            "AuditTrail", RangeEnum.VALUE_50.getValue(), page,
                            tem);
                }
            }
        }
    }

    // Looks up the member by number and, if found, stores a one-element JSON list of id, scope,
    // number and name under sign. If it is not found, the cache entry is left as it was, so an
    // earlier default for the same sign survives.
    public static void initDefaultValue(String sign, String entity,
                                        String number, int scope,
                                        AbstractTemplateBasePlugin page,
                                        TemplateModel tem) {

        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
        // Two fallbacks apply only when the first lookup fails. "MRpt" is retried as "Scenario"
        // and "M_YearTotal" as "Period". For example, a missing M_YearTotal with a Period member
        // present stores Period's id and the number "Period".
        if (obj == null && "MRpt".equals(number)) {
            number = "Scenario";
            obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
        }
        if (obj == null && "M_YearTotal".equals(number)) {
            number = "Period";
            obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
        }

        if (obj != null) {
            long id = obj.getLong("id");
            List<Map<String, String>> li = new ArrayList<>();
            Map<String, String> m = new HashMap<>();
            m.put("id", String.valueOf(id));
            // Scope is stored as a string. handlePageEntryFilltoTemplateModel reads it back with
            // Integer.parseInt, so it must stay numeric.
            m.put("scope", String.valueOf(scope));
            m.put("number", obj.getString("number"));
            m.put("name", obj.getString("name"));
            li.add(m);
            page.getPageCache().put(sign, SerializationUtils.toJsonString(li));
        }

    }

    // Checks the cached selections and returns false with a tip at the first failed check. The
    // fill handlers and the edit flag run only after every check passes, so the model is not
    // changed when false is returned.
    public static boolean fillBack2TemplateModel(AbstractTemplateBasePlugin pageview, TemplateModel tem, boolean isWorkPaper) {
        TemplateModel template = tem;
        List<Map<String, String>> view = new ArrayList<>();
        List<Map<String, String>> page = new ArrayList<>();
        List<Map<String, String>> rank = new ArrayList<>();
        List<Map<String, String>> all = getPointEntry(pageview, tem, isWorkPaper);
        for (Map<String, String> map : all) {
            if (VIEWPANEL.equals(map.get("panel"))) {
                // Every hidden dimension needs a member id under its sign. A sign left unset by
                // setDefaultValue stops the whole fill-back here.
                if (pageview.getPageCache().get(map.get("sign")) == null) {
                    pageview.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员。",
                            "TemplateDimSettingUtil_3", "epm-eb-budget"));
                    return false;
                }
                String memberId = pageview.getPageCache().get(map.get("sign"));
                map.put("viewmemb_Id", memberId);
                view.add(map);
            } else if (PAGEPANEL.equals(map.get("panel"))) {
                // 实体维度不做校验
                if (!"epm_entitymembertree".equals(map.get("entity")) && (pageview.getPageCache().get(map.get("sign")) == null
                        || SerializationUtils.fromJsonString(pageview.getPageCache().get(map.get("sign")), List.class).size() == 0)) {
                    pageview.getView().showTipNotification(ResManager.loadKDString("请选择页面维成员。", "TemplateDimSettingUtil_4", "epm-eb-budget"));
                    return false;
                }
                page.add(map);
            } else if (RANKPANEL.equals(map.get("panel"))) {
                rank.add(map);
            }
        }

        // Fewer than two row/column dimensions are rejected. With exactly two or more, the checks
        // go on.
        if (rank.size() < 2) {
            pageview.getView().showTipNotification(ResManager.loadKDString("行维列维至少保留2个维度。", "TemplateDimSettingUtil_5", "epm-eb-budget"));
            return false;
        }

        // The intercompany dimension is left out of getPointEntry when checkIcEnt fails. If the
        // model has that dimension, it is added here as a hidden entry fixed to the model's ICNone
        // member.
        if (!QueryDimensionServiceHelper.checkIcEnt(tem.getModelId())&&
                QueryDimensionServiceHelper.isExitDimension(tem.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber())) {
            Map<String, String> map = new HashMap<>();
            map.put("entity", "epm_icmembertree");
            // seq is the dimension's own dseq, which handleViewEntryFilltoTemplateModel2 matches
            // against the dseq of the epm_dimension rows.
            map.put("seq", QueryDimensionServiceHelper.getMsgByNumber(tem.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber()).getString("dseq"));

            String selectFields = "id";
            QFilter fmodelid = new QFilter("model", "=", tem.getModelId());
            QFilter fmodelid2 = new QFilter("number", "=", "ICNone");
            QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
            DynamicObject member = QueryServiceHelper.queryOne("epm_icmembertree", selectFields, filters);

            String memberId = String.valueOf(member.get("id"));
            map.put("viewmemb_Id", memberId);
            view.add(map);
        }

        // The hidden entries are written first, then the page entries, then the row/column list.
        // Only the first two change the TemplateModel; the last only writes the row/column list to
        // the page caches.
        TemplateDimSettingUtil.handleViewEntryFilltoTemplateModel2(template, view, pageview);
        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template, page, pageview);
        TemplateDimSettingUtil.handleRankEntryFilltoCache(template, rank, pageview);
        IPageCache pageCache = pageview.getView().getParentView().getService(IPageCache.class);
        pageCache.put(ISEDIT, "1");
        return true;
    }

    private static void handleRankEntryFilltoCache(TemplateModel template, List<Map<String, String>> rank,
                                                   AbstractTemplateBasePlugin pageview) {
        // The row/column list is written under "rank" to both the parent view's cache and this
        // page's cache. checkDimension reads it from this page's cache when the template has no
        // column dimensions yet.
        IPageCache pageCache = pageview.getView().getParentView().getService(IPageCache.class);
        pageCache.put("rank", SerializationUtils.toJsonString(rank));
        pageview.getPageCache().put("rank", SerializationUtils.toJsonString(rank));
    }

    public static void handleViewEntryFilltoTemplateModel2(TemplateModel model,
                                                           List<Map<String, String>> entries, AbstractTemplateBasePlugin pageview) {

        // All existing view-point entries are cleared and rebuilt from the given list, so a hidden
        // dimension not in the list is dropped from the model.
        model.getViewPointDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, String> entry : entries) {
            ViewPointDimensionEntry viewentry = new ViewPointDimensionEntry(model);
            viewentry.setSeq(Integer.parseInt(entry.get("seq")));
            // 根据模型和id，以及隐藏维序号，获取Dimension实体的object，注意对于私有维度还需要根据模型字段来过滤
            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get("entity"));
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
            // This queries every dimension of the model that uses the entry's member entity. The
            // row whose dseq equals the entry's seq is kept; the match compares strings, so "3"
            // matches only "3".
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields,
                    filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }

            if (temp == null) {
                continue;
            }
            Dimension dim = convertDynaObj2Dimension(temp);
            viewentry.setDimension(dim);

            // The member is loaded by the id in viewmemb_Id from the dimension's member entity.
            // The dimension's data entity number is then reset to the loaded member's entity type
            // name.
            temp = loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
            Member member = convertDynaObj2Member(temp);
            member.setDimension(dim);
            dim.setDataEntityNumber(temp.getDataEntityType().getName());
            viewentry.setMember(member);
            model.getViewPointDimensionEntries().add(viewentry);
        }
        return;
    }

    public static void handlePageEntryFilltoTemplateModel(TemplateModel model,
                                                          List<Map<String, String>> entries, AbstractTemplateBasePlugin pageview) {
        // Clears both the page dimension entries and the page property entries before rebuilding
        // them. Each entry becomes one of three kinds: an entry with no members, a property entry,
        // or an entry holding loaded members.
        model.getPageDimensionEntries().clear();
        model.getPagePropEntries().clear();
        Dimension dim = null;
        DynamicObject temp = null;
        List<Map<String, String>> membColl = null;
        for (Map<String, String> entry : entries) {

            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get("entity"));
            // For a sign ending in "p" (other than "MultiGAAP"), the last character and all digits
            // are removed to get the member entity. For example, "abc12p" becomes "abc", but a
            // non-empty entity value always overrides that result.
            if (entry.get("sign").endsWith("p") && !"MultiGAAP".equalsIgnoreCase(entry.get("sign"))) {
                String membermodel = entry.get("sign").substring(0, entry.get("sign").length() - 1);
                membermodel = membermodel.replaceAll("\\d+", "");
                if (StringUtils.isNotEmpty(entry.get("entity"))) {
                    membermodel = entry.get("entity");
                }
                fmodelid = new QFilter("membermodel", "=", membermodel);
            }
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields,
                    filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }

            if (temp != null) {
                dim = convertDynaObj2Dimension(temp);
                //在创建维度时保存是的对应的数据模型entity编号
                dim.setDataEntityNumber(temp.get("membermodel").toString());
            }
            // A missing cache value and an empty list both give a PageDimensionEntry with no
            // members. This is how an entity dimension left empty in fillBack2TemplateModel still
            // reaches the model.
            if (pageview.getPageCache().get(entry.get("sign")) == null) {
                PageDimensionEntry pageentry = new PageDimensionEntry(model);
                pageentry.setDimension(dim);
                pageentry.setSeq(Integer.parseInt(entry.get("seq")));
                pageentry.getMembers().clear();
                model.getPageDimensionEntries().add(pageentry);
                continue;
            }
            membColl = SerializationUtils.fromJsonString(pageview.getPageCache().get(entry.get("sign")), List.class);
            if (membColl.size() == 0) {
                PageDimensionEntry pageentry = new PageDimensionEntry(model);
                pageentry.setDimension(dim);
                pageentry.setSeq(Integer.parseInt(entry.get("seq")));
                pageentry.getMembers().clear();
                model.getPageDimensionEntries().add(pageentry);
                continue;
            }

            // Only the first element's type is checked. When it is "C", every element is read as a
            // member property with propid, propnumber and propname, and the result goes to the
            // page property entries.
            if (membColl.get(0).get("type") != null && "C".equals(membColl.get(0).get("type"))) {
                PageDimPropEntry pageproentry = new PageDimPropEntry(model);
                pageproentry.setDimension(dim);
                pageproentry.setSeq(Integer.parseInt(entry.get("seq")));
                pageproentry.getAllMembProperties().clear();
                pageproentry.getCustomProperties().clear();
                CustomProperty cp = null;
                for (Map<String, String> tempMemb : membColl) {
                    MembProperty membpro = new MembProperty();
                    membpro.setId(IDUtils.toLong(tempMemb.get("id")));
                    membpro.setNumber(tempMemb.get("number"));
                    membpro.setName(tempMemb.get("name"));

                    cp = new CustomProperty();
                    cp.setId(IDUtils.toLong(tempMemb.get("propid")));
                    cp.setNumber(tempMemb.get("propnumber"));
                    cp.setName(tempMemb.get("propname"));
                    membpro.setCustomProperty(cp);
                    membpro.setScope(Integer.parseInt(tempMemb.get("scope")));
                    pageproentry.getAllMembProperties().add(membpro);
                    // One CustomProperty is built and added for each element, alongside the
                    // matching MembProperty.
                    pageproentry.addCustomProperty(cp);
                }
                model.getPagePropEntries().add(pageproentry);
                continue;
            }
            // An entry whose dimension was never resolved is skipped and never added to the model.
            if (dim != null) {
                PageDimensionEntry pageentry = new PageDimensionEntry(model);
                pageentry.setDimension(dim);
                pageentry.setSeq(Integer.parseInt(entry.get("seq")));
                pageentry.getMembers().clear();
                for (Map<String, String> tempMemb : membColl) {
                    // Each cached id is reloaded as a full member record from the dimension's
                    // member entity. Its scope is parsed from the cached string, so a missing or
                    // non-numeric scope throws.
                    Member member = convertDynaObj2Member(
                            loadMemberObject(dim.getMemberEntityNumber(), tempMemb.get("id")));
                    member.setDimension(dim);
                    member.setScope(Integer.parseInt(tempMemb.get("scope")));
                    pageentry.getMembers().add(member);
                }
                model.getPageDimensionEntries().add(pageentry);
            }
        }

        return;
    }

    // Copies the id, number, name and member entity from a dimension row, and takes the data
    // entity number from the row's own entity type.
    public static Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        Dimension dim = new Dimension();
        dim.setId((Long) dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString("number"));
        dim.setName(dynaObj.getString("name"));
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        // fieldmapped is read only when the row's type has that property. The select lists in this
        // class leave it out, so dimensions built from those query rows keep no fieldmapped value.
        if (dynaObj.getDataEntityType().getProperties().containsKey("fieldmapped")) {
            dim.setFieldmapped(dynaObj.getString("fieldmapped"));
        }
        return dim;
    }

    // Loads one full record of entityNum by primary key through
    // BusinessDataServiceHelper.loadSingle.
    public static DynamicObject loadMemberObject(String entityNum, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityNum);
    }

    // Copies id, number and name, and uses the record's entity type name as the member's data
    // entity number.
    public static Member convertDynaObj2Member(DynamicObject dynaObj) {
        Member member = new Member();
        member.setId((Long) dynaObj.getLong("id"));
        member.setNumber(dynaObj.getString("number"));
        member.setName(dynaObj.getString("name"));
        member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        return member;
    }

    /**
     * 在保存模板时，校验已有维度时是否修改
     */
    public static boolean checkDimension(AbstractTemplateBasePlugin pageview, TemplateModel template) {
        boolean is = true;
        List<Long> dimIds = new ArrayList<>();
        // Collects the dimension ids used by the template's hidden, page and page-property
        // entries, keeping any repeats.
        template.getViewPointDimensionEntries().forEach(v -> {
            dimIds.add(v.getDimension().getId());
        });

        template.getPageDimensionEntries().forEach(p -> {
            dimIds.add(p.getDimension().getId());
        });
        template.getPagePropEntries().forEach(p -> {
            dimIds.add(p.getDimension().getId());
        });
        // Only the first area range is looked at. If there is none, or it has no column
        // dimensions, the ids are taken from the cached "rank" list instead.
        if (template.getAreaRangeEntries().size() == 0 || template.getAreaRangeEntries().get(0).getColDimEntries().size() == 0) {
            if (pageview.getPageCache().get("rank") == null) {
                // 未设置行列维时不做校验
                return true;
            } else {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(pageview.getPageCache().get("rank"), List.class);
                list.forEach(p -> {
                    // Each cached row/column number is resolved to a dimension id in the
                    // template's model. Long.valueOf throws if that lookup gives null or a
                    // non-number.
                    dimIds.add(Long.valueOf(QueryDimensionServiceHelper.getDimIdByNumber(p.get("number"), String.valueOf(template.getModelId()))));
                });
            }
        } else {
            template.getAreaRangeEntries().get(0).getColDimEntries().forEach(c -> {
                dimIds.add(c.getDimension().getId());
            });
            template.getAreaRangeEntries().get(0).getRowDimEntries().forEach(c -> {
                dimIds.add(c.getDimension().getId());
            });
        }

        List<Long> realdimIds = QueryDimensionServiceHelper.getdimensionIds(template.getModelId());
        // retainAll drops ids that are not model dimensions but keeps repeats, and the remaining
        // count is compared with the model's dimension count. For example, with model ids [1,2,3],
        // collected [1,2,3,9] becomes [1,2,3] and passes, while [1,2] fails.
        dimIds.retainAll(realdimIds);
        if (dimIds.size() != realdimIds.size()) {
            is = false;
        }
        return is;
    }
}
