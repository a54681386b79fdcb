package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for lollipin's AppLockActivity (served by no registry), written from its one subclass,
 * CustomPinActivity. It builds its own PIN pad in code: a line of dots and buttons 0-9, "Forgot"
 * (calls showForgotDialog()) and "Del" (removes the last digit).
 * Rule: once getPinLength() digits are entered, they are compared with the PIN stored in the
 * SharedPreferences "lollipin_standin" under "pin". When none is stored yet, the entry becomes the
 * PIN and counts as a success. A match calls onPinSuccess(attempts) and then closes the screen with
 * RESULT_OK; a mismatch calls onPinFailure(attempts) and clears the entry. attempts counts the
 * full entries made since the screen opened, this one included.
 */
public abstract class AppLockActivity extends Activity {

    private static final String PREFS = "lollipin_standin";
    private static final String KEY_PIN = "pin";

    private final StringBuilder entered = new StringBuilder();
    private int attempts;
    private TextView dots;

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public int getPinLength() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setGravity(Gravity.CENTER);
        dots = new TextView(this);
        dots.setTextSize(32);
        dots.setGravity(Gravity.CENTER);
        pad.addView(dots);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Forgot", "0", "Del"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            for (final String key : row) {
                Button button = new Button(this);
                button.setText(key);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                line.addView(button);
            }
            pad.addView(line);
        }
        setContentView(pad);
        showDots();
    }

    private void onKey(String key) {
        if (key.equals("Forgot")) {
            showForgotDialog();
        } else if (key.equals("Del")) {
            if (entered.length() > 0) {
                entered.setLength(entered.length() - 1);
            }
        } else {
            entered.append(key);
            if (entered.length() == getPinLength()) {
                checkPin();
            }
        }
        showDots();
    }

    private void checkPin() {
        attempts++;
        String pin = entered.toString();
        entered.setLength(0);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String stored = prefs.getString(KEY_PIN, null);
        if (stored == null) {
            prefs.edit().putString(KEY_PIN, pin).apply();
            stored = pin;
        }
        if (stored.equals(pin)) {
            onPinSuccess(attempts);
            setResult(RESULT_OK);
            finish();
        } else {
            onPinFailure(attempts);
        }
    }

    private void showDots() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) {
            text.append(i < entered.length() ? '\u25CF' : '\u25CB');
        }
        dots.setText(text);
    }
}
