/*
 * Holds the chosen foreign-currency translation formula for each of three statement types (balance
 * sheet, profit and loss, and owner's equity) as integer indexes of ConvertFormulaEnum.
 */
package kd.epm.eb.ebBusiness.convert.query;

import kd.epm.eb.common.ebcommon.common.enums.ConvertFormulaEnum;

/**
 * Description  外币折算科目/公式设置实体
 *
 */
public class BaseConvertFormula {

    /** 资产负债表 */
    private int balance;

    /** 利润表 */
    private int profitloss;

    /** 所有者权益 */
    private int rights;

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getProfitloss() {
        return profitloss;
    }

    public void setProfitloss(int profitloss) {
        this.profitloss = profitloss;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }



    /**
     * Builds an instance preset to the first enum option of each statement type, taking each
     * stored value from that constant's index field.
     */
    public static BaseConvertFormula getDefaultValue(){
        BaseConvertFormula bcf = new BaseConvertFormula();
        bcf.setBalance(ConvertFormulaEnum.BALANCE1.index);
        bcf.setProfitloss(ConvertFormulaEnum.PROFITLOSS1.index);
        bcf.setRights(ConvertFormulaEnum.RIGHTS1.index);
        return bcf;
    }

}
