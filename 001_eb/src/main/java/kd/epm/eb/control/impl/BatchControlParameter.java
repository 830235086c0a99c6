package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IBatchControlParameter;

public class BatchControlParameter implements IBatchControlParameter {
}
