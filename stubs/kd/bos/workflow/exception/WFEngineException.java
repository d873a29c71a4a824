// Stand-in for the workflow engine: an error inside the workflow engine.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class WFEngineException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WFEngineException(String message) {
        super(message);
    }
}
