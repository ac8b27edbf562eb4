/*
 * Holds one set of default requirement values: an age range, Gender and EducationLevel enums from
 * Codes, int markers, an int dtOffset, an availTm String, a double rate, and int dur and quantity
 * values. Every field has a getter but there are no setters, so the values set by the constructor
 * can't be changed afterwards through this class.
 */
package com.valdetec.lib.model;

import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.Gender;

public class RsrcReqDflt {
    private int minAge;
    private int maxAge;
    private Gender genderType;
    private EducationLevel edType;
    private int cert;
    private int kidsOk;
    private int petsOk;
    private int toolsIncluded;
    private int dtOffset;
    private String availTm;
    private double rate;
    private int dur;
    private int quantity;

    /**
     * Leaves every int at 0, rate at 0.0, and genderType, edType and availTm at null, and these
     * values then stay fixed because the class has no setters.
     */
    public RsrcReqDflt() {}

    /**
     * Stores all thirteen arguments as given. minAge is not compared with maxAge, and several int
     * parameters sit side by side, so the argument order must match the parameter list exactly.
     */
    public RsrcReqDflt(int minAge, int maxAge, Gender genderType, EducationLevel edType, int cert, int kidsOk,
            int petsOk, int toolsIncluded, int dtOffset, String availTm, double rate, int dur, int quantity) {
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.genderType = genderType;
        this.edType = edType;
        this.cert = cert;
        this.kidsOk = kidsOk;
        this.petsOk = petsOk;
        this.toolsIncluded = toolsIncluded;
        this.dtOffset = dtOffset;
        this.availTm = availTm;
        this.rate = rate;
        this.dur = dur;
        this.quantity = quantity;
    }

    public String getAvailTm() {
        return availTm;
    }

    public int getCert() {
        return cert;
    }

    public int getDtOffset() {
        return dtOffset;
    }

    public int getDur() {
        return dur;
    }

    public EducationLevel getEdType() {
        return edType;
    }

    public Gender getGenderType() {
        return genderType;
    }

    public int getKidsOk() {
        return kidsOk;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getPetsOk() {
        return petsOk;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getRate() {
        return rate;
    }

    public int getToolsIncluded() {
        return toolsIncluded;
    }
}
