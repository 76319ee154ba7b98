/*
 * A modal dialog showing a title, up to two content lines named black and grey, and one OK button
 * that only dismisses it. The constructor stores the three strings, and onCreate binds them to the
 * layout. Any content line that StringUtils.isEmpty reports as empty is hidden. The dialog has no
 * listener, so callers get no callback when it closes.
 */
package com.teldebex.yyzdwristband.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.utils.StringUtils;

public class SimpleMessageDialog extends AppCompatDialog implements View.OnClickListener {

    private String title;
    private String contentBlack;
    private String contentGrey;


    public SimpleMessageDialog(Context context, String title, String contentBlack, String contentGrey) {
        super(context, R.style.SimpleDialog);
        this.title = title;
        this.contentBlack = contentBlack;
        this.contentGrey = contentGrey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_message_dialog);

        TextView dialog_title = findViewById(R.id.dialog_title);

        // Unlike the content lines, the title is always set and never hidden, so an empty title
        // still occupies its view.
        dialog_title.setText(title);

        TextView dialog_content_black = findViewById(R.id.dialog_content_black);
        // Each content line is set to GONE when empty, so the remaining text closes up instead of
        // leaving a blank row.
        if (StringUtils.isEmpty(contentBlack))
            dialog_content_black.setVisibility(View.GONE);
        else {
            dialog_content_black.setVisibility(View.VISIBLE);
            dialog_content_black.setText(contentBlack);
        }

        TextView dialog_content_grey = findViewById(R.id.dialog_content_grey);
        if (StringUtils.isEmpty(contentGrey))
            dialog_content_grey.setVisibility(View.GONE);
        else {
            dialog_content_grey.setVisibility(View.VISIBLE);
            dialog_content_grey.setText(contentGrey);
        }


        Button dialog_okBtn = findViewById(R.id.dialog_ok_btn);
        dialog_okBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the OK button is wired to this listener. The id check keeps any other view routed
        // here from closing the dialog.
        if (v.getId() == R.id.dialog_ok_btn)
            dismiss();
    }
}
