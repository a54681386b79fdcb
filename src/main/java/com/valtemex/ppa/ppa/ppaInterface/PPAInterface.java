/*
 * Item click callbacks passing the object, a type tag and position; the enlarge variant adds the
 * clicked view.
 */
package com.valtemex.ppa.ppa.ppaInterface;

import android.view.View;

public interface PPAInterface {

    interface ClickListeners {
        void clickInterface(Object object, String type, int pos);

        void clickInterfaceImageEnlarge(Object object, String type, View view, int pos);
    }
}
