/*
 * Runs an AsyncTask whose steps receive a Context held only through a weak reference. The
 * framework calls the final no-context callbacks. Each one reads the reference and forwards to the
 * matching overload with the context, so subclasses implement doInBackground(C, Params...) and may
 * override the two context overloads.
 */
package android.nearby.util;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its context weakly and hands it to each step. When the context is gone
 * before a step runs, that step is skipped.
 */
public abstract class ContextAsyncTask<Params, Progress, Result, C extends Context>
        extends AsyncTask<Params, Progress, Result>
{
    /**
     * The only reference the task keeps, so a pending or running task does not keep the context
     * alive.
     */
    private final WeakReference<C> contextRef;

    public ContextAsyncTask(C context)
    {
        contextRef = new WeakReference<C>(context);
    }

    protected abstract Result doInBackground(C context, Params... params);

    protected void onPreExecute(C context)
    {
    }

    protected void onPostExecute(C context, Result result)
    {
    }

    @Override
    protected final void onPreExecute()
    {
        C context = contextRef.get();
        if (context != null) {
            onPreExecute(context);
        }
    }

    @Override
    protected final Result doInBackground(Params... params)
    {
        C context = contextRef.get();
        // Returns null without calling the subclass when the context is gone. A cleared
        // WeakReference stays cleared, so onPostExecute then skips the subclass too.
        return context == null ? null : doInBackground(context, params);
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        C context = contextRef.get();
        if (context != null) {
            onPostExecute(context, result);
        }
    }
}
