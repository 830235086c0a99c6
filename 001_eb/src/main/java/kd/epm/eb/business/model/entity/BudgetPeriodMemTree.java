/*
 * Builds the budget period dimension tree in memory under this root node. initYearTree adds one
 * child per year, and initPeriodTree then fills every existing year with half-years, quarters and
 * months as its flags ask, so initYearTree must run first. Every node comes from newChild, which
 * sets its parent id, level, sequence, long number and aggregation, and turns the parent into a
 * non-leaf. When a level is switched off, the level below hangs on the nearest level that is kept.
 */
package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 预算期间成员树：年、半年、季度、月。
 * <p>
 * Years are numbered "FY2024", and their periods "FY2024.HF1", "FY2024.Q1" and "FY2024.M01".
 * Long numbers join the numbers from the root with "!".
 */
public class BudgetPeriodMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    private static final String LONGNUMBER_SPLIT = "!";

    /**
     * Aggregation operator code set on every node that newChild creates.
     */
    private static final String AGG_ADD = "1";

    public BudgetPeriodMemTree() {
    }

    public BudgetPeriodMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    /**
     * 生成年度成员
     *
     * @param startYear 开始年
     * @param endYear 结束年（不含）
     * @param startSeq 第一个年度的序号
     */
    public void initYearTree(int startYear, int endYear, int startSeq) {
        int seq = startSeq;
        // endYear is exclusive: initYearTree(2024, 2027, 1) adds FY2024, FY2025 and FY2026 with
        // sequences 1, 2 and 3. If startYear >= endYear, no year is added.
        for (int year = startYear; year < endYear; year++) {
            BudgetPeriodMemTree yearNode = newChild(this, "FY" + year,
                    ResManager.loadResFormat("%1年", "BudgetPeriodMemTree_0", "epm-eb-business", year), seq++);
            getChildren().add(yearNode);
        }
        // newChild already marks this node non-leaf once a year is added; this line also covers
        // the case with no years, leaving the root a leaf.
        setIsleaf(getChildren().isEmpty());
    }

    /**
     * 在每个年度下生成期间成员
     *
     * @param startSeq 每层第一个成员的序号
     * @param hasHalfYear 是否有半年
     * @param hasQuarter 是否有季度
     * @param hasMonth 是否有月
     */
    public void initPeriodTree(int startSeq, boolean hasHalfYear, boolean hasQuarter, boolean hasMonth) {
        for (AbstractDimensionMemTree yearTree : getChildren()) {
            BudgetPeriodMemTree yearNode = (BudgetPeriodMemTree) yearTree;
            // Drops the leading "FY" that initYearTree gives every year, so names use the plain
            // year text, e.g. "2024".
            String year = yearNode.getNumber().substring(2);
            // Holds the two half-year nodes of the current year, which quarters and months are
            // then routed under.
            List<BudgetPeriodMemTree> parents = new ArrayList<>(2);
            if (hasHalfYear) {
                for (int half = 1; half <= 2; half++) {
                    BudgetPeriodMemTree halfNode = newChild(yearNode, yearNode.getNumber() + ".HF" + half,
                            ResManager.loadResFormat("%1年%2半年", "BudgetPeriodMemTree_1", "epm-eb-business", year,
                                    half == 1 ? ResManager.loadKDString("上", "BudgetPeriodMemTree_2", "epm-eb-business")
                                            : ResManager.loadKDString("下", "BudgetPeriodMemTree_3", "epm-eb-business")),
                            startSeq + half - 1);
                    yearNode.getChildren().add(halfNode);
                    parents.add(halfNode);
                }
            }
            for (int quarter = 1; quarter <= 4; quarter++) {
                // (quarter - 1) / 2 sends Q1 and Q2 to the first half-year and Q3 and Q4 to the
                // second.
                BudgetPeriodMemTree quarterParent = hasHalfYear ? parents.get((quarter - 1) / 2) : yearNode;
                BudgetPeriodMemTree quarterNode = null;
                if (hasQuarter) {
                    quarterNode = newChild(quarterParent, yearNode.getNumber() + ".Q" + quarter,
                            ResManager.loadResFormat("%1年第%2季度", "BudgetPeriodMemTree_4", "epm-eb-business", year, quarter),
                            startSeq + (hasHalfYear ? (quarter - 1) % 2 : quarter - 1));
                    quarterParent.getChildren().add(quarterNode);
                }
                if (!hasMonth) {
                    continue;
                }
                // Months go under the quarter when quarters exist, otherwise under the half-year,
                // otherwise under the year.
                BudgetPeriodMemTree monthParent = quarterNode != null ? quarterNode : quarterParent;
                for (int i = 0; i < 3; i++) {
                    int month = (quarter - 1) * 3 + i + 1;
                    // Pads to two digits, giving numbers such as "FY2024.M01" to "FY2024.M12".
                    String monthNumber = month < 10 ? "0" + month : String.valueOf(month);
                    // Directly under the year the sequence follows the month (M12 gets
                    // startSeq+11). Otherwise it is the parent's current child count: under Q2 the
                    // months get startSeq, +1 and +2, and under the first half-year without
                    // quarters M04 gets startSeq+3.
                    int seq = monthParent == yearNode ? startSeq + month - 1
                            : startSeq + monthParent.getChildren().size();
                    BudgetPeriodMemTree monthNode = newChild(monthParent, yearNode.getNumber() + ".M" + monthNumber,
                            ResManager.loadResFormat("%1年%2月", "BudgetPeriodMemTree_5", "epm-eb-business", year, month),
                            seq);
                    monthParent.getChildren().add(monthNode);
                }
            }
        }
    }

    /**
     * A child of the given node: one level below it, its long number extended and itself a leaf
     * until a child is added; adding a child makes the parent a non-leaf.
     */
    private BudgetPeriodMemTree newChild(BudgetPeriodMemTree parent, String number, String name, int seq) {
        // The child shares this root's model and dimension, whichever node is its parent.
        BudgetPeriodMemTree child = new BudgetPeriodMemTree(getModel(), getDimension());
        child.setNumber(number);
        child.setName(name);
        child.setParent(parent.getId());
        child.setLevel(parent.getLevel() + 1);
        child.setDseq(seq);
        // A parent without a long number gives the child just its own number; otherwise, for
        // example, "FY2024" yields "FY2024!FY2024.Q1".
        child.setLongnumber(parent.getLongnumber() == null ? number : parent.getLongnumber() + LONGNUMBER_SPLIT + number);
        child.setAggoprt(AGG_ADD);
        child.setIsleaf(true);
        parent.setIsleaf(false);
        return child;
    }
}
