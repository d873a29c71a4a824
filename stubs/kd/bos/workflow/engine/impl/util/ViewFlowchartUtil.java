// Stand-in for the workflow engine: opens workflow pages from a form.
package kd.bos.workflow.engine.impl.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ViewFlowchartUtil {

    /**
     * Shows the page on the view, with the callback when one is given.
     */
    public static void showOperatePageForWorkflow(IFormView view, FormShowParameter parameter, CloseCallBack callBack) {
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        view.showForm(parameter);
    }
}
