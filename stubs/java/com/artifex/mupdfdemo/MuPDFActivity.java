// Stand-in for the MuPDF reader activity, a PDF renderer that is not rebuilt: it renders nothing
// and only shows the name of the file it was opened on.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        Uri uri = getIntent().getData();
        name.setText(uri == null ? "" : uri.getLastPathSegment());
        setContentView(name);
    }
}
