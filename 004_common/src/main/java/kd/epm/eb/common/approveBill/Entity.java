package kd.epm.eb.common.approveBill;

public class Entity {
}
