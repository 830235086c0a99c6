/*
 * Describes an OLAP request that also derives and caches the dimension members its queries
 * reference. It keeps two per-request maps of members referenced by calculation formulas: one for
 * formulas with a dimension sum, one for the rest. getRefMember builds its map from getOlapQuery()
 * on first use. The formula maps are created empty on first use and filled by callers. Both copy
 * methods pass these same map instances to the clone, so a request and its copies share them.
 */
package kd.epm.eb.olap.impl.dataSource;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;

public class KDOlapRequest extends AbstractKDOlapRequest {

    /**
     * Built lazily by getRefMember, where null means not yet computed; setRefMember can install a
     * map directly and skip that build.
     */
    private Map<String, Set<String>> refMember = null;

    /**
     * Unions member numbers per dimension number across all queries: two queries on dimension
     * "Acct" with members A,B and B,C give "Acct" -> {A,B,C}. A dimension whose member list is
     * null adds no entry. The result is cached, so changes to the queries after the first call are
     * not seen, and the outer map is read-only.
     */
    @Override
    public Map<String, Set<String>> getRefMember() {
        if(refMember == null){
            Map<String, Set<String>> _refMember = new HashMap<>();
            Set<String> tmpSet = null;
            for(IKDQuery query : getOlapQuery().getQueries()){
                for (Dimension dimension : query.getDimension()) {
                    List<Member> members = dimension.getMembers();
                    if(members != null){
                        tmpSet = _refMember.get(dimension.getNumber());
                        if(tmpSet == null){
                            tmpSet = Sets.newHashSetWithExpectedSize(members.size());
                            _refMember.put(dimension.getNumber(), tmpSet);
                        }
                        for (Member member : members) {
                            tmpSet.add(member.getNumber());
                        }
                    }
                }
            }
            refMember = Collections.unmodifiableMap(_refMember);
        }
        return refMember;
    }

    protected void setRefMember(Map<String, Set<String>> refMember) {
        this.refMember = refMember;
    }

    /**
     * 计算公式所引用的维成员
     */
    private Map<String,Set<String>> refMemberByCalc = null;

    /**
     * 含维度sum的计算公式 引用的维成员
     */
    private Map<String,Set<String>> refMemberByAll = null;

    /**
     * Picks the map by hasScope and creates it empty on the first call. The same mutable instance
     * is returned each time, so entries callers add stay on this request and on any copy that
     * shares it.
     */
    @Override
    public Map<String, Set<String>> getRefMemberByCalc(IKDCube cube,boolean hasScope) {
        if(hasScope){//含维度sum的计算公式
            if(refMemberByAll==null){
                refMemberByAll = new HashMap<>(16);
            }
            return refMemberByAll;
        }
        if(refMemberByCalc == null){
            refMemberByCalc = new HashMap<>(16);
        }

        return refMemberByCalc;
    }

    protected void setRefMemberByAll(Map<String, Set<String>> refMemberByAll) {
        this.refMemberByAll = refMemberByAll;
    }

    protected Map<String, Set<String>> getRefMemberByAll() {
        return refMemberByAll;
    }

    protected void setRefMemberByCalc(Map<String, Set<String>> refMemberByCalc) {
        this.refMemberByCalc = refMemberByCalc;
    }

    protected Map<String, Set<String>> getRefMemberByCalc() {
        return refMemberByCalc;
    }

    private IKDQueryView view = null;

    @Override
    public void setView(IKDQueryView view) {
        this.view = view;
    }

    @Override
    public IKDQueryView getView() {
        return this.view;
    }


    /**
     * Calls getRefMember first, so the reference map is built here if needed and then shared with
     * the clone. The casts require super.copy to return a KDOlapRequest. The formula maps are
     * passed as they are, possibly null, in which case each side later creates its own.
     */
    @Override
    public IKDOlapRequest copy(Set<String> orgMembers){
        IKDOlapRequest clone = super.copy(orgMembers);
        ((KDOlapRequest)clone).setRefMember(getRefMember());
        ((KDOlapRequest)clone).setRefMemberByCalc(getRefMemberByCalc());
        ((KDOlapRequest)clone).setRefMemberByAll(getRefMemberByAll());

        return clone;
    }

    /**
     * Unlike copy(Set), this does not pass on the reference-member map, so a clone whose field is
     * unset builds it from its own queries.
     */
    @Override
    public IKDOlapRequest copy(){
        IKDOlapRequest clone = super.copy();
        ((KDOlapRequest)clone).setRefMemberByCalc(getRefMemberByCalc());
        ((KDOlapRequest)clone).setRefMemberByAll(getRefMemberByAll());

        return clone;
    }
}
