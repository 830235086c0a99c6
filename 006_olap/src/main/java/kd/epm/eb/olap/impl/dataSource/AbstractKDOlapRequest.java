package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;

public abstract class AbstractKDOlapRequest {

    public Map<String, Set<String>> getRefMember() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean hasScope) {
        // GAP: body to write
        return null;
    }

    public void setView(IKDQueryView view) {
        // GAP: body to write
    }

    public IKDQueryView getView() {
        // GAP: body to write
        return null;
    }

    public IKDOlapRequest copy(Set<String> orgMembers) {
        // GAP: body to write
        return null;
    }

    public IKDOlapRequest copy() {
        // GAP: body to write
        return null;
    }

    public Object getOlapQuery() {
        // GAP: body to write
        return null;
    }

    public void setRefMember(Map refMember) {
        // GAP: body to write
    }

    public void setRefMemberByCalc(Map refMemberByCalc) {
        // GAP: body to write
    }

    public void setRefMemberByAll(Map refMemberByAll) {
        // GAP: body to write
    }
}
