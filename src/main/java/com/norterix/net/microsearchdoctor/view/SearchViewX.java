/*
 * Compound search bar that inflates R.layout.serach_view into itself and switches between two
 * states. Collapsed shows only the search_text_btn button; expanded shows the search_ll row with
 * the text field and start button. Tapping the collapsed button expands the bar and focuses the
 * field, and losing focus collapses it again. hideEdit and showEdit always set opposite
 * visibilities on the two parts. A query is sent only when the start button is pressed, through
 * the listener given to setOnQueryTextListener, and it carries the field's current text.
 */
package com.norterix.net.microsearchdoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calreto.tools.BitmapUtil;
import com.norterix.net.microsearchdoctor.R;

public class SearchViewX extends LinearLayout {
    Button search_start_btn;
    Button button;
    EditText editText;
    RelativeLayout search_ll;

    public SearchViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchViewX(Context context) {
        super(context);
        initView(context);
    }

    public void hideEdit() {
        button.setVisibility(VISIBLE);
        search_ll.setVisibility(GONE);
    }

    public void showEdit() {
        button.setVisibility(GONE);
        search_ll.setVisibility(VISIBLE);
    }

    private void initView(Context context) {

        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.serach_view, this);

        // The bar starts collapsed: search_ll is hidden here, whatever the layout says.
        search_ll = (RelativeLayout) findViewById(R.id.search_ll);
        search_ll.setVisibility(GONE);
        search_start_btn = (Button) findViewById(R.id.search_start_btn);
        button = (Button) findViewById(R.id.search_text_btn);
        editText = (EditText) findViewById(R.id.search_txt_et);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideEdit();
                }
            }
        });
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showEdit();
                // Focusable-in-touch-mode is set again before requestFocus so that the field can
                // take focus from a touch, which in turn lets a later focus loss collapse the bar.
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
            }
        });

        // Runs after inflation because it reads the backgrounds the layout gave each button and
        // swaps in the drawable that BitmapUtil.newSelector builds from them.
        button.setBackgroundDrawable(BitmapUtil.newSelector(context, button.getBackground()));
        search_start_btn.setBackgroundDrawable(BitmapUtil.newSelector(context, search_start_btn.getBackground()));

    }

    /**
     * Until this is called, the start button has no click listener and pressing it does nothing;
     * despite its name, onQueryTextChange fires on the press, with the text as it is then,
     * possibly empty.
     */
    public void setOnQueryTextListener(final OnQueryTextListener onQueryTextListener) {

        search_start_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onQueryTextListener.onQueryTextChange(editText.getText().toString());
            }
        });
    }

    public interface OnQueryTextListener {
        void onQueryTextChange(String newText);
    }

    /**
     * Only empties the field; the expanded or collapsed state is left as it is.
     */
    public void clearText() {
        editText.setText("");
    }

}
