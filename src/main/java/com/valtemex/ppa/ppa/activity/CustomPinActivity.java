/*
 * PIN lock screen built on lollipin's AppLockActivity that keeps the library's PIN length and
 * leaves the forgot, failure and success hooks empty.
 */
package com.valtemex.ppa.ppa.activity;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

public class CustomPinActivity extends AppLockActivity {

    @Override
    public void showForgotDialog() {

    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }

    @Override
    public void onPinFailure(int attempts) {


    }

    @Override
    public void onPinSuccess(int attempts) {

    }
}
