/*
 * A modal dialog that shows an optional title, an optional tip line, one text field and an OK
 * button, plus a cancel button when it has a label. The constructor only stores the texts.
 * onCreate inflates the layout and binds the texts to it. Once the dialog is shown, the field
 * takes focus and the soft keyboard is requested. Button clicks go to the optional listener, and
 * its boolean result decides whether the dialog closes.
 */
package com.teldebex.yyzdwristband.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.utils.StringUtils;

/**
 * 简单输入提示弹窗 最多一个EditText输入
 *
 */

public class SimpleInputDialog extends AppCompatDialog implements View.OnClickListener {


    /**
     * Assigned only in onCreate, so it is null until the dialog has been created.
     */
    private EditText dialog_input_et;

    /**
     * May be null; then both buttons simply dismiss the dialog.
     */
    private OnDialogButtonClickListener listener;

    private String title;
    private String inputTip;
    private String defaultText;
    private String hint;

    private String okBtnTitle;
    private String cancelBtnTitle;


    public SimpleInputDialog(@NonNull Context context, String title, String okBtnTitle, String cancelBtnTitle, OnDialogButtonClickListener listener) {
        // Convenience form with no tip, default text or hint.
        this(context, title, null, null, null, okBtnTitle, cancelBtnTitle, listener);
    }

    public SimpleInputDialog(@NonNull Context context, String title, String inputTip, String defaultText, String hint,
                             String okBtnTitle, String cancelBtnTitle, OnDialogButtonClickListener listener) {
        super(context, R.style.SimpleDialog);
        this.title = title;
        this.inputTip = inputTip;
        // Values that StringUtils.isEmpty reports as empty are stored as "", so onCreate always
        // passes a string to setText and setHint.
        this.defaultText = (StringUtils.isEmpty(defaultText))?"":defaultText;
        this.hint = (StringUtils.isEmpty(hint))?"":hint;
        this.okBtnTitle = okBtnTitle;
        this.cancelBtnTitle = cancelBtnTitle;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_input_dialog);

        dialog_input_et = findViewById(R.id.dialog_input_et);
        dialog_input_et.setHint(hint);
        dialog_input_et.setText(defaultText);

        TextView dialog_title = findViewById(R.id.dialog_title);
        TextView dialog_content_tip = findViewById(R.id.dialog_content_tip);


        // Views set to GONE take no space, so an empty title or tip collapses its row instead of
        // leaving a blank gap.
        if (StringUtils.isEmpty(title)) {
            dialog_title.setVisibility(View.GONE);
        } else {
            dialog_title.setVisibility(View.VISIBLE);
            dialog_title.setText(title);
        }

        if (StringUtils.isEmpty(inputTip)) {
            dialog_content_tip.setVisibility(View.GONE);
        } else {
            dialog_content_tip.setVisibility(View.VISIBLE);
            dialog_content_tip.setText(inputTip);
        }




        Button dialog_cancelBtn = findViewById(R.id.dialog_cancel_btn);

        // Only the cancel button can be hidden, so an empty cancelBtnTitle gives a single-button
        // dialog, while the OK button always shows.
        if (StringUtils.isEmpty(cancelBtnTitle))
            dialog_cancelBtn.setVisibility(View.GONE);
        else {
            dialog_cancelBtn.setVisibility(View.VISIBLE);
            dialog_cancelBtn.setText(cancelBtnTitle);
        }

        dialog_cancelBtn.setOnClickListener(this);

        //确定按钮
        Button dialog_okBtn = findViewById(R.id.dialog_ok_btn);
        dialog_okBtn.setText(okBtnTitle);
        dialog_okBtn.setOnClickListener(this);

        //显示弹窗后自动弹起键盘
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                SimpleInputDialog.this.showKeyboard(dialog_input_et);
            }
        });

    }

    /**
     * Uses the field bound in onCreate, so call this and setInputHint only after the dialog has
     * been created, for example after show().
     */
    public void setDefaultInputString(String string) {
        dialog_input_et.setText(string);
    }

    public void setInputHint(String text) {
        dialog_input_et.setHint(text);
    }

    /**
     * Does nothing for a null field. SHOW_IMPLICIT is a request the input method may decline.
     */
    public void showKeyboard(EditText edittext) {
        if (edittext != null) {
            // 设置View获得焦点
            edittext.setFocusable(true);
            edittext.setFocusableInTouchMode(true);
            // 请求获得焦点
            edittext.requestFocus();
            // 调用系统输入法
            InputMethodManager manager = (InputMethodManager) edittext
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClick(View v) {

        // 没有监听时直接关闭弹窗
        boolean isDismiss = true;

        // OK passes the trimmed text, so "  abc " arrives as "abc". Cancel passes null. If there
        // is no listener, or the click came from another view, isDismiss stays true.
        if (v.getId() == R.id.dialog_ok_btn && listener != null)
            isDismiss = listener.onClick(true, dialog_input_et.getText().toString().trim());
        else if (v.getId() == R.id.dialog_cancel_btn && listener != null)
            isDismiss = listener.onClick(false, null);


        if(isDismiss)
            dismiss();
    }

    /**
     * The return value controls dismissal. Returning true closes the dialog, and returning false
     * keeps it open, for example so the caller can reject input and let the user retry.
     */
    public interface OnDialogButtonClickListener {
        boolean onClick(boolean isOk, String inputText);
    }
}
