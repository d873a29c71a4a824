// Stand-in for the workflow engine: an error of the workflow message service.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class WFMessageServiceException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WFMessageServiceException(String message) {
        super(message);
    }
}
