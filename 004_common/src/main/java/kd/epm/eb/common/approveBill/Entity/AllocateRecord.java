/*
 * Sorts allocation detail records into three lists: entity, template and mixed. Each list is
 * created once and never replaced. The getters hand out the live lists, so adding through a getter
 * has the same effect as the add method. Neither path checks for null or duplicates.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.List;

public class AllocateRecord {
    private final List<AllocateDetailRecord> entityRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> templateRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> mixRecords = new ArrayList<>(16);

    public AllocateRecord() {
    }

    public List<AllocateDetailRecord> getEntityRecords() {
        return entityRecords;
    }

    public void addEntityRecord(AllocateDetailRecord entityRecord) {
        entityRecords.add(entityRecord);
    }

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }

    public void addTemplateRecord(AllocateDetailRecord templateRecord) {
        templateRecords.add(templateRecord);
    }

    public List<AllocateDetailRecord> getMixRecords() {
        return mixRecords;
    }

    public void addMixRecord(AllocateDetailRecord mixRecord) {
        mixRecords.add(mixRecord);
    }
}
