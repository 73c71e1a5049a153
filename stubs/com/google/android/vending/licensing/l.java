package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's server-managed policy, under the short name the app calls.
 */
public class l {
    public l(Context context, AESObfuscator obfuscator) {
    }
}
