/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource.cache;

public class PromptWordCacheNew {

    public static String getPromptWord(String value, String resourceKey, Object lang, String systemType) {
        return value;
    }
}
