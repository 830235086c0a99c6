/*
 * Contract for a component that records the references it finds into a VarQuoteInfo passed in by
 * the caller.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

/**
 * 用来实现引用关系的查找
 */
public interface IVarQuote {
    void selectQuote(VarQuoteInfo varQuoteInfo);
}
