/*
 * Supplies list data for the report list. After each page is fetched, it stores the page's row
 * count in the page cache, applies the liquidation filter for the given model, year number and
 * period id, and caches a serialized map from report id to row sequence under "pkIds".
 * getBillDataCount reads the stored count back.
 */
package kd.epm.eb.budget.formplugin.report;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;

/**
 * 报表模式： 报表数据源
 *
 */
public class ReportListDataProvider extends ListDataProvider {

	private String modelId;

	private String yearNum;

    private String periodId;

    private IPageCache pageCache;

	public ReportListDataProvider(String modelId, String yearNum, String periodId) {
		this.modelId = modelId;
		this.yearNum = yearNum;
		this.periodId = periodId;
	}

	public ReportListDataProvider(String modelId, String yearNum, String periodId, IPageCache pageCache) {
        this.modelId = modelId;
        this.yearNum = yearNum;
        this.periodId = periodId;
        this.pageCache = pageCache;
    }

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection doc = super.getData(start, limit);
		// An empty page returns at once, leaving any earlier "billCount" and "pkIds" values in the
		// cache unchanged.
		if (doc.size() <= 0) {
			return doc;
		}
		// The count is taken before filterOrgOnReportList runs on the same collection.
		pageCache.put("billCount", String.valueOf(doc.size()));
		// 过滤在清算中的组织
		EntityVersioningUtil.filterOrgOnReportList(doc, this.modelId, this.yearNum, this.periodId);
        // 缓存报表ID与行序号的对应关系
        Map<Long, Integer> reportRowIds = doc.stream()
                .collect(Collectors.toMap(e -> e.getLong("report_id"), e -> e.getInt("fseq"),(n1,n2)->n2));

        // When two rows share a report id, the later row's fseq is kept. For example, rows (5, 1)
        // and (5, 3) give {5 -> 3}.
        pageCache.put("pkIds", ObjectSerialUtil.toByteSerialized(reportRowIds));

		return doc;
	}

    @Override
    public int getRealCount() {
        return super.getRealCount();
    }

    /**
     * 业务数据行数
     * @return
     */
    public int getBillDataCount(){
        // Returns 0 until a non-empty page has stored a count.
        return pageCache.get("billCount") == null ? 0 : Integer.parseInt(pageCache.get("billCount"));
    }
}
