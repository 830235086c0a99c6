/*
 * Adapts the generic JSON import to main/sub models by overriding three hooks: whether to skip the
 * current table, whether a field may be updated, and what special value to write. Each hook
 * delegates to DMMainSubCheck or DMMainSubSpecial and passes the shared innerParam.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportJsonService;

/**
 * 主子模型导入：同步时只更新可同步的字段，并写入同步日期、同步状态等特殊字段
 */
public class DMMainSubImportJsonService extends DataModelImportJsonService {

    public DMMainSubImportJsonService(DataModelInnerParam innerParam) {
        super(innerParam);
    }

    @Override
    protected boolean isSkipTable() {
        return DMMainSubCheck.getInstance().isSyncNotNeedTable(innerParam.getCurrentLine().getTableEntity(), innerParam, updateMainTableSet);
    }

    @Override
    protected boolean canUpdateField(String table, String field, Object value) {
        // A null or false sync flag means a normal import, so every field may be updated.
        Boolean subSync = innerParam.getImportParam().getMainSubImportParam().getSubSync();
        if (subSync == null || !subSync) {
            return true;
        }
        // During a sync, a value for which isSyncNotNeedUpdate holds blocks the update before the
        // per-field rule is consulted.
        if (DMMainSubCheck.getInstance().isSyncNotNeedUpdate(value == null ? null : value.toString(), innerParam)) {
            return false;
        }
        return DMMainSubCheck.getInstance().canSyncFields(innerParam, field, table);
    }

    @Override
    protected Object getSpecialValue(Object value) {
        return DMMainSubSpecial.getInstance().getSpecialValues(innerParam, value);
    }
}
