package kd.epm.eb.formplugin.applybill;

public interface IApplyBill {
}
