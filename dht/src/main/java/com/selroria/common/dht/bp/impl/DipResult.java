/*
 * Holds one lookup step's outcome: the raw items, the listings that passed filtering, and whether
 * it came from the completed lookup. Null items mark an invalid result, as in the shared EMPTY,
 * which has zero counts.
 */
package com.selroria.common.dht.bp.impl;

import java.util.List;

class DipResult {
	final List items;
	final List listings;
	boolean isFinal;

	static final DipResult EMPTY = new DipResult(null, null);

	
	public DipResult(List items, List listings)
	{
		super();
		this.items = items;
		this.listings = listings;
	}
	
	public DipResult(List items, List listings, boolean isFinal)
	{
		this(items, listings);
		this.isFinal = isFinal; 
	}
	
	final boolean isValid()
	{
		return items != null;
	}

	final int itemCount()
	{
		return items == null ? 0 : items.size();
	}
	
	final boolean hasItems()
	{
		return (items != null) && !items.isEmpty(); 
	}

	final boolean hasListings()
	{
		return listings != null && !listings.isEmpty(); 
	}

	final int listingCount()
	{
		return listings == null ? 0 : listings.size(); 
	}
}
