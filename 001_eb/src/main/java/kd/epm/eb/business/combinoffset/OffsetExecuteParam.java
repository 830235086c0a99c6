/*
 * Holds the settings of one offset run and, when built through the full constructor, derives the
 * year-to-period map once by querying the model's leaf budget periods. The no-argument constructor
 * and setters never re-run that query. An instance filled through setters, as when read back from
 * JSON, carries only the map it was given. Changing the dates or model afterwards leaves a
 * previously derived map stale.
 */
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 合并抵销执行参数：体系、业务模型、数据类型、版本、期间范围及合并范围。
 * <p>
 * The dates select the detail budget periods whose whole span lies between them, grouped by year
 * ("FY2023" -> ["FY2023.M01", ...]). The parameter is also stored as JSON in the execution log,
 * so it keeps a no-argument constructor and setters.
 */
public class OffsetExecuteParam {

    /**
     * Boxed so that null can mean unset; queryYearPeriodMap returns an empty map when this is
     * null.
     */
    private Long modelID;

    private Long busmodelID;

    private String datatype;

    private String version;

    /**
     * Inclusive bound: a period qualifies only if its own start is on or after this date and its
     * own end is on or before endDate, so a period straddling either bound is left out.
     */
    private Date startDate;

    private Date endDate;

    /**
     * 合并范围（合并节点编码）
     */
    private List<String> orgs = new ArrayList<>(16);

    /**
     * 年 -> 明细预算期间编码
     */
    private Map<String, List<String>> yearPeriodMap;

    /**
     * Leaves yearPeriodMap null, since that field has no initializer, while orgs starts as an
     * empty list.
     */
    public OffsetExecuteParam() {
    }

    /**
     * The primitive ids are boxed on assignment, so modelID is never null through this path,
     * though either date may be.
     */
    public OffsetExecuteParam(long modelID, long busmodelID, String datatype, String version, Date startDate,
                              Date endDate, List<String> orgs) {
        this.modelID = modelID;
        this.busmodelID = busmodelID;
        this.datatype = datatype;
        this.version = version;
        this.startDate = startDate;
        this.endDate = endDate;
        this.orgs = orgs;
        // Must run after the assignments above, because the query reads modelID and both dates;
        // run earlier it would see nulls and return an empty map.
        this.yearPeriodMap = queryYearPeriodMap();
    }

    private Map<String, List<String>> queryYearPeriodMap() {
        Map<String, List<String>> periodMap = new LinkedHashMap<>(4);
        // Returns an empty map rather than null, so callers can iterate without a check.
        if (modelID == null || startDate == null || endDate == null) {
            return periodMap;
        }
        QFilter filter = new QFilter("model", "=", modelID);
        filter.and(new QFilter("isleaf", "=", true));
        filter.and(new QFilter("startdate", ">=", startDate));
        filter.and(new QFilter("enddate", "<=", endDate));
        // Sorting by start date makes each year's list, and the LinkedHashMap's year order, follow
        // calendar order.
        DynamicObjectCollection periods = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
                "id, number, startdate", new QFilter[]{filter}, "startdate");
        for (DynamicObject period : periods) {
            String number = period.getString("number");
            // Example: "FY2023.M01" has its dot at index 6, giving year "FY2023". A number with no
            // dot, or with the dot at index 0, becomes its own whole key.
            int index = number.indexOf('.');
            String year = index > 0 ? number.substring(0, index) : number;
            periodMap.computeIfAbsent(year, f -> new ArrayList<>(12)).add(number);
        }
        return periodMap;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getBusmodelID() {
        return busmodelID;
    }

    public void setBusmodelID(Long busmodelID) {
        this.busmodelID = busmodelID;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public Map<String, List<String>> getYearPeriodMap() {
        return yearPeriodMap;
    }

    public void setYearPeriodMap(Map<String, List<String>> yearPeriodMap) {
        this.yearPeriodMap = yearPeriodMap;
    }
}
