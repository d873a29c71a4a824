/*
 * Tests the wf_abandonoption dialog, opened as a child of a test_parent form whose ParentPlugin
 * records close events in CLOSED. One test checks that OK hands the typed message back through the
 * "abandon" close callback and closes the dialog. The other checks that when a permission
 * parameter is passed and the current user lacks the matching grant, OK shows a tip and the dialog
 * stays open.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.TestData;
import kd.bos.workflow.TestData.ParentPlugin;

class AdminAbandonOptionForAPIPluginTest {

    private IFormView parent;

    @BeforeEach
    void setUp() {
        // The grant is given to user 1002, but the context user is 1001, so the current user holds
        // no wf_execution grant; the second test depends on this.
        TestData.use("{'context': {'userId': '1001'}, 'metadata': {'test_parent': {'plugins': ['"
            + ParentPlugin.class.getName() + "']}}, 'perm_grant': [{'user': 1002, 'app': 'a479ec06000000ac',"
            + " 'entity': 'wf_execution', 'permitem': '/8M3RG6213GO'}]}");
        // CLOSED is static and outlives each test, so it is emptied first; without this the size
        // and isEmpty checks would count close events from earlier tests.
        ParentPlugin.CLOSED.clear();
        parent = Host.open("test_parent", null);
    }

    private IFormView openDialog(String permission) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_abandonoption");
        parameter.setCustomParam("permission", permission);
        parameter.setCloseCallBack(new CloseCallBack(ParentPlugin.class.getName(), "abandon"));
        parent.showForm(parameter);
        // The dialog is taken as child 0, which holds because setUp opens a fresh parent and each
        // test opens only one dialog.
        return ((FormView) parent).getChildren().get(0);
    }

    @Test
    void okReturnsTheMessageToTheParentAndCloses() {
        // With a null permission OK succeeds, while the second test shows that naming a permission
        // makes OK depend on the grant.
        IFormView dialog = openDialog(null);
        Host.edit(dialog, "message", "重复提交");
        Host.click(dialog, "btnok");
        assertEquals(1, ParentPlugin.CLOSED.size());
        assertEquals("abandon", ParentPlugin.CLOSED.get(0).getActionId());
        assertEquals("重复提交", ParentPlugin.CLOSED.get(0).getReturnData());
        assertTrue(((FormView) dialog).isClosed());
    }

    @Test
    void withoutTheGrantTheDialogStaysOpen() {
        IFormView dialog = openDialog("wfexecution");
        Host.click(dialog, "btnok");
        assertTrue(TestData.actions(dialog).contains("您没有强制终止流程的权限"));
        assertTrue(ParentPlugin.CLOSED.isEmpty());
        assertFalse(((FormView) dialog).isClosed());
    }
}
