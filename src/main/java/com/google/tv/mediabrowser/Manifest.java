/*
 * Holds the app's custom permission names as constants. The values are identical to the
 * PERMISSION_CAN_* strings in ApplicationConstants, so both must change together.
 */
package com.google.tv.mediabrowser;

public final class Manifest {
  public static final class permission {
    /**
     * Permission required to send a broadcast.
     */
    public static final String CAN_SEND_BROADCASTS =
        "com.google.tv.mediabrowser.CAN_SEND_BROADCASTS";

    /**
     * Permission required to receive a broadcast
     */
    public static final String CAN_RECEIVE_BROADCASTS =
        "com.google.tv.mediabrowser.CAN_RECEIVE_BROADCASTS";
  }
}
