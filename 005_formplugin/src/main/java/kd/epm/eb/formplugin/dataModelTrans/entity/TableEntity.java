package kd.epm.eb.formplugin.dataModelTrans.entity;

public class TableEntity {
}
