/*
 * Stand-in for the Chainway (rscja) UHF module driver RFIDWithUHFUART, because the vendor SDK (and
 * the module behind it) cannot be had. It keeps the module's states (powered by init(), off by
 * free(), inventory running) and hands out the tags that a caller has placed in TAGS, the tags in
 * front of the antenna, one per readTagFromBuffer() while an inventory runs.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RFIDWithUHFUART {
    public static final Queue<UHFTAGInfo> TAGS = new ConcurrentLinkedQueue<>();

    private static RFIDWithUHFUART instance;
    private volatile boolean powered;
    private volatile boolean inventory;

    public static synchronized RFIDWithUHFUART getInstance() throws ConfigurationException {
        if (instance == null)
            instance = new RFIDWithUHFUART();
        return instance;
    }

    public boolean init() {
        powered = true;
        return true;
    }

    public boolean free() {
        powered = false;
        inventory = false;
        return true;
    }

    public boolean setPower(int power) {
        return powered && power >= 1 && power <= 30;
    }

    public boolean startInventoryTag(byte flagAnti, byte initQ, int cycles) {
        inventory = powered;
        return inventory;
    }

    public UHFTAGInfo readTagFromBuffer() {
        return inventory ? TAGS.poll() : null;
    }

    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int cnt, String data) {
        return powered && !inventory;
    }

    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        return powered && !inventory;
    }
}
