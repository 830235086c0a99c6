/*
 * Provides the base for budget report form plugins: it resolves the report's template model,
 * builds the spread's filter view from the template's viewpoint and page dimensions, and refreshes
 * report data. getTemplateModel reads the template from the page cache or loads it by the form's
 * template_id parameter, and getSpreadModel attaches a filter only when the spread has none yet.
 * refreshReport checks that every page dimension has a member, sets currency, may run aggregation
 * rules and dynamic-report steps, then hands the spread to ReportDataRefleshService. The org
 * position, currency pair, template and supplier pool are kept in the page cache so they survive
 * between requests; subclasses supply the current org and override the empty hook methods.
 */
package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebBusiness.olap.OrgRelaMembSupplier;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.ReportDataRefleshService;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.util.FillDataUtils;

/**
 * 报表前端开发基类
 */
public abstract class AbstractReportBasePlugin extends AbstractTemplateBasePlugin {

    /**
     * Written only by getTemplateId, which overwrites it on every call from the form parameter.
     */
    private long templateId;

    /**
     * Spread control key returned by getSpreadKey and also passed when drawing mark points in
     * refreshReport.
     */
    protected static final String SPREAD_KEY = "report";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected boolean isTemplatePlugin(){
        return false;
    }

    @Override
    public String getSpreadKey(){
        return SPREAD_KEY;
    }

    /**
     * True only when the entity dimension is neither a viewpoint nor a page dimension, meaning it
     * sits on rows or columns. The answer is cached as the text "true" or "false" under
     * isOrgInRanks, so later calls in the same page reuse it without reading the template again.
     */
    public boolean isOrgInRanks() {
        String isOrgInRanks = super.getPageCache().get("isOrgInRanks");
        if(!StringUtil.isEmptyString(isOrgInRanks)){
            return Boolean.parseBoolean(isOrgInRanks);
        }
        // Viewpoint dimensions are checked first; a hit in either list caches false and returns at
        // once.
        List<ViewPointDimensionEntry> viewPointDimensionEntries = this.getTemplateModel().getViewPointDimensionEntries();
        for(ViewPointDimensionEntry viewPointDimensionEntry :viewPointDimensionEntries){
            if(StringUtil.equals(viewPointDimensionEntry.getDimension().getNumber(), SysDimensionEnum.Entity.getNumber())){
                super.getPageCache().put("isOrgInRanks", String.valueOf(false));
                return false;
            }
        }
        List<PageDimensionEntry> pageDimensionEntries = this.getTemplateModel().getPageDimensionEntries();
        for(PageDimensionEntry pageDimensionEntry :pageDimensionEntries){
            if(StringUtil.equals(pageDimensionEntry.getDimension().getNumber(), SysDimensionEnum.Entity.getNumber())){
                super.getPageCache().put("isOrgInRanks", String.valueOf(false));
                return false;
            }
        }
        super.getPageCache().put("isOrgInRanks", String.valueOf(true));
        return true;
    }

    /**
     * Returns {number, name} of one of the org's two virtual currencies. The cache string has the
     * form "ecNum,ecName;otherNum,otherName"; a number equal to EC picks index 0 and anything else
     * picks index 1. Example: cache "A,a;B,b" with EC gives ["A","a"], with any other number
     * ["B","b"].
     */
    public String[] getECPCByNumber(String number){
        String ECPCCache = super.getPageCache().get("ECPC");
        if(StringUtil.isEmptyString(ECPCCache)) {
            List<DimMember> virtualCurrs = FillDataUtils.getVirtualCurr(this.getRealOrgInfo().p1);
            // The pair is built and cached only when exactly two virtual currencies come back.
            if(virtualCurrs.size()==2){
                ECPCCache = String.format("%s,%s;%s,%s",virtualCurrs.get(0).getNumber(),virtualCurrs.get(0).getName(),
                        virtualCurrs.get(1).getNumber(),virtualCurrs.get(1).getName());
                super.getPageCache().put("ECPC",ECPCCache);
            }
        }
        return ECPCCache.split(";")[
                StringUtil.equals(number,CurrencyEnum.EC.getNumber())?0:1
                ].split(",");
    }

