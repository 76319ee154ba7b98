/*
 * Builds a bar at least 48dp high from three single-line TextViews in a FrameLayout, pinned start,
 * centre and end. Each one is hidden while its text is empty, but the left one is shown with a
 * back arrow unless backButton is false. Taps on any of them go through onClick to the single
 * listener, if one is set.
 */
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the TitleBar library (com.hjq.bar): a bar with a left part (back arrow and/or
 * app:leftTitle), a centred app:title and a right part (app:rightTitle); app:backButton="false"
 * drops the arrow. A tap on a part fires its OnTitleBarListener callback.
 */
public class TitleBar extends FrameLayout implements View.OnClickListener {

    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private OnTitleBarListener listener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        CharSequence title = a.getText(R.styleable.TitleBar_title);
        CharSequence leftTitle = a.getText(R.styleable.TitleBar_leftTitle);
        CharSequence rightTitle = a.getText(R.styleable.TitleBar_rightTitle);
        boolean backButton = a.getBoolean(R.styleable.TitleBar_backButton, true);
        a.recycle();

        int pad = dp(16);
        setMinimumHeight(dp(48));
        leftView = addPart(leftTitle, Gravity.START | Gravity.CENTER_VERTICAL, 14, pad);
        titleView = addPart(title, Gravity.CENTER, 18, pad);
        rightView = addPart(rightTitle, Gravity.END | Gravity.CENTER_VERTICAL, 14, pad);
        if (backButton) {
            Drawable back = AppCompatResources.getDrawable(context, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            leftView.setCompoundDrawablesRelativeWithIntrinsicBounds(back, null, null, null);
            leftView.setVisibility(VISIBLE);
        }
    }

    private TextView addPart(CharSequence text, int gravity, int textSizeSp, int pad) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setPadding(pad, 0, pad, 0);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        view.setOnClickListener(this);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public TitleBar setTitle(int id) {
        return setTitle(getResources().getString(id));
    }

    public TitleBar setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        return this;
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == leftView) {
            listener.onLeftClick(v);
        } else if (v == titleView) {
            listener.onTitleClick(v);
        } else {
            listener.onRightClick(v);
        }
    }
}
