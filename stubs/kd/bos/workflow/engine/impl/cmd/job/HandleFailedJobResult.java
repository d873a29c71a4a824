// Stand-in for the workflow engine: how many failed jobs were handled and why the others were not.
package kd.bos.workflow.engine.impl.cmd.job;

public class HandleFailedJobResult {

    private final int successed;
    private final int failed;
    private final String reason;

    public HandleFailedJobResult(int successed, int failed, String reason) {
        this.successed = successed;
        this.failed = failed;
        this.reason = reason;
    }

    public int getSuccessed() {
        return successed;
    }

    public int getFailed() {
        return failed;
    }

    public String getReason() {
        return reason;
    }
}
