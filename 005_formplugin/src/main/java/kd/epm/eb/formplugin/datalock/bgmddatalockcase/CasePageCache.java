/*
 * Value with final fields kept for each case button. The button map holding it is Java-serialized
 * into the page cache, so it must stay Serializable and readable from cached pages.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.io.Serializable;

/**
 * 一个方案按钮：方案 id、方案名称及按钮标识.
 */
public class CasePageCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    private final String btnKey;

    public CasePageCache(Long id, String name, String btnKey) {
        this.id = id;
        this.name = name;
        this.btnKey = btnKey;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBtnKey() {
        return btnKey;
    }
}
