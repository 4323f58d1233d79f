// Stand-in for GraphHopper's GHAsyncTask (from its Android sample, not in com.graphhopper:graphhopper:0.3): an AsyncTask
// whose background step may throw; the failure is kept for hasError/getErrorMessage.
package com.graphhopper.android;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private Exception error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        return error == null ? "" : String.valueOf(error.getMessage());
    }
}
