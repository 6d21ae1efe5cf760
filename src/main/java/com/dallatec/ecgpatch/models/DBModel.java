/*
 * Mutable holder for one ECG record: the sample array, tag indexes, sample byte count, battery,
 * time, heart rate, mode, scale, alarm flags, a note, a String PacketID and an int ID. Each of
 * these fields has a plain getter and setter with no checks or conversion.
 */
package com.dallatec.ecgpatch.models;

import java.util.ArrayList;

public class DBModel {
    private String PacketID;
    private int[] ecgSignal;
    private ArrayList<Integer> tagIndexes;
    private int sampleByteCount;
    private int battery;
    private long time;
    private int HR;
    private int mode;
    private float scale;
    private boolean[] alarm;
    private String note;

    private int ID;

    public boolean[] getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean[] alarm) {
        this.alarm = alarm;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getHR() {
        return HR;
    }

    public void setHR(int HR) {
        this.HR = HR;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getPacketID() {
        return PacketID;
    }

    public void setPacketID(String PacketID) {
        this.PacketID = PacketID;
    }

    public ArrayList<Integer> getTagIndexes() {
        return tagIndexes;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show through this
     * model.
     */
    public void setTagIndexes(ArrayList<Integer> tagIndexes) {
        this.tagIndexes = tagIndexes;
    }

    public int getSampleByteCount() {
        return sampleByteCount;
    }

    public void setSampleByteCount(int sampleByteCount) {
        this.sampleByteCount = sampleByteCount;
    }

    /**
     * The array itself is returned, not a copy, so a caller that edits it changes this model;
     * setEcgSignal and setAlarm likewise keep the caller's array.
     */
    public int[] getEcgSignal() {
        return ecgSignal;
    }

    public void setEcgSignal(int[] ecgSignal) {
        this.ecgSignal = ecgSignal;
    }

    public void setFirmware(String version) {
    }

    public void setMacAddress(String deviceMac) {
    }

    public void setNUS(boolean isNIUS) {
    }
}
