/*
 * Describes one zone by integer id, description, status and an available-resource string, with
 * value equality over all four fields. equals and hashCode use the same fields, so a Zone works as
 * a HashMap key or HashSet member, though changing a field after insertion changes its hash.
 */
package com.valdetec.lib.model;

import java.util.Objects;

public class Zone {
	private int zoneId;
	private String desc;
	private int status;
	private String availRsrc;
	
	public Zone() {
	}

	public Zone(int zoneId, String desc, int status, String availRsrc) {
		super();
		this.zoneId = zoneId;
		this.desc = desc;
		this.status = status;
		this.availRsrc = availRsrc;
	}
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof admits subclasses as well as Zone itself.
        if (obj instanceof Zone) {
        	Zone zone = (Zone) obj;
            // Compares desc and availRsrc, treating null values as equal only to null.
            if (zone.getZoneId() != zoneId ||
            		!Objects.equals(zone.getDesc(), desc) ||
                    zone.getStatus() != status ||
                    !Objects.equals(zone.getAvailRsrc(), availRsrc)) {
                return false;
            }
            return true;
            
        } else {
            return false;
        }
    }
	
	@Override
	public int hashCode() {
		// Objects.hash boxes the two ints and hashes a null string as 0, which matches equals
		// treating two nulls as equal.
		return Objects.hash(zoneId, desc, status, availRsrc);
	}
	
	public String getAvailRsrc() {
		return availRsrc;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getZoneId() {
		return zoneId;
	}
	
	public void setAvailRsrc(String availRsrc) {
		this.availRsrc = availRsrc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}
}
