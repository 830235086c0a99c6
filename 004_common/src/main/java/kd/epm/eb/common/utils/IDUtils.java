/*
 * Converts ids between Long and String forms and tests them for emptiness, treating null and 0
 * alike as an empty id. toLong is the one conversion that the list, set and array helpers and
 * equals all go through, so a value that cannot be parsed becomes 0 instead of throwing.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IDUtils {

	public static <T> Long toLong(T t) {
		// A Long passes through and null becomes 0. Anything else goes through its toString text,
		// so Integer 7 gives "7" and then 7L; text that StringUtils.isNumeric rejects gives 0.
		if (t instanceof Long) {
			return (Long) t;
		}
		if (t == null)
			return 0L;
		return toLong(t.toString());
	}
	
	private static Long toLong(String id) {
		if (StringUtils.isEmpty(id)) {
			return 0L;
		}
		if (StringUtils.isNumeric(id)) {
			return Long.valueOf(id);
		}
		return 0L;
	}
	
	public static <T> T $toLongs(T ids) {
		if (ids == null)
			return null;
		// Dispatch is on the runtime type: a List gives a List<Long>, a Set gives a Set<Long>, and
		// any other object gives null; the cast back to T is unchecked.
		if (ids instanceof List) {
			return (T) toLongs((List<T>) ids);
		}
		if (ids instanceof Set) {
			return (T) toLongs((Set<T>) ids);
		}
		return null;
	}
	
	public static <T> List<Long> toLongs(List<T> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Long> _ids = new ArrayList<Long>(ids.size());
			for (T id : ids) {
				_ids.add(toLong(id));
			}
			return _ids;
		}
	}
	
	public static <T> List<Long> toLongs(Collection<T> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Long> _ids = new ArrayList<>(ids.size());
			for (T id : ids) {
				_ids.add(toLong(id));
			}
			return _ids;
		}
	}
	
	public static <T> Set<Long> toLongs(Set<T> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptySet();
		} else {
			Set<Long> _ids = new HashSet<Long>(ids.size());
			for (T id : ids) {
				_ids.add(toLong(id));
			}
			return _ids;
		}
	}
	
	public static List<Long> toLongs(Object[] ids) {
		if (ids == null || ids.length == 0) {
			return Collections.emptyList();
		} else {
			List<Long> _ids = new ArrayList<Long>(ids.length);
			for (Object id : ids) {
				_ids.add(toLong(id));
			}
			return _ids;
		}
	}

	public static <T> String toString(T id) {
		if (id == null) {
			return null;
		}
		return id.toString();
	}

	public static List<String> toStrings(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<String> _ids = new ArrayList<String>(ids.size());
			for (Long id : ids) {
				_ids.add(id.toString());
			}
			return _ids;
		}
	}
	
	public static Set<String> toStringCollection(Collection<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptySet();
		} else {
			Set<String> _ids = new HashSet<String>(ids.size());
			for (Long id : ids) {
				// Null elements are skipped, and duplicates collapse in the set.
				if(id==null) {
					continue;
				}
				_ids.add(id.toString());
			}
			return _ids;
		}
	}
	
	public static Boolean isEmptyLong(Long _longVal) {
		return _longVal == null || _longVal == 0;
	}
	
	public static Boolean isNotEmptyLong(Long _longVal) {
		return !isEmptyLong(_longVal);
	}

	public static Boolean isEmptyObj(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Long) {
			// Only a Long zero counts as empty; Integer 0 or the string "0" returns false.
			return ((Long) obj).equals(0L);
		}
		return false;
	}

	/**
	 * id是否为空值
	 *
	 * @param id
	 * @return
	 */
	public static boolean isNull(Long id) {
		return id == null || id == 0L;
	}

	public static boolean isNull(long id) {
		return id == 0L;
	}

	/**
	 * id是否为非空
	 *
	 * @param id
	 * @return
	 */
	public static boolean isNotNull(Long id) {
		return id != null && id != 0L;
	}

	public static boolean isNotNull(long id) {
		return id != 0L;
	}

	/**
	 * 类型转换比较
	 *
	 * @param id1
	 * @param id2
	 * @param <T>
	 * @return
	 */
	public static <T> boolean equals(T id1, T id2) {
		// Both sides go through toLong, so 5L, "5" and Integer 5 compare equal and null equals 0L;
		// two non-numeric strings both become 0 and so compare equal.
		return toLong(id1).equals(toLong(id2));
	}
}
