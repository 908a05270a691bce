/*
 * Adapts AsyncTask so that subclasses only supply runTask. doInBackground calls runTask on the
 * executor thread, ignores its parameters and returns null.
 */
package com.obnorex.merge.task;

import android.os.AsyncTask;

public abstract class AsyncStepTask extends AsyncTask {
    public abstract void runTask();

    @Override
    public Object doInBackground(Object[] objects) {
        runTask();
        return null;
    }
}
