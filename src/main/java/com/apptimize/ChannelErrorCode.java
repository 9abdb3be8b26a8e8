/*
 * The kinds of fault passed to a ChannelErrorHandler; there is one constant.
 */
package com.apptimize;

enum ChannelErrorCode {
    y
}
