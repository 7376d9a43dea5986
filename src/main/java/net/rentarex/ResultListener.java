/*
 * Callback taking a success flag plus response body or error text.
 */
package net.rentarex;

import java.io.Serializable;

public interface ResultListener extends Serializable {
    public void onResult(boolean resultCode, String msg);
}
