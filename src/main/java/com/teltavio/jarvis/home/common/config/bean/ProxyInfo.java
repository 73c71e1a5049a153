/*
 * Carrier for a name, a group name, a token id and the metadata list of all configurations, read
 * and written through plain accessors. Nothing is initialised, so each getter returns null until
 * its setter runs. The list is held by reference, so later changes to it by the caller show up
 * here.
 */
package com.teltavio.jarvis.home.common.config.bean;

import java.util.List;

public class ProxyInfo {
    private List<ConfigMetaData> allConfigMetaData;
    private String name;
    private String groupName;
    private String firebaseTokenId;

    public void setAllConfigMetaData(List<ConfigMetaData> allConfigMetaData) {
        this.allConfigMetaData = allConfigMetaData;
    }

    public List<ConfigMetaData> getAllConfigMetaData() {
        return allConfigMetaData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFirebaseTokenId(String firebaseTokenId) {
        this.firebaseTokenId = firebaseTokenId;
    }

    public String getFirebaseTokenId() {
        return firebaseTokenId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
