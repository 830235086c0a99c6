/*
 * Stores each listener as page, control key and event joined with no separator. For example, p,
 * btn and click become pbtnclick, and check looks up that same joined string.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面事件注册
 */
public class PageListenerRegister implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> listeners = new ArrayList<>();

    public void registListener(String page,String controlkey,String event){
        listeners.add(page + controlkey + event);
    }

    public boolean check(String page,String controlkey,String event){
        return listeners.contains(page + controlkey + event);
    }

}
