/*
 * Holds one public integer constant for the model transfer package.
 */
package kd.epm.eb.formplugin.dataModelTrans.constant;

public class DataModelConstant {
    public static final int ARRAYDEFAULTSIZE = 1000;
}
