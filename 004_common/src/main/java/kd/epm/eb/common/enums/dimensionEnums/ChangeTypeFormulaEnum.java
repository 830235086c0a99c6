/*
 * Holds the balance formulas for change type members and looks them up by member number. The two
 * formulas define each member through the other: CurrentPeriod is EndingBalance minus BOP, and
 * EndingBalance is BOP plus CurrentPeriod.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ChangeTypeFormulaEnum {

    CurrentPeriod("CurrentPeriod","`CT`.`ChangeType`.`EndingBalance`-`CT`.`ChangeType`.`BOP`",getCurrentPeriod()),
    EndingBalance("EndingBalance","`CT`.`ChangeType`.`BOP`+`CT`.`ChangeType`.`CurrentPeriod`",getEndingBalance());

    private String dimNumber;

    private String formula;

    private MultiLangEnumBridge formulaName;

    ChangeTypeFormulaEnum(String dimNumber, String formula, MultiLangEnumBridge formulaName) {
        this.dimNumber = dimNumber;
        this.formula = formula;
        this.formulaName = formulaName;
    }
    private static MultiLangEnumBridge getCurrentPeriod() {
        return new MultiLangEnumBridge("本期=期末-期初 ", "ChangeTypeFormulaEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndingBalance() {
        return new MultiLangEnumBridge("期末=期初+本期", "ChangeTypeFormulaEnum_1", "epm-eb-common");
    }

    /**
     * The first constant whose number matches exactly fills the list. For example, "EndingBalance"
     * yields its BOP-plus-CurrentPeriod formula, then the localized name. A null dimNumber throws
     * NullPointerException because equals is called on it.
     */
    public static List<String> getFormulaData(String dimNumber){
        //依次存放匹配到的公式及公式名称，未匹配时返回null
        List<String> data = new ArrayList<>(4);
        for(ChangeTypeFormulaEnum value:ChangeTypeFormulaEnum.values()){
            if(dimNumber.equals(value.dimNumber)){
                data.add(value.formula);
                data.add(value.formulaName.loadKDString());
                break;
            }
        }
        if(data.size()==0){
            return null;
        }else{
            return data;
        }

    }
}
