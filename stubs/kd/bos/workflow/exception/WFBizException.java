// Stand-in for the workflow engine: a business error raised by the workflow engine.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class WFBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WFBizException(String message) {
        super(message);
    }
}
