/*
 * Tests the failed-job list page. The delete and handle toolbar buttons each depend on a
 * permission grant for user 1001, and an archive-database mode is also checked. open rewrites the
 * data file with three jobs and the given grants before opening the list, so each call starts from
 * that state.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.DataStore;
import kd.bos.workflow.TestData;

class WorkflowFailedJobListPluginTest {

    private static final String JOBS = "'wf_failedjob': [{'id': 11}, {'id': 12}, {'id': 13}]";

    /**
     * One grant row for user 1001 on wf_failedjob, carrying the given permission item.
     */
    private static String grant(String item) {
        return "{'user': 1001, 'app': 'a479ec06000000ac', 'entity': 'wf_failedjob', 'permitem': '" + item + "'}";
    }

    private IFormView open(String grants) {
        TestData.use("{'context': {'userId': '1001'}, " + JOBS + ", 'perm_grant': [" + grants + "]}");
        return Host.open("wf_failedjob", null);
    }

    @Test
    void deleteAsksThenDeletesThePickedJobs() {
        IFormView view = open(grant("4715e1f1000000ac"));
        Host.selectRows(view, 11, 13);
        Host.itemClick(view, "btndelete", "toolbarap");
        assertTrue(TestData.actions(view).contains("确认删除选中的记录"));
        // Deleting happens only after the confirm box is answered Yes; jobs 11 and 13 go, leaving
        // 12.
        Host.answer(view, MessageBoxResult.Yes);
        String actions = TestData.actions(view);
        assertTrue(actions.contains("删除成功") && actions.contains("refresh"));
        assertEquals(1, DataStore.rows("wf_failedjob").size());
    }

    @Test
    void deleteWithoutPermissionOrRowsIsRefused() {
        IFormView view = open("");
        Host.selectRows(view, 11);
        Host.itemClick(view, "btndelete", "toolbarap");
        // Without a grant, delete is refused, one wf_applog row is written, and no job is removed.
        assertTrue(TestData.actions(view).contains("您没有异常待办任务删除的权限"));
        assertEquals(1, DataStore.rows("wf_applog").size());
        assertEquals(3, DataStore.rows("wf_failedjob").size());

        view = open(grant("4715e1f1000000ac"));
        // With the grant but no selection, the user is asked to pick a record.
        Host.itemClick(view, "btndelete", "toolbarap");
        assertTrue(TestData.actions(view).contains("请选择一条记录"));
    }

    @Test
    void handleCountsSuccessesAndFailures() {
        IFormView view = open(grant("018JWO8RKN3U"));
        Host.selectRows(view, 11, 12, 13);
        // Removing job 11 from storage after it was selected makes one of the three handles fail.
        DataStore.rows("wf_failedjob").remove(0);
        Host.itemClick(view, "btnhandle", "toolbarap");
        assertTrue(TestData.actions(view).contains("处理成功 2 条，失败 1 条。"));
        // The selection is cleared after handling.
        assertTrue(((IListView) view).getSelectedRows().isEmpty());

        view = open(grant("018JWO8RKN3U"));
        Host.selectRows(view, 11, 12);
        // With every job gone, handling reports failure and writes one wf_applog row.
        DataStore.rows("wf_failedjob").clear();
        Host.itemClick(view, "btnhandle", "toolbarap");
        assertTrue(TestData.actions(view).contains("处理失败"));
        assertEquals(1, DataStore.rows("wf_applog").size());

        view = open(grant("018JWO8RKN3U"));
        Host.selectRows(view, 12);
        // A single success gives the short message, without counts.
        Host.itemClick(view, "btnhandle", "toolbarap");
        assertTrue(TestData.actions(view).contains("处理成功。"));
    }

    @Test
    void archiveDatabaseSwitchesTheButtonsOff() {
        TestData.use("{" + JOBS + "}");
        // Selecting a row on an archive-database list queues commands that disable the buttons.
        IFormView view = Host.open("wf_failedjob", Collections.singletonMap("isArchiveDB", "true"));
        Host.selectRows(view, 11);
        assertTrue(TestData.actions(view).contains("\"enable\":false"));
    }
}
