package kd.epm.eb.formplugin.memberf7.newf7;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class SelectedMember {

    public static SelectedMember of(Long key, Integer value, Object value2, MemberPropCache propCache) {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public int getScope() {
        // GAP: body to write
        return 0;
    }

    public String getType() {
        // GAP: body to write
        return null;
    }

    public void setLevel(Integer rangeLevel) {
        // GAP: body to write
    }

    public boolean getLevel() {
        // GAP: body to write
        return false;
    }

    public void setExclude(boolean exclude) {
        // GAP: body to write
    }

    public Object scope() {
        // GAP: body to write
        return null;
    }

    public Object getLongNumber() {
        // GAP: body to write
        return null;
    }

    public boolean isExclude() {
        // GAP: body to write
        return false;
    }
}
