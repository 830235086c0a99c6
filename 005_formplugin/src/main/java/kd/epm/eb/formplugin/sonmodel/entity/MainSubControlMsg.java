/*
 * Values are set only through the constructors; there are no setters.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;

/**
 * 一个按钮/操作的主从管控信息：管控的操作类型（新增 0、修改 1、删除 2、剪切粘贴 5，
 * 见 BgmdMainSubControlConstant）及被管控的字段（多个以分号分隔）.
 */
public class MainSubControlMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared with the BgmdMainSubControlConstant operation values in canDoOperation and
     * getSubSign.
     */
    private String controlName;

    /**
     * Stays null when the one-argument constructor is used.
     */
    private String controlField;

    public MainSubControlMsg() {
    }

    public MainSubControlMsg(String controlName) {
        this.controlName = controlName;
    }

    public MainSubControlMsg(String controlName, String controlField) {
        this.controlName = controlName;
        this.controlField = controlField;
    }

    public String getControlName() {
        return controlName;
    }

    public String getControlField() {
        return controlField;
    }
}
