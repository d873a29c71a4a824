package kd.bos.workflow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DataStore;

/**
 * Test helpers: a data file written from JSON with single quotes, the client commands a page
 * queued, and a parent page plug-in that records the close callbacks it gets.
 */
public final class TestData {

    private TestData() {
    }

    public static void use(String json) {
        try {
            Path file = Files.createTempFile("wf-data", ".json");
            file.toFile().deleteOnExit();
            Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            System.setProperty("kd.bos.data", file.toString());
            DataStore.reset();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The page's queued client commands as JSON, then cleared.
     */
    public static String actions(IFormView view) {
        String ret = JSON.toJSONString(view.getActionResult());
        view.getActionResult().clear();
        return ret;
    }

    public static class ParentPlugin extends AbstractFormPlugin {

        public static final List<ClosedCallBackEvent> CLOSED = new ArrayList<>();

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            CLOSED.add(e);
        }
    }
}