    /**
     * 获取模版模型，优先从页面缓存反序列化，缓存为空时按模板ID加载
     */
    @Override
    public TemplateModel getTemplateModel(){
        // The model is resolved once per plugin instance: the serialised form in the page cache
        // wins, and the template id is used only when that cache entry is empty.
        if(null == this.template){
            String serial = super.getPageCache().get(KEY_TEMPLATE_MODEL);
            Predicate<String> emptySerial = t -> StringUtils.isEmpty(t);
            if(emptySerial.test(serial)){
                this.template = this.loadTemplateById(this.getTemplateId());
            }else{
                this.template = super.getTemplateModelFromSerial(serial);
            }
        }
        // The model is serialised back on every call, not only after loading, so changes made to
        // the in-memory model are carried into the next request.
        super.getPageCache().put(KEY_TEMPLATE_MODEL, super.toSerialTemplateModel(this.template));
        return this.template;
    }


    /**
     * The form parameter is cast to Long and unboxed; a value of 0 raises a RuntimeException whose
     * localized message includes the id.
     */
    protected long getTemplateId() {
        templateId = (Long) getFormCustomParam("template_id");
        if (templateId == 0L) {
            throw new RuntimeException(
                    ResManager.loadResFormat("\u6a21\u677fID\uff1a%1\u65e0\u6548\uff01", "AbstractReportBasePlugin_0", "epm-eb-budget", templateId));
        }
        return templateId;
    }

    /**
     * Loads the eb_templateentity_bg record for the id and fills a new TemplateModel from it
     * through loadDynaObj2Model.
     */
    protected TemplateModel loadTemplateById(long templateId) {
        DynamicObject dyna = BusinessDataReader.
                loadSingle(templateId, EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Every access runs initSpreadFilter, which returns at once when a filter exists, so the
        // filter is built only once per spread model.
        SpreadManager spm = super.getSpreadModel();
        initSpreadFilter(spm);
        return spm;
    }

    protected Set<String> getMemberByRange(DynaMembScopeInfo scopeInfo) {
        IDimMember member = scopeInfo.getMember();
        RangeEnum range = scopeInfo.getRange();
        // Delegates to the eb ModelCacheService, passing dimension number, member number, range
        // value and model id, and returns the result as a set of strings.
        return (Set) DispatchServiceHelper.invokeBizService("epm",
                "eb", "ModelCacheService", "getMemberByRange", new Object[]{member.getDimension().getNumber(), member.getNumber(), range.getValue(), this.getModelId()});
    }

    protected String getCommonFilterDimensionInfo() {
        // Expected to be a JSON object keyed by member entity number, each value holding name and
        // number; initSpreadFilter uses it to override page members.
        return (String) this.getFormCustomParam("FilterDimensinInfo");
    }

    /**
     * Returns early when the spread already has a filter, so building happens once.
     */
    protected void initSpreadFilter(SpreadManager spm) {
        if (spm.getFilter() != null) return;
        // 生成维度域
        TemplateModel template = this.getTemplateModel();

        // 视图维度域
        ViewPointDimDomain view = new ViewPointDimDomain();
        // 页面维度域
        PageDimDomain page = new PageDimDomain();

        // dim and member are reused across the loops. If getMember returns null, the page
        // dimension is added with no member.
        IDimension dim = null;
        IDimMember member = null;
        // Each viewpoint dimension gets exactly the single member stored in the template.
        for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
            dim.addMember(member);
            view.addDimension(dim);
        }

        // A missing or empty parameter leaves dims empty, so no page dimension is overridden.
        String filterDimensinInfo = this.getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            dims = JSONObject.parseObject(filterDimensinInfo);
        }

        // Member precedence: an override from the parameter first; otherwise an entity tree with
        // no template members goes to initEntityMember; otherwise the first template member is
        // resolved by its scope through getMember.
        for (PageDimensionEntry v : template.getPageDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            String entityNumber = v.getDimension().getMemberEntityNumber();
            if (dims.containsKey(entityNumber)) {
                JSONObject item = (JSONObject) dims.get(entityNumber);
                Member m = new Member();
                m.setName(item.getString("name"));
                m.setNumber(item.getString("number"));
                member = ObjectConvertUtils.toDimMember(m, dim);
            } else {

                if (v.getMembers().isEmpty() && "epm_entitymembertree".equals(entityNumber)) {
                    member = this.initEntityMember(dim);
                } else {
                    // Page dimensions other than the entity tree are expected to carry at least
                    // one member at this point.
                    Member m = v.getMembers().get(0);
                    Object[] obj = this.getMember(m, dim);
                    member = obj != null ? (IDimMember) obj[0] : null;
                }
            }
            // A null member leaves the dimension empty, which checkFilterConditionIsAllFilled
            // later reports before any data refresh.
            if (member != null) {
                dim.addMember(member);
            }
            page.addDimension(dim);
        }

