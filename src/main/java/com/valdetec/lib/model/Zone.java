package com.valdetec.lib.model;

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
        if (obj instanceof Zone) {
        	Zone zone = (Zone) obj;
            // Calls equals on the argument's desc and availRsrc. An argument built with Zone(), or
            // with either set to null, makes this throw NullPointerException.
            if (zone.getZoneId() != zoneId ||
            		!zone.getDesc().equals(desc) ||
                    zone.getStatus() != status ||
                    !zone.getAvailRsrc().equals(availRsrc)) {
                return false;
            }
            return true;
            
        } else {
            return false;
        }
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
