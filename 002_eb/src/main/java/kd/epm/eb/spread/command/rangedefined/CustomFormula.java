/*
 * Holds a formula's name, argument count, return type code and a nested description object as a
 * mutable, serializable value; the constructor sets only the name and description, leaving the
 * count and type at their defaults.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;
import java.util.List;

/**
 * Custom formula class
 */
public class CustomFormula implements Serializable {

    private String formulaName;
    /**
     * Defaults to 7 and stays so unless setArgsNum changes it.
     */
    private int argsNum = 7;
    /**
     * Starts at -1 until setReturnType replaces it.
     */
    private int returnType = -1;
    private DescriptionInfo descriptionInfo;

    public CustomFormula(String formulaName, DescriptionInfo descriptionInfo) {
        this.formulaName = formulaName;
        this.descriptionInfo = descriptionInfo;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public int getArgsNum() {
        return argsNum;
    }

    public void setArgsNum(int argsNum) {
        this.argsNum = argsNum;
    }

    public int getReturnType() {
        return returnType;
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    public DescriptionInfo getDescriptionInfo() {
        return descriptionInfo;
    }

    public void setDescriptionInfo(DescriptionInfo descriptionInfo) {
        this.descriptionInfo = descriptionInfo;
    }

    /**
     * Must stay Serializable because CustomFormula keeps it as a field; otherwise serializing a
     * CustomFormula with a non-null description would throw NotSerializableException.
     */
    static class DescriptionInfo implements Serializable {
        private String description;

        public DescriptionInfo(String description, List<String> names) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
