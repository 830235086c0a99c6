/*
 * Describes a block of floating rows identified by number and seq, with the dimensions that float
 * and the row entries. Equality and hashing use only number and seq. Each nested FloatRow is equal
 * to another by its column items alone. setColItems also resets the row's sort sequence, so column
 * items must be set before any sort sequence.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 浮动行对象
 */
public class FloatRows  implements Serializable {
    private String number;
    private int seq;
    private List<String> floatDims;//浮动维度
    /**
     * Stays null until setFloatRows is called; the three-argument constructor does not set it.
     */
    private List<FloatRows.FloatRow> floatRows;

    /**
     * Not part of equals, hashCode or toString.
     */
    private int rangeType;//范围类型

    public FloatRows(){

    }

    public FloatRows(String number,int seq,List<String> floatDims){
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRows.FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRows.FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FloatRows floatRows = (FloatRows) o;
        // floatDims, floatRows and rangeType are ignored here, so two blocks with number "F1" and
        // seq 2 are equal even if their dimensions differ. hashCode uses the same two fields,
        // which keeps it consistent with this.
        return seq == floatRows.seq && Objects.equals(number, floatRows.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, seq);
    }

    @Override
    public String toString() {
        return "FloatRows{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", floatDims=" + floatDims +
                ", floatRows=" + floatRows +
                '}';
    }

    /**
     * One floating row: its level and seq, the column item keys with their display names, and a
     * per-item sort sequence.
     */
    public static class FloatRow implements Serializable {
        private int level;
        private int seq;
        private List<String> colItems;
        private List<String> colItemNames;
        private int[] sortSeq;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
            // Replaces sortSeq with a zeroed array of the new length, so three items give {0,0,0}
            // and any earlier setSortSeq value is lost. colItems must not be null.
            this.sortSeq = new int[colItems.size()];
        }

        public List<String> getColItemNames() { return colItemNames; }

        public void setColItemNames(List<String> colItemNames) { this.colItemNames = colItemNames; }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FloatRow floatRow = (FloatRow) o;
            // Compares only colItems, in order through List.equals; level, seq, names and sortSeq
            // do not affect equality or the hash.
            return Objects.equals(colItems, floatRow.colItems);
        }

        @Override
        public int hashCode() {
            return Objects.hash(colItems);
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public int[] getSortSeq() {
            return sortSeq;
        }

        public void setSortSeq(int[] sortSeq) {
            this.sortSeq = sortSeq;
        }

        @Override
        public String toString() {
            return "FloatRow{" +
                    "level=" + level +
                    ", seq=" + seq +
                    ", colItems=" + colItems +
                    ", colItemNames=" + colItemNames +
                    ", sortSeq=" + sortSeq +
                    '}';
        }
    }
}
