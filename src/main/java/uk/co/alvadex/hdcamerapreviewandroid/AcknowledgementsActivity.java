package uk.co.alvadex.hdcamerapreviewandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the acknowledgements of the libraries that the app uses, opened from InfoActivity.
 */
public class AcknowledgementsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgements);
    }
}
