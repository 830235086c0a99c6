/*
 * Holds one cell's format under short field names; null, or -1 for the two alignments, means a
 * field was not set. ofBkc and ofFrc return the object so calls can be chained. The alignment
 * setters take enums and store their indexes, and equals and hashCode cover the same twelve
 * fields.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 设置单元格格式
 */
public class CellStyleInfo implements Serializable {

    // borderLineStyle 单元格边框样式
    private List<String> bls;
    // borderLineColor 单元格边框颜色
    private List<String> blc;

    // backgroundColor / bkc 单元格背景色
    private String bkc;

    // foregroundColor / frc 单元格文字颜色
    private String frc;

    // formatter / fm
    private String fm;

    // verticalAlign / va
    private int va = -1;

    // horizontalAlign / ha
    private int ha = -1;

    // locked
    private  Boolean l = null;

    // wordWrap
    private  Boolean ww = null;

    // stateful
    private  Boolean stf = null;

    // indent
    private Integer ti;

    // formula
    private String f;

    /**
     * Returns this so a background and text color can be set in one chained expression.
     */
    public CellStyleInfo ofBkc(String val){
        this.bkc = val;
        return this;
    }

    public CellStyleInfo ofFrc(String val){
        this.frc = val;
        return this;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getVa() {
        return va;
    }

    /**
     * Stores only the enum's index, so a null argument fails here. getVa returns the raw int, and
     * VerticalAlignEnum.find maps the unset -1 to Center because no constant has that index.
     */
    public void setVa(VerticalAlignEnum va) {
        this.va = va.getIndex();
    }

    public int getHa() {
        return ha;
    }

    /**
     * Stores the enum's index. The unset value -1 is the same index as
     * HorizontalAlignEnum.GENERAL, so an untouched style and one set to GENERAL look alike through
     * getHa.
     */
    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha.getIndex();
    }

    /**
     * Reports an unset value as false, whereas isWw and isStf pass null through unchanged.
     */
    public Boolean isL() {
        if (l == null){
            return false;
        }
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    public Boolean isWw() {
        return ww;
    }

    public void setWw(Boolean ww) {
        this.ww = ww;
    }

    public Boolean isStf() {
        return stf;
    }

    public void setStf(Boolean stf) {
        this.stf = stf;
    }

    public Integer getTi() {
        return ti;
    }

    public void setTi(Integer ti) {
        this.ti = ti;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    /**
     * Compares l as stored, so a style with l null and one with l false are not equal here, even
     * though isL returns false for both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellStyleInfo that = (CellStyleInfo) o;
        return va == that.va && ha == that.ha && Objects.equals(bls, that.bls) && Objects.equals(blc, that.blc) && Objects.equals(bkc, that.bkc) && Objects.equals(frc, that.frc) && Objects.equals(fm, that.fm) && Objects.equals(l, that.l) && Objects.equals(ww, that.ww) && Objects.equals(stf, that.stf) && Objects.equals(ti, that.ti) && Objects.equals(f, that.f);
    }

    /**
     * Uses the same twelve fields as equals, so styles that are equal always get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(bls, blc, bkc, frc, fm, va, ha, l, ww, stf, ti, f);
    }

}
