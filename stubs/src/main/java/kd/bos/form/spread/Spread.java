/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import kd.bos.form.control.Control;

import java.util.LinkedHashMap;

public class Spread extends Control {

    public SpreadPostDataInfo getPostDataInfo() {
        return null;
    }

    public void updateValue(LinkedHashMap linkedHashMap) {
    }
}
