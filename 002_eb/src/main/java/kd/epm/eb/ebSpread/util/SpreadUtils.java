/*
 * Converts between spread workbook JSON and Excel file bytes through the Workbook class, and sets
 * that library's license key. On class load the static block reads and decrypts the dev and deploy
 * keys from a classpath resource and applies the dev key. The trans methods peel or add layers in
 * a fixed order: ISO-8859-1 bytes, base64, gzip, UTF-8 JSON, then Workbook fromJson and save, or
 * open and toJson.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.io.IOUtils;

/**
 * Excel报表 处理工具
 */
public class SpreadUtils {
	
	public static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Filled only by initLicense; stays null when the resource or its entry is missing or empty.
	 */
	private static String dev_license;
	private static String deploy_license;



	static {
		initLicense();
		// 默认使用dev_license
		SetLicenseKey(true);
	}

	private static void initLicense(){
		try (InputStream  inputStream = SpreadUtils.class.getClassLoader().getResourceAsStream("spread/common/license.json")) {
			if (inputStream != null){
				String str = IOUtils.toString(inputStream);
				JSONObject jsonObject = JSONObject.parseObject(str);
				String dev = jsonObject.getString("dev");
				String deploy = jsonObject.getString("deploy");
				if (StringUtils.isNotEmpty(dev)){
					dev_license = EncryptUtils.aesDecrypt(dev);
				}
				if (StringUtils.isNotEmpty(deploy)){
					deploy_license = EncryptUtils.aesDecrypt(deploy);
				}
			}

		}catch (IOException e){
			throw new KDException(e, BosErrorCode.systemError);
		}
	}


	/**
	 * Chooses between the two keys loaded in the static block, which has already applied the dev
	 * key.
	 */
	public static void SetLicenseKey(boolean isDev){
		// without the key resource there is no key to hand on: the library then runs in its own evaluation mode
		String key = isDev ? dev_license : deploy_license;
		if (key != null) {
			Workbook.SetLicenseKey(key);
		}

	}
	
	/**
	 * 将gzip压缩并base64编码的Json字符串转换为excel文件字节数组
	 */
	public static byte[] transZippedJson2Excel(String zippedJson) {

		try{
			// ISO-8859-1 maps each char to one byte, so the base64 text reaches the decoder
			// unchanged.
			byte[] bs=zippedJson.getBytes(ISO_8859_1);
			final String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)), "UTF-8");
			return transJson2Excel(ssjson);
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
		
	}

	
	/**
	 * 将Json字符串转换为excel文件字节数组
	 */
	public static byte[] transJson2Excel(String ssjson) {
		Map<String, Object> sps=JSON.parseObject(ssjson, (Type) Map.class);
		// Only a map with a "styles" entry is rewritten; other JSON goes to Workbook as given.
		if(sps.containsKey("styles")){// 说明是spread.toJson()得到的压缩前的Json字符串,是非完整的.
			ssjson=trans2CompletelyJson(sps,ssjson);
		}
		Workbook workbook = new Workbook();
		workbook.fromJson(ssjson);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		workbook.save(os);
		return os.toByteArray();
	}
	
	//将JSon非完整json转换否spread.toBase64String得到的压缩前的字符串.
	private static String trans2CompletelyJson(Map<String, Object> sps,String ssjson){
		JSONObject stylesObj=(JSONObject) sps.get("styles");
		JSONObject spreadObj=(JSONObject) sps.get("spread");
		//{"value":"","style":{}}
		Pattern p = Pattern.compile("\\{(?:\"v\":(.*?),)??\"s\":(.*?)\\}");
		StringBuffer sf = new StringBuffer();  
		// Only the text between index 10 and the ",\"styles" key is scanned and returned.
		Matcher m = p.matcher(ssjson.substring(10, ssjson.indexOf(",\"styles")));//截取出sheet中内容.
		while (m.find()) 
		{ 
			String styleString="";
			String valueVal=m.group(1);
			String styleVal=m.group(2);
			if(styleVal!=null){
				// Quoting stops a $ or backslash in the style JSON from being read as a group
				// reference by appendReplacement.
				styleString=Matcher.quoteReplacement(stylesObj.getString(styleVal));
			}
			// A missing or blank value drops the value key, so {"s":2} gives only {"style":...}.
			if(valueVal==null||valueVal.trim().equals("")){//没有value,说明只有style样式 
				m.appendReplacement(sf, 
						"{\"style\":"+styleString+"}");
			}else{
				m.appendReplacement(sf, 
						"{\"value\":$1,\"style\":"+styleString+"}");
			}
		} 
		m.appendTail(sf);
		//还需组装完整部分内容,如果不太规范还需重新设计.
		return sf.toString();
	}
	
	/**
	 * 将base64编码的gzip压缩excel数据转换为Json字符串
	 */
	public static String transZippedBase64StringExcel2Json(String zippedBase64String){
		byte[] bs = new byte[0];
		try {
			bs = zippedBase64String.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		byte[] uncompressedData = GZIPUtils.uncompress(Base64.getDecoder().decode(bs));
		return transExcel2Json(uncompressedData);
	}
	
	/**
	 * 将excel文件字节数组转换为Json字符串
	 */
	public static String transExcel2Json(byte[] data) {

		ByteArrayInputStream is= new ByteArrayInputStream(data);
		Workbook wk=new Workbook();
		wk.open(is);
		try {
			is.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return wk.toJson();
	}
	
	/**
	 * 多sheet含公式的JSON格式还原回excel文件字节数组
	 */
	public static byte[] fromJson(InputStream inStream){
		// Reads multi-sheet JSON straight from the stream, without the styles rewrite that
		// transJson2Excel does.
		Workbook workbook = new Workbook();
		workbook.fromJson(inStream);
		ByteArrayOutputStream os = null;
		try {
			os=new ByteArrayOutputStream();
			workbook.save(os);
			return os.toByteArray();
		}finally{
			if(os!=null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * The static block has already applied the dev key by the time main runs, so this call sets it
	 * again.
	 */
	public static void main(String[] args){
		SetLicenseKey(true);
	}
}
