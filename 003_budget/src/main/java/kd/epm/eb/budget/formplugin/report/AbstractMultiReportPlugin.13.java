package kd.epm.eb.budget.formplugin.report;

import com.google.common.collect.Maps;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanByEntity;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.formula.rptformula.RptDateFormula;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebSpread.domain.view.Sheet;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,
        BeforeF7SelectListener {

    private StyleContext styleContext;
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        StyleContext ctx = null;
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() != null) {
            ctx = this.getStyleContext(true);
        }

        // A close is held back only for a modified, editable report that is not yet committed or
        // complete; every other case falls through to refreshing the list.
        if (null != ctx && this.isModified() && !isView() && ctx.checkCSTECanEdit(ctx)
                && !checkECSubmitStatus() && !isCommitOrComplete(ctx)) {
            // The flag makes the prompt appear once: the first close is cancelled and asks to
            // save, and the next close passes through without asking again.
            if (!isTrueFlagInCache("isClosePageConfirm")) {
                e.setCancel(true);
                cacheTrueOrFalseFlag("isClosePageConfirm", true);
                showConfirm(
                        ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_80", "epm-eb-budget", new Object[0]),
                        "change_confirm");
            }
        } else {
            String listPageID = (String) this.getFormCustomParam("listPageID");
            String hasRefreshList = (String) this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // Data goes back to the list at most once per page: hasRefreshList is set after the
            // first pass, and refresh_list must have been raised.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList))
                    && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // The parent page is pointed at the list page so returnDataToParent reaches the list
            // and not whichever page opened this form.
            this.getView().getFormShowParameter().setParentPageId(listPageID);
            if (needRefressList) {
                Map<Long, Map<String, Object>> refressRecords = new HashMap(11);
                getReportTabInfoManager().iterator().forEachRemaining((tab) -> {
                    // Only tabs whose list record changed are sent, keyed by record id; if nothing
                    // changed, nothing is returned.
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put(IDUtils.toLong(tab.getListRecordInfo().get("id")), tab.getListRecordInfo());
                    }

                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }
            }
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }
    }

    private boolean isCommitOrComplete(StyleContext ctx) {
        Object id = ctx.getReportId();
        // An id of null or 0 means the report has no stored row yet, so it counts as neither
        // committed nor complete. A row that cannot be found counts the same way.
        if (id == null || id.equals(0L)) {
            return false;
        } else {
            DynamicObject dot = QueryServiceHelper.queryOne("eb_reportentity", "reportstatus",
                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(id))});
            if (dot == null) {
                return false;
            } else {
                return dot.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
                        || dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
            }
        }
    }

    protected boolean isModified() {
        // Both flags must be set: changes count only while a report tab is visible.
        return this.isTrueFlagInCache("ISVISIBLE_RPT_TAB") && this.isTrueFlagInCache("is_modify");
    }

    protected void setModified(boolean isModified) {
        cacheTrueOrFalseFlag("is_modify", isModified);
    }


    /**
     * 更新织入信息
     */
    protected void intWeaveInfo() {
        // Cached unit values are cleared first so a sheet without a currency cell does not keep a
        // previous sheet's position or unit.
        this.getPageCache().remove("positionOfUnit");
        this.getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = this.getCurrentReportCommonParam("name");
        sheet.iteratorCells((cell) -> {
            if (cell != null) {
                String formlua = cell.getFormula();
                if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
                    String cellvalue = null;
                    if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                        // Drops the first five characters and the last one of the formula and
                        // keeps the text in between as the label.
                        String ss = formlua.substring(5, formlua.length() - 1);
                        cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
                    } else {
                        if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                            String ss = formlua.substring(5, formlua.length() - 1);
                            cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
                        } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                            // The currency prefix is longer, so nine leading characters are
                            // dropped here.
                            String ss = formlua.substring(9, formlua.length() - 1);
                            String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                            // For the default currency, the actual currency is looked up from the
                            // entity, year and period ids; the default name stays if nothing is
                            // found.
                            if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_81", "epm-eb-budget", new Object[0]).equals(curname)) {
                                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                                DynamicObject cur = getCurrencyDynaObjByOrgId(
                                        Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                                        Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                                        Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                                if (null != cur) {
                                    curname = cur.getString("name");
                                }
                            }
                            if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_82", "epm-eb-budget", new Object[0]).equals(curname)) {
                                curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_83", "epm-eb-budget", new Object[0]);
                            }
                            cellvalue = ss + " " + curname;
                            //单位的位置
                            this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                            this.getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                        }
                    }

                    // A cell is rewritten and flagged as changed only when its text really
                    // differs, so unchanged weave cells do not mark the sheet dirty.
                    if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                        cell.setChangeVal(true);
                        cell.setValue(cellvalue);
                    }

                }
            }
        });
    }


    /**
     * 格式化影响显示的值
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String getDateFormat(String dateFormat, Map<DimTypesEnum, Object> idmap,
                                 Map<DimTypesEnum, Object> numbermap) {
        String dateFormatResult = "";
        switch (dateFormat) {
            case "YYYYMMDD", "YYYY-MM-DD", "YYYY年MM月DD日" -> {
                //日
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle(idmap.get(DimTypesEnum.PERIOD),
                        "epm_periodmembertree", "expday, expmonth");
                // Year numbers have "FY" stripped, e.g. FY2024 with expmonth 3 and format
                // YYYY-MM-DD gives 2024-3-<last day>. The month is passed to getPeriodLastDay one
                // lower than expmonth.
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("MM", periodDyn.getString("expmonth"))
                        .replace("DD", Integer.toString(RptDateFormula.getPeriodLastDay(Integer.parseInt(numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", "")),
                                periodDyn.getInt("expmonth") - 1, periodDyn.getInt("expday"))));
            }
            case "YYYYMM", "YYYY-MM", "YYYY年MM月" -> {
                //月
                DynamicObject periodDyna = BusinessDataServiceHelper.loadSingle(idmap.get(DimTypesEnum.PERIOD),
                        "epm_periodmembertree", "expday, expmonth");
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("MM", periodDyna.getString("expmonth"));
            }
            case "YYYYQ", "YYYY-Q", "YYYY年Q季" -> {
                //季
                String qnum = numbermap.get(DimTypesEnum.PERIOD).toString().replace("Q_Q", "");
                //如果季度的口径是期间的，需要转换为季度用于显示
                if (qnum.contains("M_M")) {
                    int num = Integer.parseInt(qnum.replace("M_M", ""));
                    // Period-based quarter numbers are mapped to a quarter by ceil(num/3), e.g.
                    // M_M05 gives 2; the 13th period is forced to quarter 4 rather than ceil(13/3)
                    // = 5.
                    int periodNum = num == 13 ? 4 : (int) Math.ceil(num/3.0);
                    qnum = Integer.toString(periodNum);
                }
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("Q", qnum);
            }
            // An unrecognised format yields an empty string.
            default -> {
            }
        }
        return dateFormatResult;
    }

    @SuppressWarnings("unchecked")
    protected Map<Long, Integer> getRangeQfterOfPageDim(String ctrlKey) {
        Map<Long, Integer> ranges = Maps.newLinkedHashMap();
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {
            Dimension dim = pey.getDimension();
            if (dim == null) {
                // A page dimension without a Dimension object means the template has not been
                // saved yet.
                throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_84", "epm-eb-budget", new Object[0]));
            }
            String entity = dim.getMemberEntityNumber();
            // User-defined dimensions share one member entity, so their key is the entity number
            // plus "_" and the dimension number, lowercased.
            if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                entity = (entity + "_" + pey.getDimension().getNumber()).toLowerCase(Locale.getDefault());
            }
            if (ctrlKey.equals(entity)) {
                for (Member member : pey.getMembers()) {
                    ranges.put(member.getId(), member.getScope());
                }
                // Only the first matching page dimension is used; the linked map keeps the members
                // in template order, mapped to their scopes.
                break;
            }
        }
        return ranges;
    }

    /**
     * 根据范围取出所有符合条件的成员
     */
    @SuppressWarnings("unchecked")
    protected Set<Long> getAllMemberByRange(String ctrlKey) {
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        Set<Long> pks = new HashSet();
        long dimensionId = 0L;
        String modelid = String.valueOf(this.getTemplateModel().getModelId());
        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                String entity1 = null;
                if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                    entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.getDefault());
                } else {
                    entity1 = entity;
                }
                if (ctrlKey.equals(entity1)) {
                    Dimension dim = member.getDimension();
                    if (dim != null) {
                        // dimensionId ends up as the dimension of the last matching member and
                        // stays 0 if none matched.
                        dimensionId = dim.getId();
                        Long memberid = member.getId();
                        int range = member.getScope();
                        // Each member is expanded by its scope into member ids; the set merges
                        // overlaps between members.
                        Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid,
                                DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_84", "epm-eb-budget",
                                new Object[0]));
                    }
                }
            }
        }
        List<PageDimPropEntry> prop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : prop) {
            Dimension propDim = pey.getDimension();
            String entity = propDim.getMemberEntityNumber();
            String entity1 = null;
            if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                entity1 = (entity + "_" + propDim.getNumber()).toLowerCase(Locale.getDefault());
            } else {
                entity1 = entity;
            }
        }
        // All user-defined dimensions are checked against the shared entity number rather than the
        // per-dimension key.
        if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
            delMemberPerm(pks, "epm_userdefinedmembertree", dimensionId, modelid);
        } else {
            delMemberPerm(pks, ctrlKey, dimensionId, modelid);
        }
        return pks;
    }

    /**
     * 去除无权限的成员
     *
     * @param allMembs
     */
    private void dealEbNoPermMemb(Map<String, Map<String, Map<String, String>>> allMembs) {
        if (this.isEPM()) {
            StyleContext styleContext = this.getStyleContext(true);
            Map<String, Set<String>> dimPermMembs = null;
            for (Map.Entry<String, Map<String, Map<String, String>>> dimMembs : allMembs.entrySet()) {
                String dimNum = dimMembs.getKey();
                dimPermMembs = styleContext.getEbDimPermMng(dimNum);
                Set<String> permMembs1 = dimPermMembs.get("noperm");
                if (permMembs1 != null) {
                    // When a "noperm" set exists, only the members in it are removed. Otherwise a
                    // member survives only if it is in the read or write set. A member whose
                    // number equals the dimension number is always kept.
                    dimMembs.getValue().values().removeIf((memb) -> {
                        return (permMembs1.contains(memb.get("number")) && !dimNum.equals(memb.get("number")));
                    });
                } else {
                    Set<String> permMembs2 = dimPermMembs.get("read");
                    Set<String> permMembs3 = dimPermMembs.get("write");
                    dimMembs.getValue().values().removeIf((memb) -> {
                        return (!permMembs3.contains(memb.get("number")) && !permMembs2.contains(memb.get("number"))
                                && !dimNum.equals(memb.get("number")));
                    });
                }
            }
        }
    }

    private void delMemberPerm(Set<Long> pks, String ctrlKey, long dimensionId, String modelid) {
        String dimNum = ModelCacheContext.getOrCreate(Long.parseLong(modelid)).getDimension(Long.valueOf(dimensionId)).getNumber();
        Set<Long> noPermMembIds = DimMembPermHelper.getPermMembIds(dimNum, Long.parseLong(modelid), 0L,
                DataPermTypeEnum.READ, false);
        // A null set from the permission helper leaves pks unchanged.
        if (noPermMembIds == null) {
            return;
        }
        Iterator<Long> itPks = pks.iterator();
        // Removal goes through the iterator so the set can be changed while it is being walked.
        while (itPks.hasNext()) {
            if (noPermMembIds.contains(itPks.next())) {
                itPks.remove();
            }
        }
    }

    protected String getDimName(String ctrlKey) {
        String simp = null;
        // For spreadf7 the dimension name comes from the page cache, not from the template.
        if (ctrlKey.equals("spreadf7")) {
            return this.getPageCache().get("spreadf7_dimName");
        }
        if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
            // Drops "epm_userdefinedmembertree" and the separator after it (26 characters),
            // leaving the lowercased dimension number built in getRangeQfterOfPageDim.
            simp = ctrlKey.substring(26, ctrlKey.length());
            ctrlKey = "epm_userdefinedmembertree";
        }
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                }
                if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.getDefault()))) {
                    return pey.getDimension().getName();
                }
            }
        }
        // Page dimensions are searched before page properties; null is returned when neither
        // matches.
        List<PageDimPropEntry> pageprop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : pageprop) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                }
                if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.getDefault()))) {
                    return pey.getDimension().getName();
                }
            }
        }
        return null;
    }

    protected void actionSaveNotFin() {
        // The postman comes from the page cache, so notFinPostman must be filled before this
        // action runs.
        ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                this.getPageCache().get("notFinPostman"));
        this.saveNotFinReport(pm);
        writeLog(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget", new Object[0]),
                ResManager.loadKDString("非财务信息保存成功", "AbstractMultiReportPlugin_85", "epm-eb-budget",
                        new Object[0]));
        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_86", "epm-eb-budget", new Object[0]));
    }

    private void saveNotFinReport(ReportPostmanByEntity pm) {
        //查询是否存在:模型，维度，状态
        DynamicObject record = queryNonFinReport(pm, false);
        // An existing report may be saved only while it is unweave or weaving; a missing report is
        // created.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.UNWEAVE.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是未编制或编制中状态不允许保存。", "AbstractMultiReportPlugin_75", "epm-eb-budget",
                    new Object[0]));
            return;
        }
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        record = (record == null) ? ORM.create().newDynamicObject("eb_reportentity") : record;
        record.set("model", pm.getModelPK());
        record.set("fyear", pm.getYearPK());
        record.set("period", pm.getPeriodPK());
        record.set("currency", this.fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
        record.set("entity", pm.getEntityPK(null));
        record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
        // Saving always sets the status back to weaving.
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        Long notFinRecordId = 0L;
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        } else {
            notFinRecordId = record.getLong("nofin.id");
        }
        // The content row is written first so that its id can be stored in nofin.
        notFinRecordId = saveNotFinContent(pm, notFinRecordId);
        record.set("nofin", notFinRecordId);
        try (TXHandle tx = TX.required()) {
            try {
                BusinessDataWriter.save((record.getDataEntityType()), new Object[]{record});
            } catch (Throwable e) {
                // Any failure rolls back the report save and is rethrown with only the original
                // message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
        DynamicObject dot;
        // An id of 0 means there is no content row yet, so a new one is made with the same model,
        // year, period, currency, entity and template as the report.
        if (notFinRecordId == 0) {
            dot = BusinessDataServiceHelper.newDynamicObject("eb_nofinancialentity");
            dot.set("model", pm.getModelPK());
            dot.set("year", pm.getYearPK());
            dot.set("period", pm.getPeriodPK());
            dot.set("currency", this.fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
            dot.set("entity", pm.getEntityPK(null));
            dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
        } else {
            dot = BusinessDataServiceHelper.loadSingle(notFinRecordId,
                    "eb_nofinancialentity");
        }
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The text is taken from the client view state, not from the postman.
        String content = (String) proxy.getViewState("notfininfo");
        dot.set("text", content);
        BusinessDataWriter.save((dot.getDataEntityType()), new Object[]{dot});
        // The id is read after saving so a newly created row returns its new id.
        return dot.getLong("id");
    }
}
