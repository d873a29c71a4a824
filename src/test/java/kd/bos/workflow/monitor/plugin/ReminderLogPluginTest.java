/*
 * Opens the reminder log page with a business key, a user id and a log type. It checks that only
 * the matching wf_operationlog rows fill the grid and that the OK button closes the page.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.workflow.TestData;

class ReminderLogPluginTest {

    @Test
    void listsTheLogRowsOfTheKeyUserAndTypeAndOkCloses() {
        // Row 3 has a different owner and row 4 a different key, so two of the four rows match.
        TestData.use("{'wf_operationlog': ["
            + "{'id': 1, 'businesskey': 'B1', 'ownerid': 1001, 'type': 'urge', 'owner': '张三',"
            + " 'createdate': '2026-12-01 10:00:00', 'opinion': '请尽快', 'nopinion': '', 'assignee': '李四'},"
            + "{'id': 2, 'businesskey': 'B1', 'ownerid': 1001, 'type': 'urge', 'owner': '张三',"
            + " 'createdate': '2026-12-02 10:00:00', 'opinion': '旧意见', 'nopinion': '新意见', 'assignee': '王五'},"
            + "{'id': 3, 'businesskey': 'B1', 'ownerid': 1002, 'type': 'urge', 'owner': '赵六', 'opinion': 'x'},"
            + "{'id': 4, 'businesskey': 'B2', 'ownerid': 1001, 'type': 'urge', 'owner': '张三', 'opinion': 'y'}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("businesskey", "B1");
        params.put("userId", "1001");
        params.put("type", "urge");
        IFormView view = Host.open("wf_reminderlog", params);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Row 1 has an empty nopinion, so it keeps its own opinion.
        assertEquals("请尽快", rows.get(0).getString("opinion"));
        // Where nopinion is set, it replaces opinion.
        assertEquals("新意见", rows.get(1).getString("opinion"));
        assertEquals("王五", rows.get(1).getString("assignee"));

        Host.click(view, "btnok");
        // The close command appears among the queued actions.
        assertTrue(TestData.actions(view).contains("\"close\""));
    }
}
