// Stand-in for the host platform: an action that the GPT assistant calls on a page.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {

    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
