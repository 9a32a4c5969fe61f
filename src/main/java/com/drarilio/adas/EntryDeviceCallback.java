/*
 * Declares a callback that receives one integer code when an operation succeeds.
 */
package com.drarilio.adas;

public interface EntryDeviceCallback {

    void onSuccess(int code);
}
