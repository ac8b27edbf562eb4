/*
 * Small mutable status holder with an int status, a String statusCode and a String modDt. It can
 * be built empty or with all three values, and each field can be changed later through its setter.
 */
package com.valdetec.lib.model;

public class SaStatus {
    private int status;
    private String statusCode;
    /**
     * modDt is text here, while other classes in this package hold modDt as a Date, so the caller
     * parses or formats it and this class applies no format.
     */
    private String modDt;

    public SaStatus() {}

    public SaStatus(int status, String statusCode, String modDt) {
        this.status = status;
        this.statusCode = statusCode;
        this.modDt = modDt;
    }

    public String getModDt() {
        return modDt;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setModDt(String modDt) {
        this.modDt = modDt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
