/*
 * Save plug-in that validates the mapping entries of a data integration setup. It checks that each
 * dimension map row names a source field or a member. It also checks that the metric map exists
 * and that every metric row has both a source and a target. Only the first data entity is read,
 * and every message is attached to it.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

public class DataIntegrationSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataIntegrationSaveValidator());
    }

    public static class DataIntegrationSaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            // The validation reads just index 0 of the data entities, so any later entities in the
            // same call go unchecked.
            DynamicObject dataEntity = this.getDataEntities()[0].getDataEntity();
            DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection("dimmapentity");
            //维度映射分录校验
            for(DynamicObject row : dimMapInfo){
                // A row passes if either field is filled; it fails only when both the source field
                // and the member are blank.
                if(StringUtils.isBlank(row.getString("dimsource")) && StringUtils.isBlank(row.getString("dimmember"))){
                    this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString(
                            "维度映射分录有行未选择源字段且未选择指定的维度成员",
                            "DataIntegrationSaveOp_0",
                            "epm-eb-opplugin",
                            new Object[0]));
                    // Stops after the first bad row, so at most one dimension message is added
                    // however many rows fail.
                    break;
                }
            }
            //度量映射
            DynamicObjectCollection metricMapInfo = dataEntity.getDynamicObjectCollection("metricmapentity");
            // An empty metric collection gets its own message, and the row checks are skipped.
            if(metricMapInfo.size() == 0){
                this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString(
                        "度量映射分录未设置",
                        "DataIntegrationSaveOp_1",
                        "epm-eb-opplugin",
                        new Object[0]));
            }else {
                for(DynamicObject row : metricMapInfo){
                    // Unlike the dimension check, both the metric source and the metric target are
                    // required on every row.
                    if(StringUtils.isBlank(row.getString("metricsource")) || StringUtils.isBlank(row.getString("metrictarget"))){
                        this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString(
                                "度量映射分录有行未设置必录项",
                                "DataIntegrationSaveOp_2",
                                "epm-eb-opplugin",
                                new Object[0]));
                        // Returning here ends validation after the first incomplete metric row,
                        // which is also the last check in the method.
                        return;
                    }
                }
            }
        }
    }
}
