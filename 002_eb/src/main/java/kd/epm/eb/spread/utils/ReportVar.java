package kd.epm.eb.spread.utils;

public class ReportVar {

    public static class Template {

        public Long getDataSetId() {
            // GAP: body to write
            return null;
        }

        public void setId(Long templateId) {
            // GAP: body to write
        }

        public void setName(String name) {
            // GAP: body to write
        }

        public void setNumber(String number) {
            // GAP: body to write
        }

        public void setDataSetId(Long dataSetId) {
            // GAP: body to write
        }

        public void setDataSetName(String dataSetName) {
            // GAP: body to write
        }

        public void setDataSetNumber(String dataSetNumber) {
            // GAP: body to write
        }

        public Object getDataSetName() {
            // GAP: body to write
            return null;
        }

        public Object getName() {
            // GAP: body to write
            return null;
        }
    }


    public static class TemplateDataVarType {

        public boolean getIsVar() {
            // GAP: body to write
            return false;
        }

        public String getData() {
            // GAP: body to write
            return null;
        }

        public String getName() {
            // GAP: body to write
            return null;
        }

        public void setTempId(Long tempId) {
            // GAP: body to write
        }

        public void setIsVar(Boolean isVar) {
            // GAP: body to write
        }

        public void setData(String data) {
            // GAP: body to write
        }

        public void setName(String name) {
            // GAP: body to write
        }
    }


    public static class VarException extends RuntimeException {

        public VarException() {
            // GAP: body to write
        }

        public VarException(String value) {
            // GAP: body to write
        }
    }

}
