/*
 * Turns upload URLs into input streams read from the platform's temporary file cache. Each URL's
 * query string is split into key=value pairs, and the "configKey" and "id" values look up the
 * cached content. getFileInputStreams does this for a JSON array of URLs, getFileInputStream for
 * one URL. Failures inside the lookup are logged and rethrown as KDBizException carrying the
 * fileUrl; the streams come back open for the caller.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UploadUtil {

	private static final Log log = LogFactory.getLog(UploadUtil.class);

	public static List<InputStream> getFileInputStreams(String fileUrl){
		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		// JSON parsing happens outside the try block, so malformed input is not wrapped in the
		// KDBizException.
		List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
		List<InputStream> inputStreams = new ArrayList<>(urls.size());
		try {
			for (String url : urls) {
				// 获取param参数
				String[] reqParams = new URL(url).getQuery().split("&");
				Map<String, String> map = Maps.newHashMapWithExpectedSize(reqParams.length);
				// 获取key-value
				for (String param : reqParams) {
					String[] p = param.split("=");
					map.put(p[0], p[1]);
				}
				// 得到文件流
				TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
				inputStreams.add(content.getInputStream());
			}
		} catch (Exception e) {
			log.error("excel文件读取失败, 失败原因：", e);
			throw new KDBizException(ResManager.loadResFormat(
					"excel文件读取失败, 失败原因：%1", "UploadUtil_0",
					"epm-eb-common", fileUrl));
		}
		return inputStreams;
	}

	public static InputStream getFileInputStream(String fileUrl){
		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		InputStream inputStream;
		try {
			// 获取param参数
			String[] reqParams = new URL(fileUrl).getQuery().split("&");
			Map<String, String> map = Maps.newHashMapWithExpectedSize(reqParams.length);
			// 获取key-value
			for (String param : reqParams) {
				String[] p = param.split("=");
				map.put(p[0], p[1]);
			}
			// 得到文件流
			TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
			inputStream = content.getInputStream();
		} catch (Exception e) {
			log.error("excel文件读取失败, 失败原因：", e);
			throw new KDBizException(ResManager.loadResFormat(
					"excel文件读取失败, 失败原因：%1", "UploadUtil_0",
					"epm-eb-common", fileUrl));
		}
		return inputStream;
	}
}
