/*
 * Defines the contract for pages that exchange CommandParam messages. dealMsg and sendMsg do
 * nothing by default and are overridden by MainPage and SubPage. addListener and getListener keep
 * a PageListenerRegister serialized in the page cache.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

public interface InteractivePage {
     default void dealMsg(CommandParam com){

     }
    default void sendMsg(IFormView currView, CommandParam cmd){}
    /**
     * Read-modify-write: the method loads the cached register or starts an empty one, adds the
     * entry, and writes the whole register back, so earlier registrations are kept.
     */
    default void addListener(IPageCache pageCache, String page, String controlKey, String event){
        String cache=pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister register=new PageListenerRegister();
        if(StringUtils.isNotEmpty(cache)){
            register= (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        register.registerListener(page,controlKey,event);
        pageCache.put(InteractivePageConstant.LISTENERS,ObjectSerialUtil.toByteSerialized(register));
    }
    /**
     * Returns a new empty register when nothing is cached. Changes to it persist only if written
     * back as addListener does.
     */
    default PageListenerRegister getListener(IPageCache pageCache){
        String cache=pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister register=new PageListenerRegister();
        if(StringUtils.isNotEmpty(cache)){
            register= (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return register;
    }
}
