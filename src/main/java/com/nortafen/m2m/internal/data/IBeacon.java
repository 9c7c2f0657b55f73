/*
 * Holds a beacon's identity (proximity UUID, major, minor, MAC address) together with its signal
 * readings and a sighting count and time. It is built either from text through Field.applyValue or
 * from a scanned beacon object. equals and hashCode use only the identity fields, so sightings of
 * one beacon that differ in rssi, count or timestamp compare equal and collapse to one entry in
 * hash sets and maps. Every path that sets the UUID uppercases it, so values from text and from
 * scans match.
 */
package com.nortafen.m2m.internal.data;

import java.io.Serializable;

public class IBeacon implements Serializable
{
	private static final long serialVersionUID = 6177104401823400603L;

	public static enum Field
	{
		proximity_uuid, //
		major, //
		minor;

		/**
		 * "null" becomes null, which clears the UUID but makes major or minor parsing throw. Major
		 * and minor are parsed as long and cast to int, which keeps only the low 32 bits:
		 * "4294967297" gives 1.
		 */
		public void applyValue(String text, IBeacon beacon)
		{
			if ("null".equals(text))
				text = null;
			switch (this)
			{
			case proximity_uuid:
				beacon.proximityUuid = text == null ? null : text.toUpperCase();
				break;
			case major:
				beacon.major = (int) Long.parseLong(text);
				break;
			case minor:
				beacon.minor = (int) Long.parseLong(text);
				break;
			default:
				break;
			}
		}
	}

    private long timestamp;

    private long count;
    /**
     * The -1 values mark major and minor as not yet set. The count starts at 1 for the first
     * sighting.
     */
    public IBeacon()
    {
        major = -1;
        minor = -1;
        count = 1;
    }

    /**
     * The scanned beacon's UUID must be non-null, or toUpperCase throws.
     */
    public IBeacon(final com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon beacon)
    {
        proximityUuid = beacon.getProximityUuid().toUpperCase();
        major = beacon.getMajor();
        minor = beacon.getMinor();
        txPower = beacon.getTxPower();
        rssi = beacon.getRssi();
        macAddress = beacon.getBluetoothAddress();
        count = 1;
    }

    private String proximityUuid;

    private int major;

    private int minor;

    private int rssi;

	private int txPower;

    private String macAddress;

    /**
     * Returns the XOR of the four identity parts. Equal major and minor values cancel out, so with
     * the same UUID and MAC, major 3/minor 3 hashes the same as major 5/minor 5, and equals must
     * still compare the fields.
     */
    @Override
    public int hashCode()
    {
        return (this.proximityUuid == null ? 0 : this.proximityUuid.hashCode()) ^ this.major ^ this.minor ^ (this.macAddress == null ? 0 : this.macAddress.hashCode());
    }

    private static boolean sameText(final String a, final String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object that)
    {
        if (that instanceof IBeacon && that.hashCode() == this.hashCode())
        {
            final IBeacon that_beacon = (IBeacon) that;
            return that_beacon.getMajor() == this.getMajor() && that_beacon.getMinor() == this.getMinor() && sameText(that_beacon.getProximityUuid(), this.getProximityUuid()) && sameText(that_beacon.getMacAddress(), this.getMacAddress());
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "i.b{" + this.proximityUuid + "-" + this.major + "-" + this.minor + "-" + this.macAddress + "}";
    }

	public String getProximityUuid()
	{
		return this.proximityUuid;
	}

	/**
	 * Uppercases like the other paths do, so a null argument throws.
	 */
	public void setProximityUuid(final String proximityUuid)
	{
		this.proximityUuid = proximityUuid.toUpperCase();
	}

	public int getMajor()
	{
		return this.major;
	}

	public void setMajor(final int major)
	{
		this.major = major;
	}

	public int getMinor()
	{
		return this.minor;
	}

	public void setMinor(final int minor)
	{
		this.minor = minor;
	}

	public int getRssi()
	{
		return this.rssi;
	}

	public int getTxPower()
	{
		return this.txPower;
	}

	public String getMacAddress()
	{
		return this.macAddress;
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getCount()
	{
		return this.count;
	}

	public void setCount(final long count)
	{
		this.count = count;
	}
}
