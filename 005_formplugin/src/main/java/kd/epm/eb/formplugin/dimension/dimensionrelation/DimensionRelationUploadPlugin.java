/*
 * Reads the first sheet of the uploaded workbook and checks its header row against the head list
 * the opener passes. Each later row becomes an epm_dimmemberrelation object, with member,
 * property-value and period numbers resolved to ids and any failures collected as row errors. Rows
 * whose dimension ids match a stored line of the scheme, or an earlier row, are skipped and
 * flagged as repeats. Any error stops the save and the page stays open. Otherwise the new lines
 * get increasing dseq after the scheme's highest, and returnCount hands the count and repeat flag
 * to the parent.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The import page of the member relations of a dimension relation scheme: reads the workbook the relation page
 * exports (title, tip, the header its opener passes, then one relation line a row), saves the lines new to the
 * scheme and hands the count back to the relation page.
 */
public class DimensionRelationUploadPlugin extends BaseImportPlugin {

    public DimensionRelationUploadPlugin() {
        super(true);
    }

    @Override
    protected void importFile() {
        List<String> head = (List<String>) this.getView().getFormShowParameter().getCustomParam("head");
        List<List<String>> rows = BgExcelReader.getInstance().readByWorkbook(getXSSFWorkbooks().get(0))
                .readString(2, 0, head.size() - 1);
        // The header row must be the scheme's: a workbook of another scheme is bad file data (count -1).
        if (rows.isEmpty() || !head.equals(rows.remove(0))) {
            this.returnCount(-1, false);
            return;
        }
        Long modelId = this.getModelId();
        // The scheme id comes from the currentNodeId custom parameter.
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("currentNodeId"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epm_dimensionrelation",
                "id,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq", new QFilter("id", "=", schemeId).toArray());
        // getDimMap drives both the column order and the fields: its keys are the object fields
        // each resolved id is written to, and the fields keyOf reads.
        DimRelation relation = new DimRelation(modelId, schemeId, scheme.getDynamicObjectCollection("entryentity"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        int dimCount = relation.getDimMap().size();
        // Each dimension takes two columns, plus one status column; a longer header means start
        // and end period columns follow. With three dimensions, that is 7 columns without periods
        // and 9 with them.
        boolean hasPeriod = head.size() > dimCount * 2 + 1;
        // A cell holding this text means enabled; a blank status cell also counts as enabled.
        String enable = ResManager.loadKDString("启用", "DimensionRelationListPlugin_29", "epm-eb-formplugin", new Object[0]);
        String fields = "dimension1,dimension2,dimension3,dimension4,dimension5,dimension6";
        Set<String> keys = new HashSet<>(16);
        int seq = 0;
        // Seeds the duplicate keys with the scheme's stored lines and finds their highest dseq. An
        // empty scheme leaves seq at 0, so new lines start at 1.
        for (DynamicObject stored : QueryServiceHelper.query("epm_dimmemberrelation", fields + ",dseq", new QFilter("relationid", "=", schemeId).toArray())) {
            keys.add(this.keyOf(stored, relation));
            seq = Math.max(seq, stored.getInt("dseq"));
        }
        List<String> errors = new ArrayList<>(16);
        List<DynamicObject> saves = new ArrayList<>(rows.size());
        boolean repeat = false;
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
            int col = 0;
            for (Map.Entry<String, DimRelationEntry> entry : relation.getDimMap().entrySet()) {
                // col steps by 2, so the column after each dimension's number is never read.
                String number = row.get(col);
                Long id = this.idOf(modelCache, entry.getValue(), number);
                if (id == null) {
                    errors.add(ResManager.loadResFormat("第%1行：%2编码“%3”不存在。", "DimensionRelationUploadPlugin_2", "epm-eb-formplugin",
                            new Object[]{i + 4, entry.getValue().getDimNumber(), number}));
                } else {
                    object.set(entry.getKey(), id);
                }
                col += 2;
            }
            // After the loop, col points at the status column, which is column 6 for three
            // dimensions.
            object.set("status", StringUtils.isBlank(row.get(col)) || enable.equals(row.get(col)));
            if (hasPeriod) {
                for (String period : new String[]{"startperiod", "endperiod"}) {
                    // The pre-increment moves to the next column first: with three dimensions, the
                    // start period is column 7 and the end period column 8. A blank cell leaves
                    // the period unset.
                    String number = row.get(++col);
                    if (StringUtils.isBlank(number)) {
                        continue;
                    }
                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), number);
                    if (member == null) {
                        errors.add(ResManager.loadResFormat("第%1行：期间编码“%2”不存在。", "DimensionRelationUploadPlugin_3", "epm-eb-formplugin",
                                new Object[]{i + 4, number}));
                    } else {
                        object.set(period, member.getId());
                    }
                }
            }
            // A line the scheme already holds (or one of the file's earlier rows) is skipped.
            if (!keys.add(this.keyOf(object, relation))) {
                repeat = true;
                continue;
            }
            saves.add(object);
        }
        // Any error aborts the whole file: nothing is saved, and the errors show one per line.
        if (!errors.isEmpty()) {
            this.getView().showErrorNotification(String.join("\n", errors));
            return;
        }
        for (DynamicObject object : saves) {
            object.set("relationid", schemeId);
            // dseq continues from the scheme's highest stored value, in file order.
            object.set("dseq", ++seq);
            object.set("modifier", UserUtils.getUserId());
            object.set("modifytime", new Date());
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        this.returnCount(saves.size(), repeat);
    }

    private Long idOf(IModelCacheHelper modelCache, DimRelationEntry entry, String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // An entry bound to a custom property resolves the cell against that property's values by
        // number. Otherwise it resolves against the dimension's members, through the entry's view
        // when it has one.
        if (!IDUtils.isEmptyLong(entry.getPropertyId())) {
            DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id",
                    new QFilter[]{new QFilter("property", "=", entry.getPropertyId()), new QFilter("number", "=", number)});
            return value == null ? null : value.getLong("id");
        }
        Member member = IDUtils.isEmptyLong(entry.getViewId()) ? modelCache.getMember(entry.getDimNumber(), number)
                : modelCache.getMember(entry.getDimNumber(), entry.getViewId(), number);
        return member == null ? null : member.getId();
    }

    private String keyOf(DynamicObject object, DimRelation relation) {
        StringBuilder key = new StringBuilder();
        for (String field : relation.getDimMap().keySet()) {
            // The key is the ids in getDimMap order, each followed by a bar, as in 101|202|.
            // Period and status are not part of it, so rows differing only there count as repeats.
            key.append(object.getLong(field)).append('|');
        }
        return key.toString();
    }

    private void returnCount(int count, boolean repeat) {
        // The parent receives count and repeat, and the page closes right after.
        Map<String, Object> result = new HashMap<>(2);
        result.put("count", count);
        result.put("repeat", repeat);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    @Override
    public Long getModelId() {
        // Read from the opener's model custom parameter.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }
}
