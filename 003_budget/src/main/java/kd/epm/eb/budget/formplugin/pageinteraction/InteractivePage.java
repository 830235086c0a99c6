/*
 * Defines the message contract for pages in a dynamic container. dealMsg and sendMsg are empty
 * defaults that MainPage and SubPage override. The listener helpers keep a serialized
 * PageListenerRegister in a page cache.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

/**
 * 扩展动态容器可交互页面
 */
public interface InteractivePage {

    default void dealMsg(CommandParam com){

    }

    default void sendMsg(IFormView curview , CommandParam com){

    }

    /**
     * Reads the stored register, or starts an empty one, appends the listener, and writes the
     * whole register back, so earlier registrations in that cache are kept.
     */
    default void addListener(IPageCache pageCache,String page,String controlkey,String event){
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        re.registListener(page,controlkey,event);
        pageCache.put(InteractivePageConstant.LISTENERS, ObjectSerialUtil.toByteSerialized(re));
    }

    default PageListenerRegister getListener(IPageCache pageCache){
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return re;
    }
}
