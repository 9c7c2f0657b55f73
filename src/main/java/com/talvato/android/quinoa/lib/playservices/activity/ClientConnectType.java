/*
 * Package-private enum with just two constants, START and STOP.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

enum ClientConnectType {
    START,
    STOP
}
