package com.ralralor.appcloner.classes.secondary.util;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * An in-window keyboard made of plain Buttons that types into one EditText. It is shown only
 * while that EditText has focus.
 */
public class FloatingKeyboardView extends LinearLayout {
    private static final String TAG = FloatingKeyboardView.class.getSimpleName();

    /**
     * Each string is one row and each character one key; keys in a row share its width equally.
     */
    private static final String[] ROWS = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };

    private EditText mEditText;

    public FloatingKeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        // Takes the taps between keys so they do not reach the content below.
        setClickable(true);
        // Floats over the bottom of a FrameLayout root such as the decor view.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setVisibility(GONE);
        // After the loop, row holds the last row, so Del joins the zxcvbnm keys; ROWS must not be
        // empty or Del gets a null row.
        LinearLayout row = null;
        for (String keys : ROWS) {
            row = addRow();
            for (char key : keys.toCharArray()) {
                // key is final in each iteration, so every listener types its own character.
                addKey(row, String.valueOf(key), v -> type(String.valueOf(key)));
            }
        }
        addKey(row, "Del", v -> backspace());
        // Space and Enter get a row of their own, each half the width.
        row = addRow();
        addKey(row, "Space", v -> type(" "));
        addKey(row, "Enter", v -> enter());
    }

    public void registerEditText(EditText editText) {
        Log.i(TAG, "registerEditText; editText: " + editText);
        // Only the last registered field is typed into; a listener added for an earlier field
        // stays and tests against this one.
        mEditText = editText;
        // Keeps the system keyboard down for this field.
        editText.setShowSoftInputOnFocus(false);
        // A tree-wide listener leaves the field's own OnFocusChangeListener to the app.
        editText.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) ->
                setVisibility(newFocus == mEditText ? VISIBLE : GONE));
        // A field that already has focus shows the keyboard at once, since no focus change will
        // fire for it.
        setVisibility(editText.hasFocus() ? VISIBLE : GONE);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addKey(LinearLayout row, String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        // Keys never take focus, so a tap leaves focus (and the keyboard) with the EditText.
        button.setFocusable(false);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 splits the row evenly among its keys.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Replaces the selection, or inserts at the cursor when nothing is selected.
     */
    private void type(String text) {
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        // Selection ends may come in either order; a backwards selection 5..2 becomes replace(2,
        // 5).
        mEditText.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    /**
     * Deletes the selection, or the character before the cursor when nothing is selected.
     */
    private void backspace() {
        int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
        int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
        // With the cursor at 3 this deletes 2..3; at 0 it deletes nothing.
        if (start == end && start > 0) {
            start--;
        }
        mEditText.getText().delete(start, end);
    }

    /**
     * As a soft keyboard does: a new line in a multi-line field, otherwise the field's IME action.
     */
    private void enter() {
        if ((mEditText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            type("\n");
        } else {
            // The mask keeps only the action (e.g. IME_ACTION_DONE) and drops the IME flags.
            mEditText.onEditorAction(mEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        }
    }
}
