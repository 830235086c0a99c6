package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.face.IControlResult;

public class ControlResult implements IControlResult {
}
