package com.teltavio.jarvis.home.common.config.bean.v1;

/**
 * The devices an action runs on, by name: "Local_Device", "Caller_Device", "All_Devices",
 * "All_Except_Local_Device", "Group: <group>" or "Device: <name>" (see TargetFilter).
 */
public class RemoteJarvisTarget {
    private String name;

    public RemoteJarvisTarget() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
