package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyValueEntry {
}
