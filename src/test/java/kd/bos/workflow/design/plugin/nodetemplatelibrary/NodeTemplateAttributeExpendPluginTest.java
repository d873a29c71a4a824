/*
 * Drives the node-template attribute extension page through the test host. Each test first loads
 * two attribute rows by firing the expendInitialize custom event with JSON. It then edits rows,
 * opens child forms or fires expendSave, and checks the entry grid and the save event. Row 0 is a
 * combo with two options and a default; row 1 is a text attribute with no content setting. Save
 * results and validation reasons are read from the NodeTemplateExpendSaveCustomEvent itself, not
 * from the view.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.TestData;

class NodeTemplateAttributeExpendPluginTest {

    /**
     * Entry grid that holds one row per attribute.
     */
    private static final String ENTRY = "attributeexteentryentity";
    /**
     * Two attributes as escaped JSON. The first is a combo, level, whose attributeContentSetting
     * is itself a JSON string listing key b and then key a. The second is a plain text attribute,
     * note. The odd key spelling attributedeScription comes back unchanged in the saved map.
     */
    private static final String ATTRIBUTES = "{\"attributes\": [{\"attributeNumber\": \"level\", \"attributeName\": {\"zh_CN\": \"级别\"},"
        + " \"attributeType\": \"combo\", \"attributeContentSetting\": \"{\\\"b\\\": {\\\"zh_CN\\\": \\\"乙\\\"}, \\\"a\\\": {\\\"zh_CN\\\": \\\"甲\\\"}}\","
        + " \"attributedeScription\": {\"zh_CN\": \"审批级别\"}, \"attrDefault\": \"甲\"},"
        + " {\"attributeNumber\": \"note\", \"attributeName\": {\"zh_CN\": \"备注\"}, \"attributeType\": \"text\","
        + " \"attributedeScription\": {\"zh_CN\": \"说明\"}}]}";

    private IFormView view;

    @BeforeEach
    void setUp() {
        // An empty data file, so no stored rows carry over between tests.
        TestData.use("{}");
        view = Host.open("wf_nodeattributeexpend", null);
        // The attribute JSON travels as the parameter string of the event.
        Host.customEvent(view, new CustomEventArgs(view, "expendInitialize", "expendInitialize", ATTRIBUTES));
    }

    /**
     * Fires a save with no parameter and returns the event, so callers can read its cancel flag,
     * its reason and the collected map.
     */
    private NodeTemplateExpendSaveCustomEvent save() {
        NodeTemplateExpendSaveCustomEvent event = new NodeTemplateExpendSaveCustomEvent(view, "expendSave", "expendSave", null);
        Host.customEvent(view, event);
        return event;
    }

    private DynamicObject row(int row) {
        return view.getModel().getEntryRowEntity(ENTRY, row);
    }

    @Test
    void initializesFromJsonAndSavesItBack() {
        assertEquals(2, view.getModel().getEntryEntity(ENTRY).size());
        assertEquals("级别", row(0).getLocaleString("attributename").getLocaleValue());
        // Option captions are joined with commas in the order the content JSON lists them, so keys
        // b then a give their captions in that order.
        assertEquals("乙,甲", row(0).getString("contentsetting_view"));
        // A text row has no content setting, so its view column stays null.
        assertNull(row(1).get("contentsetting_view"));

        NodeTemplateExpendSaveCustomEvent event = save();
        assertFalse(event.isCancel());
        List<Map<String, Object>> saved = (List<Map<String, Object>>) event.getExpendPropertiesMap().get("attributes");
        assertEquals(2, saved.size());
        // The combo default is saved as its caption.
        assertEquals("甲", saved.get(0).get("attrDefault"));
        assertEquals("note", saved.get(1).get("attributeNumber"));
        // Descriptions are saved as LocaleString values, not as plain strings.
        assertEquals("说明", ((LocaleString) saved.get(1).get("attributedeScription")).getLocaleValue());

        // Initializing again with an empty attribute list leaves the two existing rows in place.
        Host.customEvent(view, new CustomEventArgs(view, "expendInitialize", "expendInitialize", "{\"attributes\": []}"));
        assertEquals(2, view.getModel().getEntryEntity(ENTRY).size());
    }

    @Test
    void saveIsCancelledWithTheReasonOfTheFirstBadRow() {
        // A code that starts with a digit breaks the rule that attribute codes use only letters.
        view.getModel().setValue("attributenumber", "1level", 0);
        NodeTemplateExpendSaveCustomEvent event = save();
        assertTrue(event.isCancel());
        assertTrue(event.getVerifyInformation().startsWith("属性编码只能包含字母"));
        // A cancelled save leaves the collected properties map empty.
        assertTrue(event.getExpendPropertiesMap().isEmpty());

        view.getModel().setValue("attributenumber", "level", 0);
        // A combo row with no content gives the reason that a combo needs its content set.
        view.getModel().setValue("attributecontentsetting", null, 0);
        assertTrue(save().getVerifyInformation().startsWith("控件类型为“下拉框”时"));

        // Row 0 becomes valid again with an empty content object, so the missing name on row 1 is
        // now the first failure.
        view.getModel().setValue("attributecontentsetting", "{}", 0);
        view.getModel().setValue("attributename", null, 1);
        event = save();
        // The reason is that every field except the content setting is required.
        assertEquals("属性扩展除“属性所选内容设置”所有数据都是必填项。", event.getVerifyInformation());
        // Firing the same event object again appends a second reason after a space instead of
        // replacing the first.
        Host.customEvent(view, event);
        assertTrue(event.getVerifyInformation().endsWith("。 属性扩展所有数据都是必填项。"));
    }

    @Test
    void childFormsSetTheContentAndDefaultOfTheFocusedRow() {
        // Child forms act on the focused row, so row 1, the text attribute, receives their
        // results.
        Host.focusRow(view, ENTRY, 1);
        // Clicking the content view opens the combo-option editor as the first child form.
        Host.click(view, "contentsetting_view");
        FormView combo = ((FormView) view).getChildren().get(0);
        assertEquals("wf_nodeexpendcombo", combo.getFormId());
        Map<String, Object> content = new HashMap<>();
        content.put("x", new LocaleString("选项一"));
        // Closing that child with an option map stores the map as JSON in attributecontentsetting
        // and its caption in the view column.
        Host.closeChild(view, content);
        assertEquals("{\"x\":{\"zh_CN\":\"选项一\"}}", row(1).getString("attributecontentsetting"));
        assertEquals("选项一", row(1).getString("contentsetting_view"));

        // The default-value child opens second and receives the row's type as attributeType.
        Host.click(view, "attributedefault");
        FormView defaults = ((FormView) view).getChildren().get(1);
        assertEquals("text", defaults.getFormShowParameter().getCustomParam("attributeType"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("caption", "选项一");
        chosen.put("key", "x");
        // Returning a caption and a key stores the key in attributedefaultsave and shows the
        // caption in attributedefault.
        Host.closeChild(view, chosen);
        assertEquals("x", row(1).getString("attributedefaultsave"));
        assertEquals("选项一", row(1).getString("attributedefault"));
    }

    @Test
    void changingATypeAwayFromComboClearsTheRow() {
        Host.focusRow(view, ENTRY, 1);
        // The edit is on row 0 while row 1 has focus, so the clearing follows the edited row
        // index, not the focus.
        Host.edit(view, "attributetype", "text", 0);
        assertNull(row(0).get("attributecontentsetting"));
        assertNull(row(0).get("contentsetting_view"));
        assertNull(row(0).get("attributedefault"));

        // Setting the type to combo keeps any content already on the row.
        Host.edit(view, "attributecontentsetting", "{}", 1);
        Host.edit(view, "attributetype", "combo", 1);
        assertEquals("{}", row(1).getString("attributecontentsetting"));
    }
}
