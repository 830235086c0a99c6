package kd.epm.eb.business.examinev2.check;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;

/**
 * Keeps a check report to a bounded size: over all checks of one report at most maxRow failing
 * rows are kept, but every check keeps at least its first samplingRow rows as a sample.
 */
public class ExamineReportRowCutHandler {

    private final int maxRow;

    private final int samplingRow;

    private int keptRow;

    public ExamineReportRowCutHandler() {
        this(10000, 50);
    }

    public ExamineReportRowCutHandler(Integer maxRow, Integer samplingRow) {
        this.maxRow = maxRow == null ? 10000 : maxRow;
        this.samplingRow = samplingRow == null ? 50 : samplingRow;
    }

    public void handler(ExamineCheckResultForExamine examineCheckResultForExamine) {
        List<ExamineCheckResultItem> items = examineCheckResultForExamine.getExamineCheckResultItemList();
        if (items == null || items.isEmpty()) {
            return;
        }
        int size = items.size();
        int keep = Math.max(Math.min(size, samplingRow), Math.min(size, Math.max(0, maxRow - keptRow)));
        if (keep < size) {
            examineCheckResultForExamine.setExamineCheckResultItemList(new ArrayList<>(items.subList(0, keep)));
        }
        keptRow += keep;
    }
}
