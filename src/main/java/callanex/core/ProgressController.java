/*
 * Takes progress reports from a long transfer and tells it whether to stop.
 */
package callanex.core;

public interface ProgressController {

    void updateProgress(int progress);

    boolean isStopped();
}
