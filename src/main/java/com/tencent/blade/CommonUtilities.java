/*
 * Holds one package-visible constant, SENDER_ID, with no other members.
 */
package com.tencent.blade;

public final class CommonUtilities {

    static final String SENDER_ID = "YOUR_SENDER_ID";

}
