package com.adventnet.ndr.meta;

/**
 * What a detection watches: an asset in the asset context, a router (its ID kept as the asset ID) in the ROUTER_ID
 * context.
 */
public final class NDRResource
{
	private final Long assetId;
	private final Long context;

	public NDRResource(Long assetId, Long context)
	{
		this.assetId = assetId;
		this.context = context;
	}

	public Long getAssetId()
	{
		return assetId;
	}

	public Long getContext()
	{
		return context;
	}
}
