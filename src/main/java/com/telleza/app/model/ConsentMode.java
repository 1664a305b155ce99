package com.telleza.app.model;

/**
 * Three named consent settings with no data or behavior of their own.
 */
public enum ConsentMode {

    BATTERY_CHARGING,
    ALWAYS_ASK,
    ALWAYS_REFUSE
}
