/*
 * Shows a text field styled from the intent's text_color and text_size extras and focuses it. The
 * done button hides the soft keyboard, finishes the activity and passes the typed text to the
 * BNKeyboardInputResultHandler singleton.
 */
package com.brarevio.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brarevio.viewer.helpers.BNKeyboardInputResultHandler;
import com.brarevio.viewer.ui.R;

public class BNKeyboardInputActivity extends Activity {
    public static final String kTextColor = "text_color";
    public static final String kTextSize = "text_size";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_input);
        Bundle params = this.getIntent().getExtras();
        TextView textInputView = findViewById(R.id.text_input_view);
        // Without extras, the layout's own color and size stay. With extras that lack a key, red
        // or 16 is used for it.
        if (params != null) {
            textInputView.setTextColor(params.getInt(kTextColor, Color.RED));
            textInputView.setTextSize(params.getFloat(kTextSize, 16.0f));
        }

        textInputView.setFocusable(true);
        textInputView.setFocusableInTouchMode(true);
        textInputView.requestFocus();

        View doneButton = findViewById(R.id.text_input_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BNKeyboardInputActivity.this.completeInput(view);
            }
        });
    }

    /**
     * The text is read before finish, and the handler is called after it. finish only schedules
     * the close, so the code below still runs.
     */
    void completeInput(View doneButton) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(doneButton.getWindowToken(),0);

        TextView textInputView = findViewById(R.id.text_input_view);
        String inputText = textInputView.getText().toString();
        finish();

        BNKeyboardInputResultHandler inputResultHandler = BNKeyboardInputResultHandler.instance();
        inputResultHandler.onInputCompleted(inputText);
    }

}
