package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for zxinglibrary's CaptureActivity (QR scanner). There is no camera here, so the
 * screen is a text field for the code and a confirm button: a non-empty code is returned as
 * RESULT_OK with the extra "codedContent"; an empty field returns nothing (back cancels).
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typed text stands in for the camera scan the real zxinglibrary screen performs.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText codeEt = new EditText(this);
        codeEt.setSingleLine(true);
        Button confirmBtn = new Button(this);
        confirmBtn.setText(android.R.string.ok);
        layout.addView(codeEt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(confirmBtn, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEt.getText().toString();
                if (code.trim().isEmpty()) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("codedContent", code);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
