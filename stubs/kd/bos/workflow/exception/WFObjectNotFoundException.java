// Stand-in for the workflow engine: a task, process or model that the workflow engine cannot find.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class WFObjectNotFoundException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WFObjectNotFoundException(String message) {
        super(message);
    }
}
