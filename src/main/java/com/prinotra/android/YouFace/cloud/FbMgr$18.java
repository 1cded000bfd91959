package com.prinotra.android.YouFace.cloud;

import android.os.AsyncTask;

/**
 * Task holding two strings fixed at construction. doInBackground returns null, so onPostExecute
 * always receives null.
 */
final class FbMgr$18 extends AsyncTask<Void, Void, Boolean>
{
    final String first;
    final String second;
    
    FbMgr$18(final String first, final String second) {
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
