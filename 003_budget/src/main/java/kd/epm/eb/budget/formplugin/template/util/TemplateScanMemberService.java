/*
 * Scans the data areas on the first sheet of a template spreadsheet. For each area it reads the
 * dimension members from the row and column headers, loads the matching member records in batches,
 * and rewrites the area's row and column dimension settings with them. Each loaded member's id and
 * dimension are cached in dimAndMem under "dimNumber_memberNumber". updaterule then deletes the
 * template's stored fetch rules for org 0 and rebuilds one record per qualifying formula cell,
 * filling members from that cache. Running scan before updaterule lets cell members resolve from
 * the cache; otherwise they are skipped, or looked up one by one for float areas.
 */
package kd.epm.eb.budget.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.batch.BatchQueryHelper;
import kd.epm.eb.budget.formplugin.batch.IQuery;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.template.multiview.TempFormulaUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.RegexUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.SerialSpliter;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.IDimMember;

public class TemplateScanMemberService {

    private SpreadManager sm;
    private TemplateModel template;
    private List<Map<String, Object>> cellValues;
    // dimNumber_memberNumber -> member id, dimension
    private HashMap<String, Pair<Long, Object>> dimAndMem = new HashMap<>();

    /**
     * Returns the map itself, so a caller sees every entry that later scans add and can change it.
     */
    public HashMap<String, Pair<Long, Object>> getDimAndMem() {
        return dimAndMem;
    }

    public TemplateScanMemberService(SpreadManager sm, TemplateModel template) {
        this.sm = sm;
        this.template = template;
    }

    /**
     * Created lazily on first use; getRulelist appends a packed map for each fully dimensioned
     * cell whose formula contains "@", instead of building a rule for it.
     */
    public List<Map<String, Object>> getCellValues() {
        if (cellValues == null) {
            cellValues = new ArrayList<>();
        }
        return cellValues;
    }

