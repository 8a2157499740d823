/*
 * Immutable pair of a command's captured output and exit code; Doctor splits getOutput on newlines
 * and passes the whole result to MacRunner.isUserCanceled.
 */
package jalralio.xsaver;

public class ExecutionResult {

    private final String output;
    private final int exitResult;

    public ExecutionResult(String output, int exitResult) {
        this.output = output;
        this.exitResult = exitResult;
    }

    public int getExitResult() {
        return exitResult;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return "ExecutionResult{" + "output=" + output + ", exitResult=" + exitResult + '}';
    }
}