        // Page property dimensions receive a member only from the parameter; without an override
        // they are added with no member.
        for (PageDimPropEntry v : template.getPagePropEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                Member m = new Member();
                m.setName(item.getString("name"));
                m.setNumber(item.getString("number"));
                member = ObjectConvertUtils.toDimMember(m, dim);
                dim.addMember(member);
            }
            page.addDimension(dim);
        }

        // Viewpoint and page domains are combined into the single filter view set on the spread.
        spm.setFilter(new FilterView(view, page));
    }

    /**
     * Resolves a template member with a range scope to one concrete member, returning {IDimMember,
     * Long id} or null. VALUE_20 and VALUE_40 take the first row whose parent is the member,
     * VALUE_60 another row under the same parent, VALUE_90 and VALUE_110 a descendant chosen by
     * leaf status, and every other scope returns the member itself.
     */
    protected Object[] getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        // Decides whether shared members from eb_dimsharemember are tried when no regular member
        // is found.
        boolean needCheckShareMemb = MemberServiceHelper.needCheckShareMemb(dim.getNumber());
        DynamicObject dot;
        if (scope != RangeEnum.VALUE_20.getValue() && scope != RangeEnum.VALUE_40.getValue()) {
            if (scope == RangeEnum.VALUE_60.getValue()) {
                QFilter qf = new QFilter("id", "=", memberid);
                dot = BusinessDataServiceHelper.loadSingleFromCache(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
                // This check reports the case where the source member itself cannot be loaded.
                this.checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
                if (dot == null) {
                    return null;
                }

                // Looks for any member other than the source that has the same parent id.
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter("id", "!=", memberid);
                dot = BusinessDataServiceHelper.loadSingleFromCache(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
                // When no regular sibling is found, a shared member under the same parent is
                // tried instead.
                if (dot == null && needCheckShareMemb) {
                    // The query aliases memberid as id, so dot.getLong("id") yields the base
                    // member id.
                    dot = BusinessDataServiceHelper.loadSingleFromCache("eb_dimsharemember", "id as sharememberid,memberid as id,name,number", new QFilter[]{new QFilter("parent", "=", parentid)});
                }

                this.checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
                if (dot != null) {
                    member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                    return new Object[]{member, dot.getLong("id")};
                }

                return null;
            }

            if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {

                dot = null;
                if (needCheckShareMemb) {
                    // Ids of members that serve as base parents of shared members in this
                    // dimension; a missing map entry is treated as an empty set.
                    Set<Long> baseParentOfShareMembs = MemberServiceHelper.getShareMembInfo(this.getModelId()).get(dim.getNumber());
                    if (baseParentOfShareMembs == null) {
                        baseParentOfShareMembs = new HashSet<>();
                    }

                    kd.epm.eb.common.cache.impl.Member cachedMember = ModelCacheContext.getOrCreate(this.getModelId()).getMember(dim.getNumber(), m.getNumber());
                    boolean needLeaf = scope == RangeEnum.VALUE_90.getValue();
                    // Returns the first cached member that matches. For VALUE_90, a leaf not in
                    // the set; otherwise a non-leaf, or a member in the set. Example: under
                    // VALUE_110, a leaf whose id is in the set still qualifies.
                    for (kd.epm.eb.common.cache.impl.Member memb : cachedMember.getAllMembers()) {
                        // 明细取非共享父成员的叶子，非明细取非叶子或共享成员的父成员
                        if (needLeaf && memb.isLeaf()
                                && !baseParentOfShareMembs.contains(memb.getId())
                                || !needLeaf
                                && (!memb.isLeaf()
                                || baseParentOfShareMembs.contains(memb.getId()))
                        ) {
                            member = new DimMember(memb.getName(), memb.getNumber(), memb.getName(), dim);
                            return new Object[]{member, memb.getId()};
                        }
                    }

                } else {

                    // Matches the member itself or any descendant whose longnumber starts with its
                    // own plus "!", within the model, filtered by isleaf. Example: pLongNum "A"
                    // matches "A" and "A!B" but not "AB".
                    String pLongNum = BusinessDataServiceHelper.loadSingleFromCache(m.getId(), m.getDataEntityNumber(), "longnumber").getString("longnumber");
                    QFilter[] qFilter = new QFilter[]{new QFilter("longnumber", "like", pLongNum + "!" + "%").or("longnumber", "=", pLongNum),
                            new QFilter("model", "=", this.getModelId()),
                            new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())
                    };
                    dot = BusinessDataServiceHelper.loadSingleFromCache(m.getDataEntityNumber(), "id,name,number,simpleName", qFilter);
                    this.checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
                    if (dot != null) {
                        member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                    }
                }

                // Reached with a null member when the shared-member loop finds no match, so the
                // range error is shown before returning null.
                if (member == null) {
                    this.checkRangeMemberExists(m, null, RangeEnum.getRangeByVal(scope));
                }
                // dot can be non-null here only from the longnumber query branch.
                if (dot != null) return new Object[]{member, dot.getLong("id")};
                return null;
            }

            // Any other scope uses the template member as it stands, with its name doubling as the
            // simple name.
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[]{member, memberid};

        }
        // For VALUE_20 and VALUE_40 the first row whose parent is the member is taken, with the
        // shared-member table as fallback.
        dot = BusinessDataServiceHelper.loadSingleFromCache(m.getDataEntityNumber(), "id,name,number", new QFilter[]{new QFilter("parent", "=", memberid)});
        if (dot == null && needCheckShareMemb) {
            dot = BusinessDataServiceHelper.loadSingleFromCache("eb_dimsharemember", "id as sharememberid,memberid as id,name,number", new QFilter[]{new QFilter("parent", "=", memberid)});
        }
        this.checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
        if (dot != null) {
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            return new Object[]{member, dot.getLong("id")};
        }
        return null;

    }

    /**
     * Acts only when the target is null: it logs and shows an error notification but does not
     * throw, so callers go on and return null.
     */
    private void checkRangeMemberExists(Member sourceMemb, DynamicObject targMemb, RangeEnum scope) {
        if (targMemb == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("\u67e5\u627e\u6210\u5458[", "AbstractReportBasePlugin_2", "epm-eb-budget", new Object[0]))
                    .append(sourceMemb.getName())
                    .append(ResManager.loadKDString("]\u8303\u56f4-->", "AbstractReportBasePlugin_3", "epm-eb-budget", new Object[0]))
                    .append(scope.getName())
                    .append(ResManager.loadKDString("\u4e0d\u5b58\u5728\u6210\u5458\uff01", "AbstractReportBasePlugin_4", "epm-eb-budget", new Object[0]));
            log.error(sb.toString());
            this.getView().showErrorNotification(sb.toString());
        }

    }

    ;

    /**
     * The default throws a KDBizException; subclasses that allow an entity page dimension with no
     * template member must override this.
     */
    protected IDimMember initEntityMember(IDimension dim) {
        throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u6210\u5458\u9ed8\u8ba4\u6210\u5458\u672a\u8bbe\u7f6e\uff01", "AbstractReportBasePlugin_5", "epm-eb-budget", new Object[0]));
    }

    ;

    /**
     * Order: filter check, spread model with its filter, currency, aggregation rules,
     * dynamic-report steps, then data refresh. Nothing runs when any page dimension lacks a
     * member.
     */
    protected void refreshReport() {
        if (!this.checkFilterConditionIsAllFilled()) {
            return;
        }

        SpreadManager sm = this.getSpreadModel();

        // 币种类型
        this.setCurrencyFilter(sm);

        // Runs only when the flag is set and the queried app type is one of those accepted by
        // isEBOrBGMDOrBGBDOrBGM; the default hooks do nothing here.
        if (this.needExecuteAggRule &&
                ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(ModelUtil.queryApp(this.getView())))
            this.executeAggRuleAndFormula(this.getBGMDBizRuleExecParam(true), false);

        // For dynamic reports the floating rows are set up before F7 cells and mark points are
        // drawn.
        if (DynamicUtils.isDynamicReport(sm)) {
            this.autoFloat();
            this.setFloatF7Cell();
            // 添加报表的标注单元格点
            MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(), SPREAD_KEY);
        }

        // 刷新报表数据
        new ReportDataRefleshService().reflesh(this.getSpreadModel()
                , this.getModelNumber()
                , this.getOrgRelaMembSupplier()
                , FillDataUtils.getVirtualCurr(this.getRealOrgInfo().p1));

    }

    /**
     * Subclasses can clear this to skip the aggregation step in refreshReport.
     */
    protected boolean needExecuteAggRule = true;

    /**
     * Default hook does nothing and returns false.
     */
    protected boolean executeAggRuleAndFormula(BizRuleExecParam param, boolean isSave) {
        return false;
    }

    ;

    /**
     * Default returns null; its result is passed straight into executeAggRuleAndFormula.
     */
    protected BizRuleExecParam getBGMDBizRuleExecParam(boolean isNeedDealFloatArea) {
        return null;
    }

    ;

    /**
     * Empty hooks that refreshReport calls only for dynamic reports.
     */
    protected void autoFloat() {
    }

    protected void setFloatF7Cell() {
    }

    protected void autoCircular() {
    }

    ;

    protected void enableControl() {
    }

    ;

    /**
     * 实现者必需给出当前的组织ID和编码
     */
    protected abstract Pair<Long, String> getCurrentOrgInfo();

    /**
     * Lets subclasses substitute the org used for currencies and relation suppliers; by default it
     * is the current org.
     */
    protected Pair<Long, String> getRealOrgInfo() {
        return getCurrentOrgInfo();
    }

    /**
     * Suppliers keyed by org id text, restored lazily from the page cache entry Rela_Supplier_key.
     */
    private Map<String, IRelaMembSupplier<String, String>> pool = null;

    /**
     * The first call in an instance restores the pool from the page cache or starts it empty. An
     * org not yet pooled gets a new OrgRelaMembSupplier, and the whole pool is serialised back.
     * Example: org 100 is created and stored under "100"; a later call for 100 returns that entry.
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        Pair<Long, String> orgInfo = this.getRealOrgInfo();
        if (pool == null) {
            String serial = this.getPageCache().get("Rela_Supplier_key");
            if (StringUtils.isEmpty(serial)) {
                pool = new HashMap<>();
            } else {
                pool = (Map<String, IRelaMembSupplier<String, String>>) deSerializedBytes(serial);
            }
        }
        IRelaMembSupplier<String, String> o = pool.get(String.valueOf(orgInfo.p1));
        if (o == null) {
            o = (IRelaMembSupplier<String, String>)
                    new OrgRelaMembSupplier(orgInfo.p1, orgInfo.p2, this.getModelId());
            pool.put(String.valueOf(orgInfo.p1), o);
            this.getPageCache().put("Rela_Supplier_key", toByteSerialized(pool));
        }
        return o;
    }

    ;

    /**
     * 设置币种
     */
    protected void setCurrencyFilter(SpreadManager sm) {
    }

    ;

    /**
     * The default throws a KDBizException; subclasses that place the org on rows or columns must
     * supply the number.
     */
    protected String getNumOfOrgWhenOnRowOrColDim() {
        throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u5728\u884c\u5217\u7ef4\u4e0a\u65f6\uff0c\u672a\u5b9e\u73b0\u83b7\u53d6\u7ec4\u7ec7\u7f16\u7801\u65b9\u6cd5\uff01"
                , "AbstractReportBasePlugin_6", "epm-eb-budget", new Object[0]));
    }

    ;

    /**
     * 获取列表中指定类型的维度
     */
    protected IDimension getDimensionInAllDomain(DimTypesEnum dimType
            , List<IDimension> list) {
        // Compares the enum's number with each dimension number and returns the first match, or
        // null when none matches.
        for (IDimension dimension : list) {
            if (dimType.getNumber().equals(dimension.getNumber())) return dimension;
        }
        return null;
    }

    /**
     * 根据组织ID，获取当前组织币种对象
     */
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
    }

    /**
     * Returns false with a tip when any page dimension has no members, and throws a KDBizException
     * when the filter or page domain is missing.
     */
    protected boolean checkFilterConditionIsAllFilled() {
        if (this.getSpreadModel().getFilter() != null
                && this.getSpreadModel().getFilter().getPageDomain() != null) {

            boolean isNotAllFilled = this.getSpreadModel().getFilter().getPageDomain()
                    .getDimensions().stream().anyMatch(e -> e.getMembers().isEmpty());
            if (isNotAllFilled) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u7ef4\u5ea6\u672a\u8bbe\u7f6e\u6210\u5458\uff0c\u65e0\u6cd5\u6267\u884c\u67e5\u8be2\u6570\u636e\u3002"
                        , "AbstractReportBasePlugin_7", "epm-eb-budget", new Object[0]));
                return false;
            } else return true;

        } else {
            throw new KDBizException(ResManager.loadKDString("\u7ef4\u5ea6\u8fc7\u6ee4\u6761\u4ef6\u4e3a\u7a7a\u3002"
                    , "AbstractReportBasePlugin_8", "epm-eb-budget", new Object[0]));
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // Reports do not open the formula wizard; a notification is shown instead of the panel.
        this.getView().showSuccessNotification(ResManager.loadKDString("\u62a5\u8868\u6682\u4e0d\u652f\u6301\u516c\u5f0f\u5411\u5bfc"
                , "AbstractReportBasePlugin_9", "epm-eb-budget", new Object[0]));
    }
}
