package kd.epm.eb.model.interfaces;

public interface ISaveTreeAndOlap {
}
