package com.pelnevel.lite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevel.core.R;
import com.pelnevel.lite.util.ActivityLauncher;

/**
 * A dialog-style overlay showing caller-supplied text that fades in and out.
 */
public class ScoreGuideOverlayActivity extends AppCompatActivity {

    /**
     * A static flag means the overlay shows at most once per process; any later launch opens
     * MainActivity instead and closes itself. The showing overlay itself keeps its place when it is
     * started again or recreated (rotation, return from background).
     */
    private static boolean guideShown;
    private boolean showing;
    private TextView textView;
    private TextView okTextView;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the fade applies to the entering transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onCreate(savedInstanceState);
        showing = savedInstanceState != null;
        setContentView(R.layout.activity_score_guide_overlay);
        setFinishOnTouchOutside(true);
        this.textView = findViewById(R.id.tv_text);
        this.okTextView = findViewById(R.id.tv_ok);
        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            // Missing extras default to empty strings, so a bare intent shows blank text.
            textView.setText(bundle.getString("arg_text", ""));
            okTextView.setText(bundle.getString("arg_text_ok", ""));
        }

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (guideShown && !showing) {
            ActivityLauncher.startMainActivity(this);
            finish();
            return;
        }
        guideShown = true;
        showing = true;
    }
}
