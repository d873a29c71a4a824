// Stand-in for the host platform: the store that the stand-ins read, one JSON data file named by
// the system property kd.bos.data ("context", "metadata", and a table of rows per entity number).
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class DataStore {

    private static JSONObject data;

    private DataStore() {
    }

    /**
     * Reads the data file again, dropping every change made since it was read.
     */
    public static synchronized void reset() {
        String path = System.getProperty("kd.bos.data");
        if (path == null || path.isEmpty()) {
            data = new JSONObject(true);
            return;
        }
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            data = JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the data file " + path, e);
        }
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            reset();
        }
        return data;
    }

    /**
     * The rows of an entity's table, live: what is added or removed stays until the next reset.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized List<Map<String, Object>> rows(String entity) {
        JSONArray rows = data().getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            data().put(entity, rows);
        }
        return (List) rows;
    }

    public static synchronized Map<String, Object> context() {
        JSONObject context = data().getJSONObject("context");
        return context == null ? new JSONObject() : context;
    }

    public static synchronized JSONObject metadata(String number) {
        JSONObject metadata = data().getJSONObject("metadata");
        return metadata == null ? null : metadata.getJSONObject(number);
    }

    /**
     * A new id, greater than every id in the store.
     */
    public static synchronized long newId() {
        long max = 100000L;
        for (Object table : data().values()) {
            if (!(table instanceof JSONArray)) {
                continue;
            }
            for (Object row : (JSONArray) table) {
                if (row instanceof Map && ((Map<?, ?>) row).get("id") instanceof Number) {
                    max = Math.max(max, ((Number) ((Map<?, ?>) row).get("id")).longValue());
                }
            }
        }
        return max + 1;
    }
}
