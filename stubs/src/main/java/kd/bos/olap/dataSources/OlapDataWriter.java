/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes rows of a SaveCommandInfo into the cube at once: measure values first, then the members. A save that carries
 * the audit properties (eventId, auditIndex, audit.ip, audit.port ...) also logs each cell written, its members and new
 * value under the event id, to that index of the audit server, in batches of audit.batchSize when flushed.
 */
public class OlapDataWriter implements AutoCloseable {

    private final OlapConnection connection;
    private final SaveCommandInfo save;
    private final List<Map<String, Object>> auditLog = new ArrayList<>();

    public OlapDataWriter(OlapConnection connection, SaveCommandInfo save) {
        this.connection = connection;
        this.save = save;
    }

    public void setValues(Object[] values) {
        List<String> measures = save.getMeasures();
        List<String> dims = save.getDimensions();
        Map<String, String> members = new HashMap<>();
        for (FixedDimension f : save.getFixedDimensions()) {
            members.put(f.getName(), f.getValue());
        }
        for (int i = 0; i < dims.size(); i++) {
            Object m = values[measures.size() + i];
            members.put(dims.get(i), m == null ? null : String.valueOf(m));
        }
        for (int i = 0; i < measures.size(); i++) {
            Object v = values[i];
            if (v instanceof ValuePair) {
                v = ((ValuePair) v).getCurrentValue();
            }
            connection.writeCell(measures.get(i), members, v, save.isIncrement());
            if (save.getExtProperties() != null && save.getExtProperties().get("auditIndex") != null) {
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("eventId", save.getExtProperties().get("eventId"));
                cell.putAll(members);
                cell.put("newValue", v == null ? null : String.valueOf(v));
                auditLog.add(cell);
            }
        }
    }

    public void flush() {
        if (auditLog.isEmpty()) {
            return;
        }
        Map<String, String> props = save.getExtProperties();
        String batch = props.get("audit.batchSize");
        int size = batch == null ? auditLog.size() : Math.max(1, Integer.parseInt(batch));
        ObjectMapper json = new ObjectMapper();
        try {
            for (int from = 0; from < auditLog.size(); from += size) {
                StringBuilder bulk = new StringBuilder();
                for (Map<String, Object> cell : auditLog.subList(from, Math.min(from + size, auditLog.size()))) {
                    bulk.append(json.writeValueAsString(Map.of("index", Map.of("_index", props.get("auditIndex"))))).append('\n');
                    bulk.append(json.writeValueAsString(cell)).append('\n');
                }
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + props.get("audit.ip") + ":" + props.get("audit.port") + "/_bulk"))
                        .header("Content-Type", "application/x-ndjson")
                        .POST(HttpRequest.BodyPublishers.ofString(bulk.toString(), StandardCharsets.UTF_8));
                if (props.get("audit.username") != null && props.get("audit.password") != null) {
                    String user = props.get("audit.username") + ":" + props.get("audit.password");
                    request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
                }
                HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() >= 300 || response.body().contains("\"errors\":true")) {
                    throw new OlapServerRuntimeException("audit log not written: " + response.body());
                }
            }
        } catch (IOException e) {
            throw new OlapServerRuntimeException("audit log not written: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OlapServerRuntimeException("audit log not written: " + e);
        }
        auditLog.clear();
    }

    @Override
    public void close() {
    }
}
