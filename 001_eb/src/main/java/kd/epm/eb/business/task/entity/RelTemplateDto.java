package kd.epm.eb.business.task.entity;

public class RelTemplateDto {

    public void setTaskId(Long taskId) {
        // GAP: body to write
    }

    public void setId(Long templateId) {
        // GAP: body to write
    }

    public void setType(String type) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setTemplateVar(String templateVar) {
        // GAP: body to write
    }
}
