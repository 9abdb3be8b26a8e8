/*
 * Something that reports the campaign id it holds, as a string.
 */
package com.apptimize;

interface StringValueHolder {
    String getCampaignId();
}
