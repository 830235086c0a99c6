package kd.epm.eb.spread.template.list;

/**
 * 可刷新列表接口
 *
 */
public interface IRefreshList {

    /**
     * 刷新；
     */
    void refresh();

}
