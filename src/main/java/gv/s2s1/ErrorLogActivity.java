/*
 * Screen that shows the text passed in the launching intent's EXTRA_TEXT extra.
 */
package gv.s2s1;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorLogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_log);
        TextView log = (TextView)findViewById(R.id.textview_log);
        // A missing extra yields null, which the TextView shows as empty.
        log.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
