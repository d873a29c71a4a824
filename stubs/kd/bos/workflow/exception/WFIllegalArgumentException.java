// Stand-in for the workflow engine: a wrong argument given to the workflow engine.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class WFIllegalArgumentException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        super(message);
    }
}
