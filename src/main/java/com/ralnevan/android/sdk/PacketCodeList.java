package com.ralnevan.android.sdk;

import java.util.ArrayList;

/**
 * Registration error codes that UserKeyRegistrar treats as final: such an answer is not retried.
 * 2003 reports the app (cp id) as invalid.
 */
class PacketCodeList extends ArrayList<Integer> {

    PacketCodeList() {
        add(2003);
    }
}
