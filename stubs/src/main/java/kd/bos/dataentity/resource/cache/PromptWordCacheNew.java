/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource.cache;

public class PromptWordCacheNew {

    public static Object getPromptWord(String value, String resourceKey, Object value2, String systemType) {
        return null;
    }
}
