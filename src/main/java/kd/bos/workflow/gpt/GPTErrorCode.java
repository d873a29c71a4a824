package kd.bos.workflow.gpt;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * GPT流程设计的错误码.
 * Each message takes one argument, filled in by the KDBizException that carries the code.
 */
public class GPTErrorCode {

    private GPTErrorCode() {
    }

    /**
     * A required parameter is empty; the argument names the parameter, e.g. "实体编码".
     */
    public static ErrorCode createEmptyParam() {
        return new ErrorCode("bos.wf.gpt.emptyParam",
            ResManager.loadKDString("参数%s不能为空。", "GPTErrorCode_1", "bos-wf-formplugin"));
    }

    /**
     * No entity has the given number; the argument is the number.
     */
    public static ErrorCode createErrorEntityNumber() {
        return new ErrorCode("bos.wf.gpt.errorEntityNumber",
            ResManager.loadKDString("实体编码%s错误，找不到对应的单据。", "GPTErrorCode_3", "bos-wf-formplugin"));
    }
}
