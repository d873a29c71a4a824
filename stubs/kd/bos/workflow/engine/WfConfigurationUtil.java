// Stand-in for the workflow engine: settings from the wf_setting table (rows with "key" and
// "value"); a flag is off and a name is its default when no row sets it.
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.persistence.WfStore;

public class WfConfigurationUtil {

    public static final String SETTING_ENTITY = "wf_setting";

    /**
     * The value of the setting row with this key, or null.
     */
    public static Object getSetting(String key) {
        List<Map<String, Object>> rows = WfStore.select(SETTING_ENTITY, WfStore.eq("key", key));
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }

    private static boolean flag(String key) {
        return WfStore.bool(getSetting(key));
    }

    /**
     * A text or a language map; the default when absent or empty.
     */
    private static String name(String key, String defaultName) {
        Object value = getSetting(key);
        return WfUtils.isEmpty(value) ? defaultName : WfStore.text(value).getLocaleValue();
    }

    /**
     * Whether user names are shown in the configured display format.
     */
    public static boolean isDisplaySetting() {
        return flag("displaySetting");
    }

    public static boolean isHiTaskSingleTableQuery() {
        return flag("hiTaskSingleTableQuery");
    }

    public static boolean isUpdateHiTaskToHiCommentComplete() {
        return flag("updateHiTaskToHiCommentComplete");
    }

    public static Boolean isAllowExtendTaskFields() {
        return flag("allowExtendTaskFields");
    }

    public static boolean isYunzhijiaEnable() {
        return flag("yunzhijiaEnable");
    }

    public static boolean getMBillSummaryIsSupportExtendBtns() {
        return flag("mBillSummaryIsSupportExtendBtns");
    }

    public static String getTransferName() {
        return name("transferName", ResManager.loadKDString("转交", "WfConfigurationUtil_1", "bos-wf-engine"));
    }

    public static String getCirculationName() {
        return name("circulationName", ResManager.loadKDString("传阅", "WfConfigurationUtil_2", "bos-wf-engine"));
    }

    public static String getCoordinateName() {
        return name("coordinateName", ResManager.loadKDString("协办", "WfConfigurationUtil_3", "bos-wf-engine"));
    }

    public static String getUrgeName() {
        return name("urgeName", ResManager.loadKDString("催办", "WfConfigurationUtil_4", "bos-wf-engine"));
    }
}
