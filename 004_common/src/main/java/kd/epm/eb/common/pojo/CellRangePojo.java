/*
 * Carries a cell range plus a type label, a background colour, and a separate column index with
 * width and row index with height. Unlike the chained pojos beside it, every setter here returns
 * void, so each value is set in its own statement.
 */
package kd.epm.eb.common.pojo;

public class CellRangePojo {
        /**
         * The four range bounds are boxed and start as null; unboxing one that was never set
         * throws NullPointerException.
         */
        private Integer firstRowInteger;
        private Integer lastRowInteger;
        private Integer firstColInteger;
        private Integer lastColInteger;
        /**
         * Any text is accepted here, since the type is a plain string and no allowed values are
         * checked in this class.
         */
        private String typeString;
        /**
         * Kept as a string with no format check, so whatever colour notation the reader of this
         * value expects must be supplied by the caller.
         */
        private String backgroundColorString;
        /**
         * Column index and width are stored apart from the range bounds, and nothing here ties
         * them to those bounds or checks them against each other.
         */
        private Integer columnIndexInteger;
        private Integer widthInteger;
        /**
         * Row index and height follow the same rule as column index and width: they are
         * independent, nullable and unchecked.
         */
        private Integer rowIndexInteger;
        private Integer heightInteger;

        public Integer getFirstRowInteger() {
            return firstRowInteger;
        }

        public void setFirstRowInteger(Integer firstRowInteger) {
            this.firstRowInteger = firstRowInteger;
        }

        public Integer getLastRowInteger() {
            return lastRowInteger;
        }

        public void setLastRowInteger(Integer lastRowInteger) {
            this.lastRowInteger = lastRowInteger;
        }

        public Integer getFirstColInteger() {
            return firstColInteger;
        }

        public void setFirstColInteger(Integer firstColInteger) {
            this.firstColInteger = firstColInteger;
        }

        public Integer getLastColInteger() {
            return lastColInteger;
        }

        public void setLastColInteger(Integer lastColInteger) {
            this.lastColInteger = lastColInteger;
        }

        public String getTypeString() {
            return typeString;
        }

        public void setTypeString(String typeString) {
            this.typeString = typeString;
        }

        public String getBackgroundColorString() {
            return backgroundColorString;
        }

        public void setBackgroundColorString(String backgroundColorString) {
            this.backgroundColorString = backgroundColorString;
        }

        public Integer getColumnIndexInteger() {
            return columnIndexInteger;
        }

        public void setColumnIndexInteger(Integer columnIndexInteger) {
            this.columnIndexInteger = columnIndexInteger;
        }

        public Integer getWidthInteger() {
            return widthInteger;
        }

        public void setWidthInteger(Integer widthInteger) {
            this.widthInteger = widthInteger;
        }

        public Integer getRowIndexInteger() {
            return rowIndexInteger;
        }

        public void setRowIndexInteger(Integer rowIndexInteger) {
            this.rowIndexInteger = rowIndexInteger;
        }

        public Integer getHeightInteger() {
            return heightInteger;
        }

        public void setHeightInteger(Integer heightInteger) {
            this.heightInteger = heightInteger;
        }
    }
