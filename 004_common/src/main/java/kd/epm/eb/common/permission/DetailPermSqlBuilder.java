/*
 * Points the shared AbstructPermRecordSqlBuilder at the detail-record table and adds typed filters
 * on its fid, fentryid and fmemberid columns. Each setter forwards either a single id or a
 * collection of ids to addFilter.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;

public class DetailPermSqlBuilder extends AbstructPermRecordSqlBuilder{

    @Override
    public String getTable() {
        return "t_eb_membpermrecorddetail";
    }

    public void setMainIdFilter(Long mainId){
        addFilter("fid",mainId);
    }

    public void setMainIdsFilter(Collection<Long> mianIds){
        addFilter("fid",mianIds);
    }
    public void setPKIdFilter(Long entryId){
        addFilter("fentryid",entryId);
    }

    public void setPKIdsFilter(Collection<Long> entryIds){
        addFilter("fentryid",entryIds);
    }

    public void setMembIdFilter(Long memberId){
        addFilter("fmemberid",memberId);
    }

    public void setMembIdsFilter(Collection<Long> memberIds){
        addFilter("fmemberid",memberIds);
    }
}
