/*
 * Holds a comparison view made of a title and three parallel sections: value, report and data.
 * Each section has its own unit, a list of header cells and a list of lists of cells. The nested
 * AnalysisCanvasUnit enum gives each unit a scale number and a label resolved through the
 * multilingual bridge, and getEnumByValue maps a stored number back to a unit.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class CompareTable {
    String title;
    /**
     * Each of the three units starts as one, so a table whose unit is never set still reports
     * scale 1. The fields have package access, so same-package code can read or replace them
     * without the accessors.
     */
    AnalysisCanvasUnit valueUnit = AnalysisCanvasUnit.one;
    List<CompareHead> valueHead;
    /**
     * Nested list of cells, and nothing here checks that the inner lists match the size of
     * valueHead.
     */
    List<List<CompareData>> valueData;
    AnalysisCanvasUnit reportUnit = AnalysisCanvasUnit.one;
    List<CompareHead> reportHead;
    List<List<CompareData>> reportData;
    AnalysisCanvasUnit dataUnit = AnalysisCanvasUnit.one;
    List<CompareHead> dataHead;
    List<List<CompareData>> dataData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<CompareHead> getValueHead() {
        return valueHead;
    }

    public void setValueHead(List<CompareHead> valueHead) {
        this.valueHead = valueHead;
    }

    public List<List<CompareData>> getValueData() {
        return valueData;
    }

    public void setValueData(List<List<CompareData>> valueData) {
        this.valueData = valueData;
    }

    public List<CompareHead> getReportHead() {
        return reportHead;
    }

    public void setReportHead(List<CompareHead> reportHead) {
        this.reportHead = reportHead;
    }

    public List<List<CompareData>> getReportData() {
        return reportData;
    }

    public void setReportData(List<List<CompareData>> reportData) {
        this.reportData = reportData;
    }

    public List<CompareHead> getDataHead() {
        return dataHead;
    }

    public void setDataHead(List<CompareHead> dataHead) {
        this.dataHead = dataHead;
    }

    public List<List<CompareData>> getDataData() {
        return dataData;
    }

    public void setDataData(List<List<CompareData>> dataData) {
        this.dataData = dataData;
    }

    public AnalysisCanvasUnit getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(AnalysisCanvasUnit valueUnit) {
        this.valueUnit = valueUnit;
    }

    public AnalysisCanvasUnit getReportUnit() {
        return reportUnit;
    }

    public void setReportUnit(AnalysisCanvasUnit reportUnit) {
        this.reportUnit = reportUnit;
    }

    public AnalysisCanvasUnit getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(AnalysisCanvasUnit dataUnit) {
        this.dataUnit = dataUnit;
    }

    /**
     * Scale numbers run from 1 to 100000000, which is well inside the int range, and each constant
     * is built once with its own bridge object.
     */
    public enum AnalysisCanvasUnit {
        one(getOne(), 1), thousand(getThousand(), 1000),
        tenThousand(getTenThousand(), 10000), million(getMillion(), 1000000),
        tenMillion(getTenMillion(), 10000000), hundredMillion(getHundredMillion(), 100000000);

        private final MultiLangEnumBridge name;
        private final int value;

        AnalysisCanvasUnit(MultiLangEnumBridge name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * The label is produced by loadKDString on every call rather than kept as a plain string
         * in the constant.
         */
        public String getName() {
            return name.loadKDString();
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants. A value that matches none, such as 100 or 0, falls back
         * to one instead of null, so callers cannot tell an unknown value from an explicit 1.
         */
        public static AnalysisCanvasUnit getEnumByValue(int value) {
            for (AnalysisCanvasUnit analyseType : AnalysisCanvasUnit.values()) {
                if (analyseType.getValue() == value) {
                    return analyseType;
                }
            }
            return one;
        }

        /**
         * Each label factory pairs a default text with a resource key numbered in the units'
         * declared order and the epm-eb-business resource name.
         */
        private static MultiLangEnumBridge getOne() {
            return new MultiLangEnumBridge("--", "AnalysisCanvasUnit_1",
                    "epm-eb-business");
        }

        private static MultiLangEnumBridge getThousand() {
            return new MultiLangEnumBridge("千", "AnalysisCanvasUnit_2",
                    "epm-eb-business");
        }

        private static MultiLangEnumBridge getTenThousand() {
            return new MultiLangEnumBridge("万", "AnalysisCanvasUnit_3",
                    "epm-eb-business");
        }

        private static MultiLangEnumBridge getMillion() {
            return new MultiLangEnumBridge("百万", "AnalysisCanvasUnit_4",
                    "epm-eb-business");
        }

        private static MultiLangEnumBridge getTenMillion() {
            return new MultiLangEnumBridge("千万", "AnalysisCanvasUnit_5",
                    "epm-eb-business");
        }

        private static MultiLangEnumBridge getHundredMillion() {
            return new MultiLangEnumBridge("亿", "AnalysisCanvasUnit_6",
                    "epm-eb-business");
        }
    }
}
