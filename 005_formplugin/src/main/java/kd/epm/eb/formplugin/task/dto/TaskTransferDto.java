package kd.epm.eb.formplugin.task.dto;

public class TaskTransferDto {

    public void setOrgId(Long orgId) {
        // GAP: body to write
    }

    public void setTaskId(Long taskId) {
        // GAP: body to write
    }

    public void setTaskPackageName(Object taskPackageName) {
        // GAP: body to write
    }

    public void setOrgName(String orgName) {
        // GAP: body to write
    }

    public void setTaskStateCode(String code) {
        // GAP: body to write
    }

    public void setTaskStateName(String name) {
        // GAP: body to write
    }

    public void setTaskPackageId(Object taskPackageId) {
        // GAP: body to write
    }

    public void setTaskName(Object taskName) {
        // GAP: body to write
    }

    public void setPeriodName(String periodName) {
        // GAP: body to write
    }

    public void setStartData(Object startDate) {
        // GAP: body to write
    }

    public void setEndDate(Object endDate) {
        // GAP: body to write
    }
}
