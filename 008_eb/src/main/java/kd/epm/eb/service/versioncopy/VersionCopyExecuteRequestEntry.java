package kd.epm.eb.service.versioncopy;

import java.util.List;
import java.util.Stack;

public class VersionCopyExecuteRequestEntry {

    public List<String> getEntityNumbers() {
        // GAP: body to write
        return null;
    }

    public String getModelNumber() {
        // GAP: body to write
        return null;
    }

    public Stack getBusinessModelNumber() {
        // GAP: body to write
        return null;
    }

    public String getSrcVersion() {
        // GAP: body to write
        return null;
    }

    public String getTargetVersion() {
        // GAP: body to write
        return null;
    }

    public Object getDatatypeNumbers() {
        // GAP: body to write
        return null;
    }

    public Object getPriodNumbers() {
        // GAP: body to write
        return null;
    }
}
