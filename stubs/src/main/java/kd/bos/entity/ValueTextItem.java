/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class ValueTextItem {

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
    }
}
