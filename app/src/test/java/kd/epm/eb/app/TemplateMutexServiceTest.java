/*
 * Puts a TemplateModel with id 31, number T01 and model 7 into AbstractTemplateBasePlugin's
 * template field on a MultiViewTemplateProcess, then calls lockReport and unlockReport by
 * reflection. The lock is an app-cache entry keyed by model id and template number. It holds the
 * current user's id as a string after locking and nothing after unlocking.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/** Opening and closing a template in MultiViewTemplateProcess takes and releases its edit lock through "ITemplateMutexService". */
class TemplateMutexServiceTest {

    @Test
    void theTemplateIsLockedForTheUserUntilReleased() throws Exception {
        TemplateModel template = new TemplateModel();
        template.setId(31L);
        template.setNumber("T01");
        template.setModelId(7L);
        MultiViewTemplateProcess plugin = new MultiViewTemplateProcess();
        Field field = AbstractTemplateBasePlugin.class.getDeclaredField("template");
        field.setAccessible(true);
        field.set(plugin, template);
        // Model 7 and number T01 give eb_template_mutex_7_T01; the id 31 plays no part in the key.
        String key = "eb_template_mutex_7_T01";
        // Removed first so that an entry left by an earlier run cannot decide the checks.
        AppCacheServiceHelper.remove(key);

        call(plugin, "lockReport");
        assertEquals(String.valueOf(RequestContext.get().getCurrUserId()), AppCacheServiceHelper.getString(key));

        call(plugin, "unlockReport");
        assertNull(AppCacheServiceHelper.getString(key));
    }

    /**
     * The lookup is on MultiViewTemplateProcess itself, so a method declared only in a superclass
     * would not be found.
     */
    private static void call(MultiViewTemplateProcess plugin, String name) throws Exception {
        Method method = MultiViewTemplateProcess.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(plugin);
    }
}
