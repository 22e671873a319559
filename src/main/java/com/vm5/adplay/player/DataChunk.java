package com.vm5.adplay.player;

/**
 * One message of a stream: its bytes and how many of them count.
 */
public class DataChunk {
    private final byte[] data;
    private final int size;

    public DataChunk(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
