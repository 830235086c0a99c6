/*
 * Reads a classpath resource as UTF-8 text and can parse it as a JSON array of maps.
 */
package kd.epm.eb.budget.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * 获取资源文件
 */
public class ResourcesLoaderUtil {
	private static final Log log = LogFactory.getLog(ResourcesLoaderUtil.class);
	/**
	* 获取资源文件<br>
	* <p> 待获取资源文件目录为resources目录下(或者说是classpath目录下)</P>
	* @param path 资源文件名称
	* @return 文件内容str
	*/
	public static String getStringFromResources(String path){
		String str=null;
		InputStream in=null;
		try {
			in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path);
			str=IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			// A read failure becomes a KDBizException, while a failure on close is only logged.
			throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "ResourcesLoaderUtil_0", "epm-eb-budget", new Object[0]));
		}finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e.getMessage());
					}
			}
		}
		return str;
	}

	/**
	 * 获取MapList格式化数据
	 */
	public static List<Map> getMapListFromResources(String path){
		String str=getStringFromResources(path);
		// The text must be a JSON array; each element becomes one Map.
		List<Map> resultList=JSON.parseArray(str, Map.class);
		return resultList;
	}
}
