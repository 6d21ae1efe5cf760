/*
 * Holds one raw packet as bytes, together with its time, a sent flag and a long ID.
 */
package com.dallatec.ecgpatch.models;

public class RowPacketModel {
    private long ID;
    private long time;
    private byte[] data;
    private boolean isSent;

    public RowPacketModel() {
    }

    /**
     * The int Id is widened into the long ID field.
     */
    public RowPacketModel(int Id, long time, byte[] data, boolean isSent) {
        this.ID = Id;
        this.time = time;
        this.data = data;
        this.isSent = isSent;
    }

    /**
     * ID is left at its default of 0 until setID is called.
     */
    public RowPacketModel(long time, byte[] data, boolean isSent) {
        this.time = time;
        this.data = data;
        this.isSent = isSent;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is kept by reference, not copied.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean getIsSent() {
        return isSent;
    }

    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }
}
