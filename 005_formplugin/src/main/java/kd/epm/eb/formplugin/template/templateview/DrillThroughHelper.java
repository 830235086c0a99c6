package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Builds the template of the "query analysis" page opened from a report cell.
 * <p>
 * The template is a copy of the report template. initPageDimFilter fixes every page dimension to
 * the member the report currently shows; transforRowDimIntoPageDim turns the outer row dimensions
 * into page dimensions fixed to the members of the selected row, so that only the innermost row
 * dimension stays on the rows; collect returns the template. getDefaultMember gives the members of
 * the selected cell, dimension number to member number.
 */
public class DrillThroughHelper {

    private SpreadSelector spreadSelector;
    private IEbSpreadManager spreadManager;
    private ITemplateModel templateModel;
    private Map<String, String> defaultMember;

    public DrillThroughHelper() {
    }

    public DrillThroughHelper(SpreadSelector spreadSelector, IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        this.spreadSelector = spreadSelector;
        this.spreadManager = spreadManager;
        // the report's own template must stay untouched
        this.templateModel = templateModel == null ? null : TemplateModelJSONUtil.parseITemplateModel(TemplateModelJSONUtil.toJSONString(templateModel));
    }

    /**
     * The builder of the analysis template (this helper).
     */
    public DrillThroughHelper getTemplateModel() {
        return this;
    }

    /**
     * Fixes each page dimension to the member shown by the report.
     */
    public DrillThroughHelper initPageDimFilter(IFormView view) {
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return this;
        }
        Map<String, String> members = getDefaultMember();
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            if (entry == null || entry.getDimension() == null) {
                continue;
            }
            String memberNumber = members.get(entry.getDimension().getNumber());
            if (memberNumber != null && !memberNumber.isEmpty()) {
                entry.setMembers(singleMember(entry, memberNumber));
            }
        }
        return this;
    }

    /**
     * Moves all row dimensions but the innermost one of each row partition to the page dimensions,
     * fixed to the members of the selected row.
     */
    public DrillThroughHelper transforRowDimIntoPageDim() {
        if (templateModel == null || templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getRowPartition() == null) {
            return this;
        }
        Map<String, String> members = getDefaultMember();
        if (members.isEmpty()) {
            return this;
        }
        List<IPageDimensionEntry> pageEntries = new ArrayList<>(8);
        for (RowColPartition partition : templateModel.getPartitionSetting().getRowPartition()) {
            List<IRowColDimensionEntry> entries = partition == null ? null : partition.getRowColDimensionEntries();
            if (entries == null || entries.size() < 2) {
                continue;
            }
            Iterator<IRowColDimensionEntry> iterator = entries.iterator();
            int index = 0;
            int last = entries.size() - 1;
            while (iterator.hasNext()) {
                IRowColDimensionEntry entry = iterator.next();
                if (index++ == last) {
                    break;
                }
                String dimNumber = entry == null || entry.getDimension() == null ? null : entry.getDimension().getNumber();
                String memberNumber = dimNumber == null ? null : members.get(dimNumber);
                if (memberNumber == null || memberNumber.isEmpty() || containsPageDim(dimNumber) || containsDim(pageEntries, dimNumber)) {
                    continue;
                }
                DefaultPageDimensionEntry pageEntry = new DefaultPageDimensionEntry();
                pageEntry.setDimension(entry.getDimension());
                pageEntry.setMembers(singleMember(entry, memberNumber));
                pageEntries.add(pageEntry);
                iterator.remove();
            }
        }
        if (!pageEntries.isEmpty()) {
            templateModel.addPagemembentrys(pageEntries);
        }
        return this;
    }

    public ITemplateModel collect() {
        return templateModel;
    }

    /**
     * Members of the selected cell (row, column, page and viewpoint dimensions); empty when no
     * value cell is selected.
     */
    public Map<String, String> getDefaultMember() {
        if (defaultMember != null) {
            return defaultMember;
        }
        Map<String, String> members = new LinkedHashMap<>(16);
        if (spreadSelector != null && spreadManager != null) {
            int row = spreadSelector.getStartRow();
            int col = spreadSelector.getStartCol();
            Map<String, String> cellMembers;
            if (spreadManager.getMultiAreaManager() != null && !spreadManager.getMultiAreaManager().isEmpty()) {
                cellMembers = ReportHelper.getMemberMapByCellFix(spreadManager, row, col);
            } else {
                cellMembers = ReportHelper.getMemberMapByCell(spreadManager, row, col);
            }
            if (cellMembers != null) {
                members.putAll(cellMembers);
            }
        }
        defaultMember = members;
        return defaultMember;
    }

    private boolean containsPageDim(String dimNumber) {
        return templateModel.getPagemembentry() != null && containsDim(templateModel.getPagemembentry(), dimNumber);
    }

    private static boolean containsDim(List<IPageDimensionEntry> entries, String dimNumber) {
        for (IPageDimensionEntry entry : entries) {
            if (entry != null && entry.getDimension() != null && dimNumber.equals(entry.getDimension().getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The member of the entry with the given number (scope "only itself"), or a new member built
     * from the model cache when the entry holds it only through a range.
     */
    private List<IDimensionMember> singleMember(IPageDimensionEntry entry, String memberNumber) {
        List<IDimensionMember> result = new ArrayList<>(1);
        if (entry.getMembers() != null) {
            for (IDimensionMember member : entry.getMembers()) {
                if (member != null && memberNumber.equals(member.getNumber())) {
                    DefaultDimMember copy = new DefaultDimMember(member.getId(), member.getName(), member.getNumber(), RangeEnum.ONLY.getIndex(), member.getIsLeaf());
                    result.add(copy);
                    return result;
                }
            }
        }
        String dimNumber = entry.getDimension().getNumber();
        IModelCacheHelper modelCache = templateModel.getModelId() == null ? null : templateModel.getModelCache(templateModel.getModelId());
        Member member = modelCache == null ? null : modelCache.getMember(dimNumber, memberNumber);
        if (member != null) {
            result.add(new DefaultDimMember(member.getId(), member.getName(), member.getNumber(), RangeEnum.ONLY.getIndex(), member.isLeaf()));
        } else {
            result.add(new DefaultDimMember(0L, memberNumber, memberNumber, RangeEnum.ONLY.getIndex()));
        }
        return result;
    }
}
