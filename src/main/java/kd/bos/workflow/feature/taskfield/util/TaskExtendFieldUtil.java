package kd.bos.workflow.feature.taskfield.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 任务扩展字段工具.
 * A task entity's field that carries a bill's business data is marked in its layout:
 * "businessMapping" for the fields every task has, "businessMappingExt" for the fields added by
 * extending the task (used only when extending task fields is allowed).
 */
public class TaskExtendFieldUtil {

    private static final String BUSINESSMAPPING = "businessMapping";
    private static final String BUSINESSMAPPINGEXT = "businessMappingExt";

    private TaskExtendFieldUtil() {
    }

    public static boolean isBusinessMappingField(IDataEntityProperty property) {
        return isMarked(property, BUSINESSMAPPING);
    }

    public static boolean isBusinessMappingExtField(IDataEntityProperty property) {
        return isMarked(property, BUSINESSMAPPINGEXT);
    }

    /**
     * A mark counts when it is true or "true", in any letter case; a missing mark does not.
     */
    private static boolean isMarked(IDataEntityProperty property, String mark) {
        if (property == null) {
            return false;
        }
        Map<String, Object> marks = property.getCustomProperties();
        Object value = marks == null ? null : marks.get(mark);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
