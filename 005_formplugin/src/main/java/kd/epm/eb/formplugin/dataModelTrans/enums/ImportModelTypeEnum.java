/*
 * Lists the import model types; MAINSUB is the only constant.
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

public enum ImportModelTypeEnum {
    MAINSUB;
}
