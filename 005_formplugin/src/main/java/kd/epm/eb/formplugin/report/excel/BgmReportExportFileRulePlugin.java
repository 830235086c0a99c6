/*
 * Defines the serializable field entry used by the export file and sheet naming rule form. Each
 * FiledMember pairs a field code with its display name and a selected flag. The no-argument
 * constructor and setters let it be rebuilt field by field when a rule is deserialized, and the
 * three-argument constructor fills it in one step.
 */
package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 导出文件/页签命名规则界面（eb_exportfilenamerule）。
 * 规则由若干字段（FiledMember，如 fixvalue、report.name、entity.name）和连接符组成，
 * 以 selectedFiled、joiner、fixvalue 放在命名信息 Map 中传递。
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {

    /**
     * 命名规则中的一个字段：字段编码（如 report.name）、显示名称、是否选中
     */
    public static class FiledMember implements Serializable {

        /**
         * A fixed serial version keeps serialized rules readable as long as the field layout stays
         * the same.
         */
        private static final long serialVersionUID = 1L;

        private String filedNumber;

        private String filedName;

        private boolean selected;

        public FiledMember() {
        }

        public FiledMember(String filedNumber, String filedName, boolean selected) {
            this.filedNumber = filedNumber;
            this.filedName = filedName;
            this.selected = selected;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public String getFiledName() {
            return filedName;
        }

        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
