package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator; the stand-in checker stores nothing, so it
 * takes what it is given and keeps nothing.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
