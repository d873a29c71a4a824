import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;

/**
 * Does the host's part for one user: loads the data file, opens a form with custom params, carries
 * out the actions given after them in order, and after each one prints the client commands that
 * the pages queued. Arguments: DATAFILE FORMID [key=value ...] [action ...], where an action is
 * click:KEY, item:ITEM[@SOURCE], answer:Yes|No|OK|Cancel, select:ID[,ID..], focus:ENTRY:ROW,
 * edit:FIELD=VALUE or edit:FIELD#ROW=VALUE, event:KEY[:ARGS], op:OPKEY, close[:JSON] (the newest
 * child page, with that data or the rows picked in it), gpt:ACTION[:JSON] (the page's GPT action).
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
        IFormView view = Host.open(args[1], params);
        print("open " + args[1], view);
        for (; i < args.length; i++) {
            view = act(view, args[i]);
            print(args[i], view);
        }
    }

    private static IFormView act(IFormView view, String action) {
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : null;
        switch (verb) {
            case "click":
                Host.click(view, arg);
                break;
            case "item":
                String[] item = arg.split("@");
                Host.itemClick(view, item[0], item.length > 1 ? item[1] : item[0]);
                break;
            case "answer":
                Host.answer(newest(view), MessageBoxResult.valueOf(arg));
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
                    Host.edit(view, field.split("#")[0], value, Integer.parseInt(field.split("#")[1]));
                } else {
                    Host.edit(view, field, value);
                }
                break;
            case "event":
                String[] event = arg.split(":", 2);
                Host.customEvent(view, new CustomEventArgs(view, event[0], event[0], event.length > 1 ? event[1] : null));
                break;
            case "op":
                Host.runOperation(view, arg);
                break;
            case "close":
                Host.closeChild(view, arg == null ? null : JSON.parse(arg));
                break;
            case "gpt":
                String[] gpt = arg.split(":", 2);
                Map<String, String> gptParams = new HashMap<>();
                if (gpt.length > 1) {
                    for (Map.Entry<String, Object> entry : JSON.parseObject(gpt[1]).entrySet()) {
                        gptParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                Map<String, String> ret = ((IGPTFormAction) Host.create(GPT_ACTION)).invokeAction(view.getPageId(), gpt[0], gptParams);
                System.out.println("  gpt result: " + JSON.toJSONString(ret));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        return view;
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

    private static void print(String title, IFormView view) {
        System.out.println("== " + title);
        List<FormView> pages = new ArrayList<>();
        collect((FormView) view, pages);
        for (FormView page : pages) {
            for (Object command : page.getActionResult()) {
                System.out.println("  " + page.getPageId() + " " + JSON.toJSONString(command));
            }
            page.getActionResult().clear();
        }
    }

    private static void collect(FormView view, List<FormView> pages) {
        pages.add(view);
        for (FormView child : view.getChildren()) {
            collect(child, pages);
        }
    }
}
