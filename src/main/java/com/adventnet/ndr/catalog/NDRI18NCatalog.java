package com.adventnet.ndr.catalog;

import java.util.ResourceBundle;

/**
 * The module's messages, from the bundle com/adventnet/ndr/i18n/NDRResources. A key the bundle lacks is returned
 * as it is, so links and plain text pass through.
 */
public final class NDRI18NCatalog
{
	private static final NDRI18NCatalog INSTANCE = new NDRI18NCatalog();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.adventnet.ndr.i18n.NDRResources");

	private NDRI18NCatalog()
	{
	}

	public static NDRI18NCatalog getInstance()
	{
		return INSTANCE;
	}

	public String getString(String key)
	{
		return key != null && bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
