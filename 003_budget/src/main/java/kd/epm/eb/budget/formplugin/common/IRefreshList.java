package kd.epm.eb.budget.formplugin.common;

@FunctionalInterface
public interface IRefreshList {

    void refreshList();
}
