package com.MeltaRa.productWithStores;

/**
 * A store's name, address, phone, distance from the user and map position.
 */
public class Location
{
	private String name;
	private Address address;
	private String phone;
	private Distance distance;
	private GeoPoint location;

	public String getName()
	{
		return name;
	}

	public Address getAddress()
	{
		return address;
	}

	public String getPhone()
	{
		return phone;
	}

	public Distance getDistance()
	{
		return distance;
	}

	public GeoPoint getLocation()
	{
		return location;
	}

	/** Distance from the user, e.g. 1.2 "mi". */
	public static class Distance
	{
		private Double distance;
		private String units;

		public Double getDistance()
		{
			return distance;
		}

		public String getUnits()
		{
			return units;
		}
	}

	/** Map position in degrees. */
	public static class GeoPoint
	{
		private Double latitude;
		private Double longitude;

		public Double getLatitude()
		{
			return latitude;
		}

		public Double getLongitude()
		{
			return longitude;
		}
	}
}
