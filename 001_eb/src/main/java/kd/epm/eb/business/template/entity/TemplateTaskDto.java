package kd.epm.eb.business.template.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateTaskDto {

    public TemplateTaskDto() {
        // GAP: body to write
    }

    public TemplateTaskDto(long templateId, String name, Map map) {
        // GAP: body to write
    }

    public Map<String, Set<String>> getDimScope() {
        // GAP: body to write
        return null;
    }

    public List<Long> getRuleIds() {
        // GAP: body to write
        return null;
    }

    public Long getTasklistId() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateId() {
        // GAP: body to write
        return null;
    }
}
