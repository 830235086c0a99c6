/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
