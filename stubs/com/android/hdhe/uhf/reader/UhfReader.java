/*
 * Stand-in for the hdhe UHF module driver UhfReader (C5000/C6 handhelds), because the vendor SDK
 * (and the module behind it) cannot be had. Each inventoryRealTime() is one radio round: it takes
 * a few milliseconds, as on the module, and returns the tags a caller has placed in TAGS (the tags
 * in front of the antenna), emptying it.
 */
package com.android.hdhe.uhf.reader;

import com.android.hdhe.uhf.readerInterface.TagModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UhfReader {
    public static final Queue<TagModel> TAGS = new ConcurrentLinkedQueue<>();

    private static UhfReader instance;

    public static synchronized UhfReader getInstance() {
        if (instance == null)
            instance = new UhfReader();
        return instance;
    }

    public boolean setOutputPower(int value) {
        // Sends nothing to any module and always reports success.
        return true;
    }

    public boolean setWorkArea(int area) {
        return true;
    }

    public List<TagModel> inventoryRealTime() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
        List<TagModel> tags = new ArrayList<>();
        TagModel tag;
        while ((tag = TAGS.poll()) != null)
            tags.add(tag);
        return tags;
    }

    public void close() {
        synchronized (UhfReader.class) {
            instance = null;
        }
    }
}
