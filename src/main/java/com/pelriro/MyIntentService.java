/*
 * IntentService whose worker thread handles each queued intent by reading its data string, which
 * is then discarded.
 */
package com.pelriro;

import android.app.IntentService;
import android.content.Intent;

public class MyIntentService extends IntentService {

    public static String ACTION = "PDFDownloaded";

    public MyIntentService() {
        super("MyIntentService");
    }

    public MyIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        intent.getDataString();
    }



}
