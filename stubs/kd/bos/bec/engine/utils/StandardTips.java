// Stand-in for the host platform: standard tips shown on a view.
package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class StandardTips {

    private final IFormView view;

    private StandardTips(IFormView view) {
        this.view = view;
    }

    public static StandardTips view(IFormView view) {
        return new StandardTips(view);
    }

    public void notSelectRow() {
        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "StandardTips_0", "bos-bec-engine"));
    }
}
