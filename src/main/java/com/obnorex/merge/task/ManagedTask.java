/*
 * An empty subclass of AsyncStepTask; the retry tasks extend it.
 */
package com.obnorex.merge.task;

public abstract class ManagedTask extends AsyncStepTask {
}
