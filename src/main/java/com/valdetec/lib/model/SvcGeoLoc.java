/*
 * Snapshot of one position for a serving user: longitude and latitude as doubles, bearing and
 * speed as floats, a provider string, a creation date and a list of Long refs. The accessors are
 * plain reads and writes, and the Date and list are stored by reference.
 */
package com.valdetec.lib.model;

import java.util.Date;
import java.util.List;

public class SvcGeoLoc
{
    private long        svcGeoLocId;
    private long        svcUserId;
    /**
     * Longitude is declared before latitude, and both setters take a single double. Each
     * coordinate must go to its own named setter, and nothing checks its range.
     */
    private double      longitude;
    private double      latitude;
    /**
     * bearing and speed are floats, so callers holding doubles must cast them down, which can lose
     * precision.
     */
    private float       bearing;
    private float       speed;
    private String      provider;
    private Date        crtDt;
    /**
     * refs holds boxed Long values, so it can contain null entries, and the list itself is null
     * until setRefs is called.
     */
    private List<Long>  refs;
    
    // Getters
    public
    float       getBearing()
    {
        return bearing;
    }
    
    public
    Date        getCrtDt()
    {
        return crtDt;
    }
    
    public
    double      getLatitude()
    {
        return latitude;
    }
    
    public
    double      getLongitude()
    {
        return longitude;
    }
    
    public
    String      getProvider()
    {
        return provider;
    }
    
    public
    List<Long>  getRefs()
    {
        return refs;
    }
    
    public
    float       getSpeed()
    {
        return speed;
    }
    
    public
    long        getSvcGeoLocId()
    {
        return svcGeoLocId;
    }
    
    public
    long        getSvcUserId()
    {
        return svcUserId;
    }
    
    // Setters
    public
    void    setBearing(float f)
    {
        bearing = f;
    }
    
    public
    void    setCrtDt(Date dt)
    {
        crtDt = dt;
    }
    
    public
    void    setLatitude(double d)
    {
        latitude = d;
    }
    
    public
    void    setLongitude(double d)
    {
        longitude = d;
    }
    
    public
    void    setProvider(String p)
    {
        provider = p;
    }
    
    public
    void    setRefs(List<Long> r)
    {
        refs = r;
    }
    
    public
    void    setSpeed(float f)
    {
        speed = f;
    }
    
    public
    void    setSvcGeoLocId(long id)
    {
        svcGeoLocId = id;
    }
    
    public
    void    setSvcUserId(long id)
    {
        svcUserId = id;
    }
}
