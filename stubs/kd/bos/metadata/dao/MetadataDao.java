// Stand-in for the host platform: form metadata ids, rows of bos_formmeta (id, number).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {

    public static String getNumberById(String id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta");
        return meta == null ? null : meta.getString("number");
    }
}
