/*
 * Stores listener keys as page, control key and event joined with no separator, and answers
 * whether a key was registered. Because there is no separator, ("ab","c","x") and ("a","bc","x")
 * form the same key.
 */
package kd.epm.eb.common.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageListenerRegister implements Serializable {
    private static final long serialVersionUID = 1l;
    private final List<String> listeners = new ArrayList<>();
    public PageListenerRegister(){}
    public void registerListener(String page, String controlKey, String event) {
        listeners.add(page + controlKey + event);
    }
    public boolean check(String page, String controlKey, String event){
       return listeners.contains(page + controlKey + event);
    }
}
