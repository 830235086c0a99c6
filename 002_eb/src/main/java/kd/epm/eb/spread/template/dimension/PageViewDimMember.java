package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member shown for a page-view dimension: its number, leaf flag and, for metric members, the
 * metric use.
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private boolean isleaf;

    private String use;

    public PageViewDimMember(String number, boolean isleaf) {
        this.number = number;
        this.isleaf = isleaf;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
