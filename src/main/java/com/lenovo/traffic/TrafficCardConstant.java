/*
 * Shared constants: an intent extra key for a card id and fixed integer codes used by other
 * classes.
 */
package com.lenovo.traffic;

public class TrafficCardConstant {
    public static final String EXTRA_TRAFFIC_CARD_ID = "traffic_card_id";

    public static final int PAY_TASK_ID = 1;

    public static final int AIDL_UPDATE_CARD_LIST = 100;

    public static final int OT_NOTE_TASK_ID = 0;
    public static final int OTNODE_TASK_FINISHED_ID = 14;
}
