/*
 * Reads localized text: the current-language value of locale-string properties and values, the
 * request's language with a fallback, and a three-language LocaleString built from the prompt-word
 * cache.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class LanguageUtils {

	private static final Log log = LogFactory.getLog(LanguageUtils.class);

	/**
	 * 根据当前语言版本获取对应的名称
	 */
	public static String getLocalString(@NotNull DynamicObject dy, @NotNull String propName) {
		// A property that is missing or is not an ILocaleString yields an empty string, whereas
		// getLocaleValue yields null.
		Object value = dy.get(propName);
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		return "";
	}

	/**
	 * Falls back to defaultLang, and logs it, when there is no request context or the context
	 * carries no language.
	 */
	public static Lang getLang(Lang defaultLang) {
		RequestContext requestContext = RequestContext.get();
		if (requestContext == null) {
			log.info("Could not get lang from request context, default lang:" + defaultLang);
			return defaultLang;
		}
		Lang lang = requestContext.getLang();
		if (lang == null) {
			log.info("Could not get lang from request context, default lang:" + defaultLang);
			return defaultLang;
		}
		return lang;
	}

	public static String getLocaleValue(Object locale) {
		if (locale instanceof ILocaleString) {
			return getLocaleValue((ILocaleString)locale);
		}
		return null;
	}

	public static String getLocaleValue(ILocaleString localeString) {
		if (localeString != null) {
			return localeString.getLocaleValue();
		}
		return null;
	}

	/**
	 * Fills the zh_CN, en_US and zh_TW entries by looking up the same value and resource key once
	 * per language. Other languages are left unset.
	 */
	public static LocaleString getLocaleValue(String value, String resourceKey, String systemType){

		LocaleString ls = new LocaleString();

		ls.put(Lang.zh_CN.name(), PromptWordCacheNew.getPromptWord(value, resourceKey, Lang.zh_CN, systemType));
		ls.put(Lang.en_US.name(), PromptWordCacheNew.getPromptWord(value, resourceKey, Lang.en_US, systemType));
		ls.put(Lang.zh_TW.name(), PromptWordCacheNew.getPromptWord(value, resourceKey, Lang.zh_TW, systemType));

		return ls;
	}
}
