/*
 * An immutable event object carrying only the id of the model whose custom property values
 * changed.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 属性值变动事件：某体系下的自定义属性值发生了变化
 */
public class PropValueChangeEvent {

    private Long modelId;

    public PropValueChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
