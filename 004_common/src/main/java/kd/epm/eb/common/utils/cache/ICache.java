/*
 * String cache contract with plain keys and with field entries grouped under a type. hmSet writes
 * a whole map under one type and hGet reads it back. Overloads without a timeout leave the
 * lifetime to the implementation.
 */
package kd.epm.eb.common.utils.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface ICache {

	boolean contains(String key);
	
	boolean contains(String type, String key);
	
	String get(String key);
	
	String get(String type, String key);
	
	List<String> getAll(String type, String[] keys);
	
	void set(String key, String value);
	
	void set(String key, String value, int timeout, TimeUnit timeUnit);
	
	void set(String type, String key, String value);
	
	void set(String type, String key, String value, int timeout, TimeUnit timeUnit);
	
	void hmSet(String type, Map<String, String> keyValues);
	
	void hmSet(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit);
	
	Map<String, String> hGet(String type);
	
	void remove(String key);
}
