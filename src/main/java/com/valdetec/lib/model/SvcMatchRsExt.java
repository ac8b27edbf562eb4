/*
 * Extends the match record with descriptive fields for the serving side: a name, an int sex code,
 * an age, location text and a credentials string. The inherited match fields stay private in the
 * parent and are reached through its accessors, while these additions are plain fields with no
 * validation.
 */
package com.valdetec.lib.model;

public class SvcMatchRsExt extends SvcMatchRs
{
    private String  svcName;
    private int     sex;
    private int     age;
    private String  loc;
    private String  svcCreds; /* Service credentials */
    
    public int getAge()
    {
        return age;
    }
    
    public String getLoc()
    {
        return loc;
    }
    
    public int getSex()
    {
        return sex;
    }
    
    public String getSvcCreds()
    {
        return svcCreds;
    }
    
    public String getSvcName()
    {
        return svcName;
    }
    
    public void setAge(int a)
    {
        age = a;
    }
    
    public void setLoc(String loc)
    {
        this.loc = loc;
    }
    
    public void setSex(int sex)
    {
        this.sex = sex;
    }
    
    public void setSvcCreds(String creds)
    {
        svcCreds = creds;
    }
    
    public void setSvcName(String name)
    {
        svcName = name;
    }
}
