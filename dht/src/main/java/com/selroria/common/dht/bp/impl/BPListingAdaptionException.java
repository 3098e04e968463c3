/*
 * Checked exception with a message and optional cause; package-private constructors limit creation
 * to this package.
 */
package com.selroria.common.dht.bp.impl;

public class BPListingAdaptionException extends Exception
{
	private static final long	serialVersionUID	= 859247462634236326L;

	BPListingAdaptionException(final String s)
	{
		super(s);
	}

	BPListingAdaptionException(final String s, final Exception e)
	{
		super(s, e);
	}
}
