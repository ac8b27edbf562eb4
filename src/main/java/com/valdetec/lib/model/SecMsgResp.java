/*
 * Same shape as the byte-array request holder, but the key and message are Strings. Every field
 * keeps its Java default (0 or null) until its setter is called, and nothing checks or converts
 * the values.
 */
package com.valdetec.lib.model;

public class SecMsgResp
{
    private int     msgCode;
    private String  secKey;
    private String  msg;
    private int     status;
    
    // Getters
    public String getMsg()
    {
        return msg;
    }
    public int getMsgCode()
    {
        return msgCode;
    }
    
    public String getSecKey()
    {
        return secKey;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    // Setters
    public void setMsg(String msg)
    {
        this.msg = msg;
    }
    
    public void setMsgCode(int msgCode)
    {
        this.msgCode = msgCode;
    }
    
    public void setSecKey(String secKey)
    {
        this.secKey = secKey;
    }
    
    public void setStatus(int status)
    {
        this.status = status;
    }
}
