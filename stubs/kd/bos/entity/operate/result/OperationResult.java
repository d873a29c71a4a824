// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
