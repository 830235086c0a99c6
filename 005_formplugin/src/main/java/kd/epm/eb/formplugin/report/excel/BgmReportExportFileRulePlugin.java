package kd.epm.eb.formplugin.report.excel;

public class BgmReportExportFileRulePlugin {

    public static class FiledMember {

        public FiledMember() {
            // GAP: body to write
        }

        public FiledMember(String value, String value2, boolean value3) {
            // GAP: body to write
        }

        public String getFiledNumber() {
            // GAP: body to write
            return null;
        }

        public void setFiledNumber(String replace) {
            // GAP: body to write
        }

        public String getFiledName() {
            // GAP: body to write
            return null;
        }
    }

}
