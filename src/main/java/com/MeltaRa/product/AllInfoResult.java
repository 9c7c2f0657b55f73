package com.MeltaRa.product;

import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.lang.reflect.Array;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AllInfoResult
{
	// models:
	@Expose
	private Product product;
	private Array mNearbyStores;
	private String mShareUrl;
	private Uri mOriginalUri;

	// product getter, setter:
	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	// nearby stores getter, setter:
	public Array getNearbyStores()
	{
		return mNearbyStores;
	}

	public void setNearbyStores(Array NearbyStores)
	{
		this.mNearbyStores = NearbyStores;
	}

	// share url getter, setter:
	public String getShareUrl()
	{
		return mShareUrl;
	}

	public void setShareUrl(String vURLString)
	{
		this.mShareUrl = vURLString;
	}

	// original URI getter, setter:
	public Uri getOriginalUri()
	{
		return mOriginalUri;
	}

	public void setOriginalUri(Uri vOriginalUriString)
	{
		this.mOriginalUri = vOriginalUriString;
	}

	// return data from this object as string:
	@Override
	public String toString()
	{
		// Reflection prints every field, including the ones Gson skips.
		return ToStringBuilder.reflectionToString(this);
	}
}
