/*
 * Declares the single contract of exposing a base data record's id.
 */
package kd.epm.eb.common.model;

/**
 * 基础数据信息
 *
 */
public interface IBaseData {

    public Long getId();
}
