/*
 * Shows an error screen for a failed page load: it reads an integer "ERROR" from the launching
 * intent's extras, swaps in a connection message when that value is the host-lookup code, and its
 * one button starts Main.
 */
package com.fenvania.tpvsports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class ErrorPage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar

        setContentView(R.layout.error_layout);

        // Get the intent that started this activity
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        Button buttonBack = findViewById(R.id.button5);
        TextView tview = findViewById(R.id.textView1);

        // A missing "ERROR" key reads as 0, so only the host-lookup code replaces the text; any
        // other code leaves the layout's own text.
        if (b.getInt("ERROR") == WebViewClient.ERROR_HOST_LOOKUP)
            tview.setText(getResources().getString(R.string.error_connexio));

        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(ErrorPage.this, Main.class);
                ErrorPage.this.startActivity(myIntent);
            }
        });

    }
}
