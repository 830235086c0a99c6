/*
 * Converts values to and from text or bytes in four ways: platform entity JSON through
 * DcJsonSerializer, Java object serialization wrapped in Base64, fastjson JSON, and GZIP
 * compression. toByteSerialized and deSerializedBytes are a matched pair, and deepCopy chains
 * them. The collection form of toSerializedToDynaObj passes its per-row JSON strings through
 * toByteSerialized. Text from compress4GZip, which starts with "#gzip#", is read back by
 * uncompress(String), and bytes from compress4GZipByte are read back by uncompress(byte[]). Every
 * method is static, and the logger is the only shared state.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;

public class ObjectSerialUtil {
	
	/**
	 * Used only to record failures while closing streams in the uncompress methods.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ObjectSerialUtil.class);

	/**
	 * The binder is built from the object's own type. Locale values are written in full, and
	 * setOnlyDbProperty(false) also includes properties that are not stored in the database.
	 */
	public static String toSerializedToDynaObj(DynamicObject dynaObj) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
				dynaObj.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		String biz_data_json = jser.serializeToString(dynaObj, null);
		return biz_data_json;
	}

	/**
	 * Serializes the value under "fbasedataid" in each row, not the row itself. The list of JSON
	 * strings is then Java-serialized and Base64-encoded, so a reader calls deSerializedBytes to
	 * get a List<String> and then deSerializedToDynaObj on each element.
	 */
	public static String toSerializedToDynaObj(DynamicObjectCollection entry) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
				entry.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		List<String> ss = new ArrayList<>();
		for (DynamicObject object : entry) {
			ss.add(jser.serializeToString(object.get("fbasedataid"), null));
		}
		return toByteSerialized(ss);
	}

	/**
	 * An empty entity number or JSON string fails with IllegalArgumentException and a localized
	 * message. The cast to T is unchecked, so a wrong target type shows up later as a
	 * ClassCastException in the caller.
	 */
	public static <T> T deSerializedToDynaObj(String entityNumber, String bizDataJson) {

		Preconditions.checkArgument(StringUtils.isNotEmpty(entityNumber),
				ResManager.loadKDString("实体编码不允许为空!", "ObjectSerialUtil_0", "epm-eb-common"));
		Preconditions.checkArgument(StringUtils.isNotEmpty(bizDataJson),
				ResManager.loadKDString("Json串不允许为空!", "ObjectSerialUtil_1", "epm-eb-common"));
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		return (T) jser.deserializeFromString(bizDataJson, null);
	}

	/**
	 * Every object reachable from obj must be Serializable; that failure, like any other, is
	 * wrapped in a RuntimeException.
	 */
	public static String toByteSerialized(Object obj) {
		try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
				ObjectOutput oop = new ObjectOutputStream(bs);) {
			oop.writeObject(obj);
			return base64Encode(bs.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException("Object convert to byte fail", e);
		}
	}

	/**
	 * Makes a copy through a full serialize and deserialize round trip, so transient fields come
	 * back with their default values.
	 */
	public static <T> T deepCopy(T obj) {
		return deSerializedBytes(toByteSerialized(obj));
	}

	/**
	 * Expects text produced by toByteSerialized. Invalid Base64 or a class that cannot be found is
	 * wrapped in a RuntimeException.
	 */
	public static <T> T deSerializedBytes(String serial) {
		try (ByteArrayInputStream is = new ByteArrayInputStream(base64Decode(serial));
				ObjectInput oi = new ObjectInputStream(is);) {
			return (T) oi.readObject();
		} catch (Exception e) {
			throw new RuntimeException("byte convert to  Object fail", e);
		}
	}

	private static String base64Encode(byte[] byteSerial) {
		return new String(Base64.getEncoder().encode(byteSerial));
	}

	private static byte[] base64Decode(String serial) {
		return Base64.getDecoder().decode(serial);
	}

	public static String toJson(Object v) {
		return JSON.toJSONString(v);
	}

	public static <T> T parseObject(final String json, Class<?> clazz) {
		return (T) JSON.parseObject(json, clazz);
	}

	public static <T> T parseObject(final String text, final TypeReference<T> type, final Feature... features) {
		return JSONObject.parseObject(text, type, features);
	}

	// 解压缩
	public static String uncompress(String compressedStr) {
		// Null, empty or whitespace-only input is returned unchanged.
		if (StringUtils.isBlank(compressedStr)) {
			return compressedStr;
		}
		
		// Strips a six-character marker, either "base64" in any case or "#gzip#". For example,
		// "#gzip#H4sI..." becomes "H4sI...". Text without a marker is decoded whole.
		String base64 = compressedStr.substring(0, 6);
		if("base64".equalsIgnoreCase(base64) || "#gzip#".equals(base64)){
			compressedStr = compressedStr.substring(6);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;
		byte[] compressed = null;
		String decompressed = null;
		try {
			compressed = Base64.getDecoder().decode(compressedStr);
			in = new ByteArrayInputStream(compressed);
			ginzip = new GZIPInputStream(in);
			// Reads 1 KB chunks until read returns -1. toString then decodes the bytes with the
			// platform default charset.
			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = ginzip.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			decompressed = out.toString();
		} catch (Exception ex) {
			// Bad Base64 or a bad GZIP format is rethrown as a KDException with the system error
			// code.
			throw new KDException(ex,BosErrorCode.systemError);
		} finally {
			// Errors while closing are only logged, so they never replace the result or an
			// exception already thrown.
			try {
				if (ginzip != null) {
					ginzip.close();
				}
				if (in != null) {
					in.close();
				}
				out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		return decompressed;
	}
	
	public static String compress4GZip(String source) {

	    // Blank input comes back as is, and uncompress(String) returns it unchanged in the same
	    // way.
	    if (StringUtils.isBlank(source)) {
	        return source;
	    }
	    try (final ByteArrayOutputStream os = new ByteArrayOutputStream();
	         final GZIPOutputStream gzip = new GZIPOutputStream(os)) {
	        gzip.write(source.getBytes());
	        // finish writes the GZIP trailer before the bytes are read; without it the output
	        // would be incomplete.
	        gzip.finish();
	        String ss = base64Encode(os.toByteArray());
	        return "#gzip#"+ss;
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public static byte[] compress4GZipByte(String source) {

	    byte[] ret =null;
	    // Blank input gives null, and uncompress(byte[]) turns null into "", so a blank round trip
	    // ends as "".
	    if (StringUtils.isBlank(source)) {
	        return ret;
	    }
	    try (final ByteArrayOutputStream os = new ByteArrayOutputStream();
	         final GZIPOutputStream gzip = new GZIPOutputStream(os)) {
	        gzip.write(source.getBytes());
	        gzip.finish();
	        ret = os.toByteArray();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	    return ret;
	}
	
	// 解压缩
	public static String uncompress(byte[] compressed) {
		// Returns "" rather than null here, unlike the String overload, which returns blank input
		// unchanged.
		if (compressed == null || compressed.length == 0) {
			return "";
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;
		String decompressed = null;
		try {

			in = new ByteArrayInputStream(compressed);
			ginzip = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = ginzip.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			decompressed = out.toString();
		} catch (Exception ex) {
			throw new KDException(ex,BosErrorCode.systemError);
		} finally {
			try {
				if (ginzip != null) {
					ginzip.close();
				}
				if (in != null) {
					in.close();
				}
				out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		return decompressed;
	}
}
