/*
 * Spinner adapter for a fixed string array. The closed selection is drawn in white 16sp text on
 * the stock simple_spinner_item layout, and the open list rows in the primary colour on the stock
 * dropdown layout. Both views reuse a recycled view when one is passed, and both read their text
 * from the array given at construction.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldebex.yyzdwristband.R;

public class SwitchLangArrayAdapter extends ArrayAdapter<String> {

    private String[] mStringArray;
    private Context mContext;

    public SwitchLangArrayAdapter(Context context, String[] stringArray) {
        // The array is also handed to ArrayAdapter, which supplies the item count that bounds the
        // positions passed to both view methods.
        super(context, android.R.layout.simple_spinner_item, stringArray);
        mContext = context;
        mStringArray = stringArray;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item,
                parent, false);
        }

        TextView textItem = view.findViewById(android.R.id.text1);
        textItem.setText(mStringArray[position]);
        textItem.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item,
                parent, false);
        }

        TextView textItem = convertView.findViewById(android.R.id.text1);
        textItem.setText(mStringArray[position]);

        // setTextSize with a bare number uses scaled pixels, so the size follows the user's font
        // scale.
        textItem.setTextSize(16);
        textItem.setTextColor(ContextCompat.getColor(mContext, R.color.colortxtwhite));

        return convertView;
    }
}
