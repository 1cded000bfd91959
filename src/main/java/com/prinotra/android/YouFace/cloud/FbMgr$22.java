package com.prinotra.android.YouFace.cloud;

import android.os.AsyncTask;

/**
 * Two final strings set once here. Since doInBackground returns null, onPostExecute always gets
 * null.
 */
final class FbMgr$22 extends AsyncTask<Void, Void, Boolean>
{
    final String first;
    final String second;
    
    FbMgr$22(final String first, final String second) {
        this.first = first;
        this.second = second;
    }
    
    @Override
    protected void onPreExecute() {
    }
    
    @Override
    protected Boolean doInBackground(final Void... arg) {
        return null;
    }
    
    @Override
    protected void onPostExecute(final Boolean set) {
    }
}
