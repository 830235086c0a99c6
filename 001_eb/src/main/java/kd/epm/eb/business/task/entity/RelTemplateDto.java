/*
 * Mutable holder that links a task id to one template's id, type, name, number and templateVar,
 * each set separately and null until set.
 */
package kd.epm.eb.business.task.entity;

/**
 * 任务关联的模板
 */
public class RelTemplateDto {

    private Long taskId;
    private Long id;
    /**
     * Type kept as free text; no allowed values are checked here.
     */
    private String type;
    private String name;
    private String number;
    /**
     * Stored as a plain string; this class does not interpret it.
     */
    private String templateVar;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTemplateVar() {
        return templateVar;
    }

    public void setTemplateVar(String templateVar) {
        this.templateVar = templateVar;
    }
}
