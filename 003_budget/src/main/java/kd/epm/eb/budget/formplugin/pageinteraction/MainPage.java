/*
 * Routes a CommandParam from one form view to the other open views listed in a JSON map stored
 * under the page cache key "pagePool", mapping page id to form id. getPageIdAndCache adds entries
 * to that pool. disPatchMsg reads the pool, filters the targets by sender and receiver form ids,
 * and then delivers the message to each target's plugins by reflection, through dealMsg, or
 * through module-mode listener checks. After each target's plugins have run, it sends that
 * target's form actions through the current view.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.model.ISupportPageCacheProxy;

import org.apache.commons.lang.RandomStringUtils;

public interface MainPage extends InteractivePage {
    Log logger = LogFactory.getLog(MainPage.class);

    default void disPatchMsg(IFormView curview , CommandParam com){
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        IPageCache pageCache = null;
        // As in DynamicPage.getPageCache, the last AbstractFormPlugin's cache is used; if no
        // plugin supplies one, nothing is dispatched.
        for(IFormPlugin pl : curproxy.getPlugIns()){
            if(AbstractFormPlugin.class.isAssignableFrom(pl.getClass())){
                pageCache = (AbstractFormPlugin.class.cast(pl).getPageCache());
            }
        }

        if(pageCache==null){
            return;
        }

        Map<String,String> map = getPagePool(pageCache);
        // The current view is added only to this local copy and is not written back, so it can
        // also receive its own dispatch.
        map.put(curview.getPageId(),curview.getFormShowParameter().getFormId());
        for(Map.Entry<String,String> entry : map.entrySet()){
            //不向自己发送
            if(entry.getValue().equals(com.getSender())){
                // Matching is by form id, so every pooled page of the sender's form is skipped,
                // not only the page that sent the message.
                continue;
            }
            // An empty receiver sends to every pooled form; otherwise only pages whose form id
            // equals the receiver get the message.
            if(StringUtils.isNotEmpty(com.getReceiver())&&!com.getReceiver().equals(entry.getValue())){
                continue;
            }
            // Pool entries whose page id no longer resolves to a view are skipped.
            IFormView cv = curview.getView(entry.getKey());
            if(cv==null){
                continue;
            }
            FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
            PageListenerRegister re = getListener(pageCache);
            proxy.getPlugIns().forEach(e->{
                if(InteractivePage.class.isAssignableFrom(e.getClass())){
                    if(com.isModule()){
                        //如果是模块模式,直接invoke 对应的方法
                        if(re.check(com.getParam().get(0).toString(),com.getParam().get(1).toString(),com.getOperation())) {
                            try {
                                // In module mode the parameters hold two keys, which are checked
                                // together with the operation against the listener register, and
                                // the argument at index 2. The target method must be declared on
                                // the plugin's own class and take exactly that argument's runtime
                                // class.
                                Method method = e.getClass().getDeclaredMethod(com.getOperation(),com.getParam().get(2).getClass());
                                method.invoke(e,com.getParam().get(2));
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                                logger.error(ex);
                            }
                        }
                    }else if(com.isReFlect()){
                        try {
                            // Parameter types come from the runtime classes of the arguments, so a
                            // method declared with a primitive or a supertype parameter is not
                            // found. That NoSuchMethodException, like any other reflection failure
                            // here, is only logged.
                            Class[] classes = new Class[com.getParam().size()];
                            for(int i = 0; i < com.getParam().size(); i ++){
                                classes[i] = com.getParam().get(i).getClass();
                            }
                            Method method = e.getClass().getDeclaredMethod(com.getOperation(),classes);
                            method.invoke(e,com.getParam().toArray());
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                            logger.error(ex);
                        }
                    }else{
                        InteractivePage.class.cast(e).dealMsg(com);
                    }
                }
                //对支持页面缓存代理的插件调用析构方法
                if(ISupportPageCacheProxy.class.isAssignableFrom(e.getClass())){
                    AbstractFormPlugin.class.cast(e).destory();
                }
            });
            // Runs once per target view, after all of its plugins have handled the message.
            curview.sendFormAction(cv);
        }


    }

    @Override
    default void sendMsg(IFormView curview , CommandParam com){
        disPatchMsg(curview,com);
    }

    default String getPageIdAndCache(IPageCache pageCache,String formId){

        // For example, formId "abc" gives "abc" followed by ten random letters or digits. The pool
        // is then read, extended and rewritten, so earlier entries are kept.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String,String> map = new HashMap<>();
        if (cache!=null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId,formId);
        pageCache.put("pagePool",SerializationUtils.toJsonString(map));
        return pageId;
    }

    default Map<String,String> getPagePool(IPageCache pageCache){
        // Returns an empty map when no pool has been stored yet.
        String cache = pageCache.get("pagePool");
        Map<String,String> map = new HashMap<>();
        if (cache!=null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        return map;
    }

}
