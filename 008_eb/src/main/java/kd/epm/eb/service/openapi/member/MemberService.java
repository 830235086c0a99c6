/*
 * Open-API member operations: query returns member rows as maps, and addNew, update and delete
 * each take a parameter map and return a result map.
 */
package kd.epm.eb.service.openapi.member;

import java.util.List;
import java.util.Map;

public interface MemberService {

    List<Map<String, Object>> query(Map<String, Object> params);

    Map<String, Object> addNew(Map<String, Object> params);

    Map<String, Object> update(Map<String, Object> params);

    Map<String, Object> delete(Map<String, Object> params);
}
