package kd.epm.eb.common.execanalyse;

import java.util.List;

public class PathItem {

    public void setKey(String key) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public String getKey() {
        // GAP: body to write
        return null;
    }

    public void setControlKey(String controlKey) {
        // GAP: body to write
    }

    public void setDimKey(String dimKey) {
        // GAP: body to write
    }

    public void setMember(String number) {
        // GAP: body to write
    }

    public void setMemberList(List memberList) {
        // GAP: body to write
    }

    public void setMainPath(boolean isMainPath) {
        // GAP: body to write
    }

    public String getDimKey() {
        // GAP: body to write
        return null;
    }

    public PathItem getParentPath() {
        // GAP: body to write
        return null;
    }

    public Long getMember() {
        // GAP: body to write
        return null;
    }

    public List<String> getMemberList() {
        // GAP: body to write
        return null;
    }

    public boolean isMainPath() {
        // GAP: body to write
        return false;
    }

    public void setParentPath(PathItem parentPath) {
        // GAP: body to write
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
