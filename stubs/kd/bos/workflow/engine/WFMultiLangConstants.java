// Stand-in for the workflow engine: texts shown by the workflow pages.
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

public class WFMultiLangConstants {

    private static final String PROJECT = "bos-wf-engine";

    public static String getNoDataSelectedTip() {
        return ResManager.loadKDString("请至少选择一条数据。", "WFMultiLangConstants_1", PROJECT);
    }

    public static String getTaskIsForceRejectName() {
        return ResManager.loadKDString("该任务是被强制驳回的任务。", "WFMultiLangConstants_2", PROJECT);
    }

    /**
     * The coordinate name followed by the transfer name, e.g. "协办转交".
     */
    public static String getCoTransferName() {
        return WfConfigurationUtil.getCoordinateName() + WfConfigurationUtil.getTransferName();
    }

    public static String getTaskAlreadyDealName() {
        return ResManager.loadKDString("该任务已被处理。", "WFMultiLangConstants_3", PROJECT);
    }

    public static String getTitleAddSignSuccess() {
        return ResManager.loadKDString("加签成功。", "WFMultiLangConstants_4", PROJECT);
    }
}
