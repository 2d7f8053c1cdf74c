/*
 * Stand-in for the NetBeans MIDP components' Executable (org.netbeans.microedition.util),
 * which no registry serves: the work a SimpleCancellableTask runs.
 */
package org.netbeans.microedition.util;

public interface Executable {
    public void execute() throws Exception;
}
