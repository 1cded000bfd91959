package com.prinotra.android.YouFace.cloud;

import android.os.AsyncTask;

/**
 * Stores two strings at construction. doInBackground yields null, so onPostExecute is always
 * passed null.
 */
final class FbMgr$21 extends AsyncTask<Void, Void, Boolean>
{
    final String first;
    final String second;
    
    FbMgr$21(final String first, final String second) {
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
