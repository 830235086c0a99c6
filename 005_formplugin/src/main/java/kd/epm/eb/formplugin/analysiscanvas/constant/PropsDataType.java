/*
 * Lists the kinds of property payloads sent to the canvas front end; the Javadoc below describes
 * how each kind treats existing elements.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * 类型：描述
 * EVENT:绑定web端事件
 * DATA_INIT:初始化数据填充图形，不填充模型中数据(初始化打开，新增，刷新可以使用)
 * DATA_RELOAD:刷新图形，该类型会清空画布旧数据。(用于刷新时保存参数)
 * DATA_UPDATE:更新部分元素信息，不影响旧元素(用于清空控件数据，修改模型信息)
 * DATA_REMOVE:移除部分元素，不影响旧元素,不会触发数据关联事件(用于删除、删除通知，和需要重置级联控件，但是不需要触发关联的场景)
 * DATA_PAGECONFIG:保存排版
 * TREE_LOAD:加载树形结构的数据
 * DATA_SPLIT:分割元素
 */
public enum PropsDataType {
    EVENT, DATA_INIT, DATA_RELOAD, DATA_UPDATE, DATA_REMOVE, DATA_PAGECONFIG, TREE_LOAD, DATA_SPLIT;
}
