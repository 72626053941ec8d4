// Stand-in for the Xiaomi MiPush SDK command result (served by no registry).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
    private final String command;
    private final long resultCode;

    public MiPushCommandMessage(String command, long resultCode) {
        this.command = command;
        this.resultCode = resultCode;
    }

    public String getCommand() { return command; }

    public long getResultCode() { return resultCode; }
}
