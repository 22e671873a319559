package com.vm5.adplay.player.datasource;

import com.vm5.adplay.player.DataChunk;

import java.nio.ByteBuffer;

/**
 * A stream the renderers read from or write to.
 */
public interface DataSource {
    public void prepare();

    public void start();

    public void release();

    public boolean isReady();

    /**
     * @return The next message received, null when none waits
     */
    public DataChunk readData();

    public void writeData(ByteBuffer data);
}
