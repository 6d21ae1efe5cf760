/*
 * Holds one heart-rate row as plain fields, each with a getter and setter. The full constructor
 * fills every field except ID, which stays 0 until setID is called.
 */
package com.dallatec.ecgpatch.models;

/**
 * One row of hr_table: the heart rate of a stored record with its symptoms, mode, note, gain and
 * battery.
 */
public class HRModel {
    private int ID;
    /**
     * The array is held by reference: the constructor, setAlarm and getAlarm all share the
     * caller's array, so a change on either side shows on the other.
     */
    private boolean[] alarm;
    private int mode;
    private String note;
    private int HR;
    private long time;
    private float scale;
    private int battery;

    public HRModel() {
    }

    /**
     * The arguments come in a different order from the fields: mode, alarm, time, note, HR, scale,
     * battery.
     */
    public HRModel(int mode, boolean[] alarm, long time, String note, int HR, float scale, int battery) {
        this.mode = mode;
        this.alarm = alarm;
        this.time = time;
        this.note = note;
        this.HR = HR;
        this.scale = scale;
        this.battery = battery;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public boolean[] getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean[] alarm) {
        this.alarm = alarm;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getHR() {
        return HR;
    }

    public void setHR(int HR) {
        this.HR = HR;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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
}
