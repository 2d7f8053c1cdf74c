/*
 * Stand-in for the NetBeans MIDP components' SimpleCancellableTask (org.netbeans.microedition.util),
 * which no registry serves: runs its Executable and keeps whether it failed.
 */
package org.netbeans.microedition.util;

public class SimpleCancellableTask implements Runnable {
    private Executable executable;
    private boolean cancelled = false;
    private boolean failed = false;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void run() {
        if (cancelled || executable == null)
            return;
        try {
            executable.execute();
        } catch (Exception e) {
            failed = true;
        }
    }

    /* A cancelled task does not run any more */
    public void cancel() {
        cancelled = true;
    }

    public boolean hasFailed() {
        return failed;
    }
}
