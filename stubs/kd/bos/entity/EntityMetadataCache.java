// Stand-in for the host platform: entity metadata from metadata/<number>.json on the classpath or
// from the data file's "metadata".
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        JSONObject layout = getLayout(number);
        if (layout == null) {
            throw new KDBizException(String.format("实体%s不存在。", number));
        }
        BillEntityType type = new BillEntityType(layout.getString("name") == null ? number : layout.getString("name"),
            displayName(layout.get("displayName")));
        addFields(type, type, layout.getJSONObject("fields"));
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject entryLayout = (JSONObject) entry.getValue();
                addFields(type, new EntryType(entry.getKey(), displayName(entryLayout.get("displayName"))),
                    entryLayout.getJSONObject("fields"));
            }
        }
        return type;
    }

    /**
     * The layout of a form or entity: the data file's first, then the classpath's; null if neither.
     */
    public static JSONObject getLayout(String number) {
        JSONObject layout = DataStore.metadata(number);
        if (layout != null) {
            return layout;
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
            .getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static LocaleString displayName(Object value) {
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, ?>) value);
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    private static void addFields(MainEntityType type, EntityType parent, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.getAllFields().put(field.getKey(), FieldProp.create(field.getKey(), parent, (JSONObject) field.getValue()));
        }
    }
}
