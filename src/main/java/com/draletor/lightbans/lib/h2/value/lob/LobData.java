/*
 * Base for the storage behind a LOB value: subclasses supply the stream, and the defaults report
 * no data handler, no table link, no-op removal and a fixed memory size.
 */
package com.draletor.lightbans.lib.h2.value.lob;

import com.draletor.lightbans.lib.h2.store.DataHandler;
import com.draletor.lightbans.lib.h2.value.ValueLob;

import java.io.InputStream;

public abstract class LobData {
    /**
     * Package-private, so only classes in this package can subclass it.
     */
    LobData() {
    }

    public abstract InputStream getInputStream(long length);

    public DataHandler getDataHandler() {
        return null;
    }

    public boolean isLinkedToTable() {
        return false;
    }

    public void remove(ValueLob value) {
    }

    public int getMemory() {
        return 140;
    }
}