    /**
     * For each position block, the start cell gives the first row and column and the part after
     * ":" in the area range gives the last. The second element of pos2XY is used as the row and
     * the first as the column. Old templates shift only the start row and column back by one.
     */
    public void scan() {
        sm.getAreaManager().getPostionInfoSet().forEach(e -> {
            int[] dataxy = ExcelUtils.pos2XY(e.getStartPosition());
            int[] endxy = ExcelUtils.pos2XY(e.getAreaRange().split(":")[1]);
            int srow = template.isOldTemplate() ? dataxy[1] - 1 : dataxy[1];
            int scol = template.isOldTemplate() ? dataxy[0] - 1 : dataxy[0];
            int erow = endxy[1];
            int ecol = endxy[0];
            // A collapsed "start:start" range finds the first template area entry containing the
            // block's start cell; blocks with no such entry are skipped.
            AreaRangeEntry ar = getOverlapAreaRange(e.getStartPosition() + ":" + e.getStartPosition());
            if (ar == null) {
                return;
            }
            // for row
            List<List<String>> members = scanDimMemberInfo(srow, scol, erow, ecol, true, ar);
            // The row scan and the column scan each feed handleQuery, which rewrites only that
            // side's dimension entries on the same area entry.
            handleQuery(members, ar, true);

            // for column
            members = scanDimMemberInfo(srow, scol, erow, ecol, false, ar);
            handleQuery(members, ar, false);
        });
    }

    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Row scans walk rows srow..erow at the fixed column scol, and column scans walk columns
     * scol..ecol at the fixed row srow. Each header cell yields one list of member numbers. Only
     * members whose dimension is configured on that side of the area are kept, in the cell's
     * order, and empty lists are dropped.
     */
    private List<List<String>> scanDimMemberInfo(int srow, int scol, int erow, int ecol, boolean isScanRow,
        AreaRangeEntry ar) {
        List<List<String>> items = new ArrayList<>();
        int from = isScanRow ? srow : scol;
        int end = isScanRow ? erow : ecol;
        List<? extends MembSettingBaseDetail> membDetail =
            isScanRow ? ar.getRowDimEntries() : ar.getColDimEntries();
        for (int c = from; c <= end; c++) {
            List<IDimMember> members = getEffectiveSheet()
                .getCell(isScanRow ? c : srow, isScanRow ? scol : c).getMemberFromUserObject();
            if (members == null || members.isEmpty()) {
                continue;
            }
            List<String> item = new ArrayList<>(members.size());
            for (IDimMember m : members) {
                boolean isInclude = membDetail.stream().anyMatch(
                    p -> m.getDimension().getNumber().equals(p.getDimension().getNumber()));
                if (isInclude) {
                    item.add(m.getNumber());
                }
            }
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        // New-format templates also walk every cell in the block. For a data cell flagged
        // not_cross, its cross_nums serial adds one more list, keeping the second part of each
        // pair whose first part names a configured dimension.
        if (!template.isOldTemplate()) {
            this.getEffectiveSheet().iteratorRangeCells(srow, erow, scol, ecol, cell -> {
                // 是否跨期间
                if (cell.isMdDataDomain()
                    && (boolean) cell.getUserObject("not_cross", false)) {
                    String serial = cell.getUserObject("cross_nums", "");
                    if (StringUtils.isNotEmpty(serial)) {
                        SerialSpliter spliter = new SerialSpliter(serial);
                        List<String> serialItem = new ArrayList<>(membDetail.size());
                        spliter.getPairs().forEach(p -> {
                            boolean isIncludeSerial = membDetail.stream().anyMatch(
                                d -> p.p1.equals(d.getDimension().getNumber()));
                            if (isIncludeSerial) {
                                serialItem.add(p.p2);
                            }
                        });
                        if (!serialItem.isEmpty()) {
                            items.add(serialItem);
                        }
                    }
                }
            });
        }
        return items;
    }

    /**
     * Every scan and cell read uses sheet index 0; other sheets are ignored.
     */
    private Sheet getEffectiveSheet() {
        return sm.getBook().getSheet(0);
    }

    private void handleQuery(List<List<String>> members, AreaRangeEntry ar, boolean isRowDim) {
        BatchQueryHelper<String, String, DynamicObject[]> query = new BatchQueryHelper<>();

        if (!members.isEmpty()) {

            // entityNums follows the order of the dimension entries, so position i of a member
            // list is paired with the member entity of entry i.
            String[] entityNums = new String[
                isRowDim ? ar.getRowDimEntries().size() : ar.getColDimEntries().size()
            ];

            int index = 0;

            for (MembSettingBaseDetail cd : isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries()) {

                entityNums[index++] = cd.getDimension().getMemberEntityNumber();
            }

            // entity => array value
            members.forEach(l -> {
                // A list is queued only when it has one member per dimension entry. For example,
                // with three row dimensions, a header carrying just two matching members is
                // dropped.
                if (l.size() == entityNums.length) {
                    int idx = 0;
                    for (String n : entityNums) {
                        query.addQueryItem(n, l.get(idx++));
                    }
                }
            });

            // The helper groups queued numbers by entity and calls query once per entity with the
            // distinct numbers. Records are limited to the template's model and exclude shared
            // storage members.
            query.doQuery(new IQuery<String, String, DynamicObject[]>() {

                @Override
                public DynamicObject[] query(String k, Set<String> v) {
                    QFilter filtNum = new QFilter("number", "in", v);
                    QFilter filtshare = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
                    QFilter filtModel = getQFilterByModelID();
                    return
                        BusinessDataServiceHelper.load(k,
                            "id,name,number,member,"
                                + "dimension.id,dimension.number,dimension.membermodel,dimension.dseq",
                            new QFilter[] {filtNum.and(filtModel).and(filtshare)}, null);
                }
            }, (coll, k) -> {
                    // Only the first entry whose member entity equals k is rewritten, because of
                    // the break. Its member list is replaced by the loaded records, and each
                    // record's cache key overwrites any earlier value.
                    for (MembSettingBaseDetail dimDetail : (
                        isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries())) {
                        if (!dimDetail.getDimension().getMemberEntityNumber().equals(k)) {
                            continue;
                        }
                        // 全部重写
                        dimDetail.getMembers().clear();
                        for (DynamicObject m : coll) {
                            dimDetail.getMembers().add(ObjectConvertUtils.toMember(m));
                            dimAndMem.put(m.getString("dimension.number") + "_" + m.getString("number"),
                                Pair.onePair(m.getLong("id"), m.getDynamicObject("dimension")));
                        }
                        break;
                    }
                }
            );
        }
    }

    private QFilter getQFilterByModelID() {
        return new QFilter("model", "=", template.getModelId());
    }

    /**
     * @description 模板取数规则获取
     * @param spreadCopy
     */
    public void updaterule(SpreadManager spreadCopy) {
        // Only rules stored for this template with org 0 are deleted and rebuilt.
        QFilter filter = new QFilter("template", "=", template.getId());
        QFilter filter2 = new QFilter("org", "=", 0);

        // The delete runs before the emptiness checks, so a spreadsheet with no areas or no
        // qualifying cells ends with no stored rules for the template.
        BusinessDataWriter.delete("eb_intergration_entity", new QFilter[]{filter,filter2});

        if (spreadCopy.getAreaManager().getPostionInfoSet().size() <= 0) {
            return;
        }

        List<DynamicObject> ruleList = getRulelist(spreadCopy);
        if (ruleList.size()==0){
            return;
        }
        // The new object serves only to obtain the entity type that save needs for the rule array.
        Object[] ruleListColls = new Object[ruleList.size()];
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.newDynamicObject("eb_intergration_entity");
        BusinessDataWriter.save(dynamicObject.getDynamicObjectType(), ruleList.toArray(ruleListColls));
    }

    private List<DynamicObject> getRulelist(SpreadManager spreadCopy) {
        // 取数规则
        int dimnum =0 ;
        // dimnum is the row plus column dimension count of the first area entry. A cell whose
        // member list has exactly this size takes the cell-member branch below.
        if (template.getAreaRangeEntries().size()>0){
            dimnum = template.getAreaRangeEntries().get(0).getColDimEntries().size()
                +template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        }
        int num = getFirstUserdefinedDimDseq(template.getModelId());
        // View point values are computed once and copied onto every rule record.
        List<Pair<String, Long>> viewpairs = doViewPrepare(num);
        List<DynamicObject> ruleList = new ArrayList<>();
        int finalDimnum = dimnum;
        spreadCopy.getBook().getSheet(0).iteratorCells(cell->{
            // The float lookup returns a map whose "area" entry, when non-empty, marks the cell as
            // inside a float area. Such cells are processed even when they are not data cells.
            Map<String, String> floatmsg = TemplateFloatUtil
                .getFloatAreaforAcct(cell.getRow(), cell.getCol(), spreadCopy);
            String area = "";
            if (floatmsg != null) {
                 area = floatmsg.get("area");
            }
            if (cell.isMdDataDomain() || StringUtils.isNotEmpty(area)) {
                if (cell.hasFormula()) {
                    String formula = cell.getFormula();
                    if (TempFormulaUtil.checkFormulaExits(formula)) {
                        String errormsg = doCheckAcct(formula);
                        // doCheckAcct returns null or empty when every ACCT call it checks has an
                        // accepted parameter count; otherwise the cell gets no rule.
                        if (errormsg == null || errormsg.equals("")) {
                            DynamicObject dynamicObject =
                                    BusinessDataServiceHelper.newDynamicObject("eb_intergration_entity");
                            dynamicObject.set("template", template.getId());
                            dynamicObject.set("modifyid", UserUtils.getUserId());
                            dynamicObject.set("modifytime", TimeServiceHelper.now());
                            dynamicObject.set("datafrom", "=" + formula);
                            StringBuilder dimKey = new StringBuilder();
                            StringBuilder membKey = new StringBuilder();
                            for (Pair<String, Long> pair : viewpairs) {
                                dynamicObject.set(pair.p1, pair.p2);
                            }
                            //取数多一维度
                            int count = 0;
                            // 单元格上的维度优先
                            if (cell.getMemberFromUserObject() != null
                                && cell.getMemberFromUserObject().size() == finalDimnum) {
                                if (formula.contains("@")) {
                                    getCellValues().add(
                                            SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), ""));
                                    return;
                                }
                                for (IDimMember m : cell.getMemberFromUserObject()) {
                                    Pair<Long, Object> cellPair =
                                            dimAndMem.get(m.getDimension().getNumber() + "_" + m.getNumber());
                                    // Members that scan did not cache give a null pair, which
                                    // fillMember ignores, but their numbers still go into the
                                    // keys.
                                    fillMember(dynamicObject, cellPair, num);
                                    membKey.append(m.getNumber()).append('|');
                                    dimKey.append(m.getDimension().getNumber()).append('|');
                                }
                            } else {
                                if (floatmsg != null) {
                                    // Float map entries other than area and floatindex map a
                                    // dimension number to a member number. The value "@" leaves
                                    // that dimension unfilled and only appends it to the keys.
                                    for (Map.Entry<String, String> entry : floatmsg.entrySet()) {
                                        String key = entry.getKey();
                                        String value = entry.getValue();
                                        if ("area".equals(key)) {
                                            dynamicObject.set("floatarea", value);
                                            continue;
                                        }
                                        if ("floatindex".equals(key)) {
                                            dynamicObject.set("floatindex", value);
                                            continue;
                                        }
                                        if (!"@".equals(value)) {
                                            // On a cache miss the member entity is derived from
                                            // the dimension number, defaulting to the user-defined
                                            // member tree. It is then found by number in the model
                                            // and reloaded for its id and dimension.
                                            Pair<Long, Object> rowPair = dimAndMem.get(key + "_" + value);
                                            if (rowPair == null) {
                                                String entitynumber = DimEntityNumEnum.getEntieyNumByNumber(key);
                                                if (StringUtils.isEmpty(entitynumber)) {
                                                    entitynumber = "epm_userdefinedmembertree";
                                                }
                                                DynamicObject m =
                                                        QueryDimensionServiceHelper.getMemberMsgByNumber(
                                                                template.getModelId(), value, entitynumber);
                                                m = BusinessDataServiceHelper.loadSingle(
                                                        Long.valueOf(m.getLong("id")), entitynumber, "id,dimension");
                                                rowPair = Pair.onePair(m.getLong("id"), m.getDynamicObject("dimension"));
                                            }
                                            fillMember(dynamicObject, rowPair, num);
                                        } else {
                                            count += 1;

                                        }
                                        // Keys grow as "value|" segments. For example, Account=A1
                                        // then Entity=E1 gives membKey "A1|E1|" and dimKey
                                        // "Account|Entity|".
                                        membKey.append(value).append('|');
                                        dimKey.append(key).append('|');
                                    }
                                }
                            }
                            // The builders themselves are passed as the field values.
                            dynamicObject.set("dimKey", dimKey);
                            dynamicObject.set("membKey", membKey);
                            ruleList.add(dynamicObject);
                        }
                    }
                }
            }
        });
        return ruleList;
    }

    private String doCheckAcct(String formulaStr) {
        // params comes from splitting the whole match, including "ACCT(" and ")", on commas. For
        // example, "ACCT(a,b,c,d,e,f,g)" has six commas and gives seven parameters.
        List<String> formulaList = RegexUtils.regexMatch(formulaStr, "ACCT\\(.*?\\)");
        for (String formula : formulaList) {
            int index1 = formula.indexOf('(');
            int index2 = formula.indexOf(')');
            formulaStr = formula.substring(index1 + 1, index2);
            String[] params = formula.split(",");
            // 8 parameters are accepted when a bracketed list spans the third and fourth parameter
            if (params.length == 8 && params[2].contains("[") && params[3].contains("]")) {
                // A match accepted by the eight-parameter rule returns null at once, so later ACCT
                // calls in the same formula are not checked.
                return null;
            }
            if (params.length != 7) {
                // The first match with any count other than seven returns this localized message.
                return ResManager.loadKDString("公式字符串参数应该为7个！","TemplateScanMemberService_0",
                    "epm-eb-budget",new Object[0]);
            }
        }
        return null;
    }

    /**
     * Queries the model's non-system dimensions sorted by dseq ascending, so the first row has the
     * lowest user-defined sequence. It returns 0 when the model has none.
     */
    private int getFirstUserdefinedDimDseq(Long modelid) {
        QFilter modelfilter = new QFilter("model", "=", modelid);
        QFilter sysdimfilter = new QFilter("issysdimension", "=", false);

        DynamicObjectCollection colls = QueryServiceHelper.query("epm_dimension",
            "id,model,issysdimension,dseq", new QFilter[] { modelfilter, sysdimfilter }, "dseq");
        if (colls.size() > 0) {
            return colls.get(0).getInt("dseq");
        }
        return 0;
    }

    /**
     * Builds field-name and member-id pairs for the template's view point members. Members of the
     * user-defined member tree are looked up in one batch query and keyed by their dimension's
     * fieldmapped value. All other members are keyed by their dimension number.
     */
    private List<Pair<String, Long>> doViewPrepare(int num) {
        // 先把用户定义的查出来批量查
        List<ViewPointDimensionEntry> viewmembers = template.getViewPointDimensionEntries();

        List<Pair<String, Long>> viewpairs = new ArrayList<Pair<String, Long>>();
        List<Long> userdefinedid = new ArrayList<Long>();
        for (ViewPointDimensionEntry viewPoint : viewmembers) {
            String memberentity = viewPoint.getMember().getDimension().getMemberEntityNumber();
            if ("epm_userdefinedmembertree".equals(memberentity)) {
                userdefinedid.add(viewPoint.getMember().getId());
            } else {
                viewpairs.add(Pair.onePair(viewPoint.getMember().getDimension().getNumber(),
                        viewPoint.getMember().getId()));
            }
        }
        if (userdefinedid.size() != 0) {
            QFilter filter = new QFilter("id", "in", userdefinedid);
            DynamicObjectCollection userdefineds = QueryServiceHelper.query("epm_userdefinedmembertree",
                    "id,dimension.id,dimension.fieldmapped", new QFilter[] {filter}, null);

            for (DynamicObject userdefined : userdefineds) {
                viewpairs.add(Pair.onePair(userdefined.getString("dimension.fieldmapped"),
                        userdefined.getLong("id")));
            }
        }
        return viewpairs;
    }

    /**
     * Writes the member id into the rule field for its dimension.
     */
    private void fillMember(DynamicObject dynamicObject, Pair<Long, Object> pair, int num) {
        if (pair == null) {
            // 可能是共享维公式，直接忽略
            return;
        }
        DynamicObject dim = (DynamicObject) pair.p2;
        if ("epm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
            // User-defined dimensions map to numbered columns relative to the first user-defined
            // dseq. For example, dseq 7 with num 5 gives 7 - 5 + 1 = 3, which is "dim3".
            dynamicObject.set("dim" + (dim.getInt("dseq") - num + 1), pair.p1);
        } else {
            // Other dimensions use their lowercased number as the field name, so "Account" is
            // written to "account".
            dynamicObject.set(dim.getString("number").toLowerCase(), pair.p1);
        }
    }
}
