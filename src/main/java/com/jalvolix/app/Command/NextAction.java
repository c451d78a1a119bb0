/*
 * Callback that receives a task's result string once the task finishes.
 */
package com.jalvolix.app.Command;

public interface NextAction {
    public abstract void go(String message);
}
