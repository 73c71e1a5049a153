/*
 * Mutable bean with a no-argument constructor and a getter and setter for each field, so it can be
 * filled field by field, as GridSettings does when it reads its JSON.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

/**
 * Another device running the app, as last seen through its getProxyInfo answer.
 */
public class JarvisHomeProxy {
    private String ip;
    private String lastKnownName;
    private String lastKnownGroupName;
    /**
     * The same kind of value that GridSettings keeps for this device itself; null until it is set.
     */
    private String firebaseTokenId;

    public JarvisHomeProxy() {

    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public String getLastKnownGroupName() {
        return lastKnownGroupName;
    }

    public void setLastKnownGroupName(String lastKnownGroupName) {
        this.lastKnownGroupName = lastKnownGroupName;
    }

    public String getFirebaseTokenId() {
        return firebaseTokenId;
    }

    public void setFirebaseTokenId(String firebaseTokenId) {
        this.firebaseTokenId = firebaseTokenId;
    }
}
