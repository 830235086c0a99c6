package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IDataManager;

public class DataManagerImpl implements IDataManager {
}
