import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.bos.workflow.design.plugin.nodetemplatelibrary.NodeTemplateExpendSaveCustomEvent;

/**
 * Does the host's part for one user: loads the data file, opens a form with custom params, carries
 * out the actions given after them in order, and after each one prints the client commands that
 * the pages queued. Arguments: DATAFILE FORMID [key=value ...] [action ...], where an action is
 * click:KEY, item:ITEM[@SOURCE], answer:Yes|No|OK|Cancel, select:ID[,ID..], focus:ENTRY:ROW,
 * edit:FIELD=VALUE or edit:FIELD#ROW=VALUE, event:KEY[:ARGS], save (the node template's save
 * event, as the page that saves the template sends it), op:OPKEY, close[:DATA] (the newest
 * child page, with that JSON or text, or the rows picked in it), gpt:ACTION[:JSON] (the page's GPT action).
 * click, item and edit act on the newest open page whose layout holds that key (for an item, its
 * source), else on the first page. ARGS, DATA and JSON may be @FILE, for the content of that file. After the commands it prints the page's data: its header and its entries' rows.
 */
public class Example {

    private static final String GPT_ACTION = "kd.bos.workflow.gpt.WFGPTDesignerAction";

    public static void main(String[] args) {
        System.setProperty("kd.bos.data", args[0]);
        DataStore.reset();
        Map<String, Object> params = new LinkedHashMap<>();
        int i = 2;
        for (; i < args.length && args[i].contains("=") && !args[i].contains(":"); i++) {
            params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("== open " + args[1]);
        IFormView view = Host.open(args[1], params);
        print(view);
        for (; i < args.length; i++) {
            System.out.println("== " + args[i]);
            act(view, args[i]);
            print(view);
        }
    }

    private static void act(IFormView view, String action) {
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : null;
        switch (verb) {
            case "click":
                Host.click(target(view, arg), arg);
                break;
            case "item":
                String[] item = arg.split("@");
                String source = item.length > 1 ? item[1] : item[0];
                Host.itemClick(target(view, source), item[0], source);
                break;
            case "answer":
                List<FormView> pages = new ArrayList<>();
                collect((FormView) view, pages);
                for (int i = pages.size() - 1; i >= 0; i--) {
                    if (pages.get(i).isBoxOpen()) {
                        Host.answer(pages.get(i), MessageBoxResult.valueOf(arg));
                        break;
                    }
                }
                break;
            case "select":
                Host.selectRows(newest(view), (Object[]) arg.split(","));
                break;
            case "focus":
                Host.focusRow(view, arg.split(":")[0], Integer.parseInt(arg.split(":")[1]));
                break;
            case "edit":
                String field = arg.substring(0, arg.indexOf('='));
                String value = arg.substring(arg.indexOf('=') + 1);
                if (field.contains("#")) {
                    Host.edit(target(view, field.split("#")[0]), field.split("#")[0], value, Integer.parseInt(field.split("#")[1]));
                } else {
                    Host.edit(target(view, field), field, value);
                }
                break;
            case "event":
                String[] event = arg.split(":", 2);
                Host.customEvent(view, new CustomEventArgs(view, event[0], event[0], event.length > 1 ? text(event[1]) : null));
                break;
            case "save":
                NodeTemplateExpendSaveCustomEvent save = new NodeTemplateExpendSaveCustomEvent(view, "expendSave", "expendSave", null);
                Host.customEvent(view, save);
                System.out.println("  save: cancel=" + save.isCancel() + " verify=" + save.getVerifyInformation()
                    + " saved=" + JSON.toJSONString(save.getExpendPropertiesMap()));
                break;
            case "op":
                Host.runOperation(view, arg);
                break;
            case "close":
                Host.closeChild(view, arg == null ? null : data(text(arg)));
                break;
            case "gpt":
                String[] gpt = arg.split(":", 2);
                Map<String, String> gptParams = new HashMap<>();
                if (gpt.length > 1) {
                    for (Map.Entry<String, Object> entry : JSON.parseObject(text(gpt[1])).entrySet()) {
                        gptParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                Map<String, String> ret = ((IGPTFormAction) Host.create(GPT_ACTION)).invokeAction(view.getPageId(), gpt[0], gptParams);
                System.out.println("  gpt result: " + JSON.toJSONString(ret));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * The argument, or the content of the file it names after '@'.
     */
    private static String text(String arg) {
        try {
            return arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8) : arg;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + arg, e);
        }
    }

    /**
     * JSON data, or the text itself when it is not JSON.
     */
    private static Object data(String arg) {
        try {
            Object data = JSON.parse(arg);
            if (data instanceof JSONObject) {
                // an object's language maps come back as language texts, as the host's pages return them
                for (Map.Entry<String, Object> entry : ((JSONObject) data).entrySet()) {
                    if (entry.getValue() instanceof Map) {
                        entry.setValue(LocaleString.fromMap((Map<String, ?>) entry.getValue()));
                    }
                }
            }
            return data;
        } catch (RuntimeException e) {
            return arg;
        }
    }

    /**
     * The newest page still open below this one, or this one.
     */
    private static IFormView newest(IFormView view) {
        List<FormView> children = ((FormView) view).getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return newest(children.get(i));
            }
        }
        return view;
    }

    /**
     * The newest open page whose layout holds the key as a control or a field, else the first page.
     */
    private static IFormView target(IFormView view, String key) {
        List<FormView> pages = new ArrayList<>();
        collect((FormView) view, pages);
        for (int i = pages.size() - 1; i > 0; i--) {
            JSONObject layout = EntityMetadataCache.getLayout(pages.get(i).getFormId());
            if (!pages.get(i).isClosed() && layout != null && (layout.getJSONObject("controls") != null
                && layout.getJSONObject("controls").containsKey(key.toLowerCase())
                || EntityMetadataCache.getDataEntityType(pages.get(i).getFormId()).getAllFields().containsKey(key))) {
                return pages.get(i);
            }
        }
        return view;
    }

    private static void print(IFormView view) {
        List<FormView> pages = new ArrayList<>();
        collect((FormView) view, pages);
        for (FormView page : pages) {
            for (Object command : page.getActionResult()) {
                System.out.println("  " + page.getPageId() + " " + JSON.toJSONString(command));
            }
            page.getActionResult().clear();
        }
        System.out.println("  data " + view.getModel().getDataEntity());
        JSONObject layout = EntityMetadataCache.getLayout(((FormView) view).getFormId());
        if (layout != null && layout.getJSONObject("entries") != null) {
            for (String entry : layout.getJSONObject("entries").keySet()) {
                System.out.println("  " + entry + " " + view.getModel().getEntryEntity(entry));
            }
        }
    }

    private static void collect(FormView view, List<FormView> pages) {
        pages.add(view);
        for (FormView child : view.getChildren()) {
            collect(child, pages);
        }
    }
}
