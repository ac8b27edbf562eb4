/*
 * Mutable holder pairing an int message code and status with two raw byte arrays. Each setter
 * stores the array reference it is given, and each getter returns that same reference, so callers
 * share the arrays instead of getting copies.
 */
package com.valdetec.lib.model;

public class SecMsgReq
{
    private int     msgCode;
    private byte[]  secKey;
    private byte[]  msg;
    private int     status;
    
    // Getters
    public byte[] getMsg()
    {
        return msg;
    }
    public int getMsgCode()
    {
        return msgCode;
    }
    
    public byte[] getSecKey()
    {
        return secKey;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    // Setters
    public void setMsg(byte[] msg)
    {
        this.msg = msg;
    }
    
    public void setMsgCode(int msgCode)
    {
        this.msgCode = msgCode;
    }
    
    public void setSecKey(byte[] secKey)
    {
        this.secKey = secKey;
    }
    
    public void setStatus(int status)
    {
        this.status = status;
    }
}
