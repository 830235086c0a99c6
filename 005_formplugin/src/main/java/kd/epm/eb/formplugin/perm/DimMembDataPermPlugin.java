/*
 * Narrows the shared dimension member permission base to data permissions: only the read and write
 * types, not the management form, and form type "member".
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员数据权限（eb_dimmembdataperm）：数据读取、数据写入权限
 */
public class DimMembDataPermPlugin extends DimMembPermBasePlugin {

    @Override
    protected List<DimMembPermType> getPermTypeList() {
        return new ArrayList<>(Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE));
    }

    @Override
    protected boolean isManageForm() {
        return false;
    }

    @Override
    public String getFormType() {
        return "member";
    }

    /**
     * 勾选或取消权限即为数据变化
     */
    @Override
    protected void dealPropChanged(PropertyChangedArgs e) {
        // Only properties that map to a permission type's checkbox count; other field edits leave
        // the changed flag alone.
        if (DimMembPermType.getPermTypeByBoxKey(e.getProperty().getName()) != null) {
            this.markRecordChanged(true);
        }
    }
}
