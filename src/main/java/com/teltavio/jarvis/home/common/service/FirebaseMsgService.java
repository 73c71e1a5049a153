package com.teltavio.jarvis.home.common.service;

public class FirebaseMsgService {

    /**
     * The device that sent the action being run: its name and its messaging token.
     */
    public static class CallerDevice {
        private String name;
        private String tokenId;

        public CallerDevice(String name, String tokenId) {
            this.name = name;
            this.tokenId = tokenId;
        }

        public String getName() {
            return name;
        }

        public String getTokenId() {
            return tokenId;
        }
    }
}
