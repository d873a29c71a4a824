// Stand-in for the workflow engine: a business operation run by the workflow engine failed; carries
// the operation's result.
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;

public class WFBizOperationException extends WFBizException {

    private static final long serialVersionUID = 1L;

    private final transient OperationResult operationResult;

    public WFBizOperationException(OperationResult operationResult) {
        super(operationResult == null ? null : operationResult.getMessage());
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
