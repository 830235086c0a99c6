package kd.epm.eb.model.interfaces;

public interface IInitSpecialTree {
}
