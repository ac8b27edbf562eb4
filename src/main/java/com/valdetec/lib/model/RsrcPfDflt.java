/*
 * Holds one set of default profile settings: a ScheduleType availability, a from and to time as
 * Strings, a double rate, int quantity, dur and range values, a zip String, and three int markers.
 * The only constructor takes all eleven values, so an instance can't be made without supplying
 * each of them. After that, every field can still be replaced through its setter. No value is
 * checked, parsed or compared with another one.
 */
package com.valdetec.lib.model;

import com.valdetec.lib.util.Codes.ScheduleType;

/**
 *
 * this class becomes part of the Resource (service provider) Profile Default.
 */

public class RsrcPfDflt {
    private ScheduleType availType;
    /**
     * tmFrm and tmTo are kept as raw Strings, so this class neither parses them nor checks that
     * tmFrm comes before tmTo.
     */
    private String tmFrm;
    private String tmTo;
    private double rate;
    private int quantity;
    /**
     * dur is an int here, while ReqNotice and ReqSvcVw hold their durations as doubles.
     */
    private int dur;
    private int range;
    private String zip;
    private int kidsOk;
    private int petsOk;
    private int toolsIncluded;

    /**
     * Assigns each argument to the field of the same name, in order. Because quantity, dur and
     * range are adjacent int parameters, as are kidsOk, petsOk and toolsIncluded, a caller that
     * swaps two of them still compiles but stores the values in the wrong fields.
     */
    public RsrcPfDflt(ScheduleType availType, String tmFrm, String tmTo, double rate, int quantity, int dur,
            int range, String zip, int kidsOk, int petsOk, int toolsIncluded) {
        this.availType = availType;
        this.tmFrm = tmFrm;
        this.tmTo = tmTo;
        this.rate = rate;
        this.quantity = quantity;
        this.dur = dur;
        this.range = range;
        this.zip = zip;
        this.kidsOk = kidsOk;
        this.petsOk = petsOk;
        this.toolsIncluded = toolsIncluded;
    }

    public ScheduleType getAvailType() {
        return availType;
    }

    public int getDur() {
        return dur;
    }

    public int getKidsOk() {
        return kidsOk;
    }

    public int getPetsOk() {
        return petsOk;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getRange() {
        return range;
    }

    public double getRate() {
        return rate;
    }

    public String getTmFrm() {
        return tmFrm;
    }

    public String getTmTo() {
        return tmTo;
    }

    public int getToolsIncluded() {
        return toolsIncluded;
    }

    public String getZip() {
        return zip;
    }

    public void setAvailType(ScheduleType availType) {
        this.availType = availType;
    }

    public void setDur(int dur) {
        this.dur = dur;
    }

    public void setKidsOk(int kidsOk) {
        this.kidsOk = kidsOk;
    }

    public void setPetsOk(int petsOk) {
        this.petsOk = petsOk;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setTmFrm(String tmFrm) {
        this.tmFrm = tmFrm;
    }

    public void setTmTo(String tmTo) {
        this.tmTo = tmTo;
    }

    public void setToolsIncluded(int toolsIncluded) {
        this.toolsIncluded = toolsIncluded;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
