/*
 * Publishes, removes and looks up signed listings for an identity in a DHT, and caches what
 * lookups return. A lookup first checks the shared cache. On a miss it runs a DipTask, either
 * inline or on a worker thread polled every 300 ms, and turns each raw DHT value set into listings
 * that are cached and filtered. Filtering applies the caller's filter and then postProcess, which
 * drops duplicate certificates, prefers verified and then Selroria-verified listings, and may
 * reduce them to the latest one. Cache reads copy a list under that list's own monitor, the same
 * monitor cacheListings holds while appending.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.VerificationMode;
import com.selroria.common.certificate.CACertificateNotAvailableException;
import com.selroria.common.certificate.CertificateManager;
import com.selroria.common.dht.DHT;
import com.selroria.common.dht.LookupCallback;
import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.Signer;
import com.selroria.common.dht.bp.Listing;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.dht.bp.ListingService;
import com.selroria.common.dht.bp.filter.ListingFilter;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.thread.ThreadService;
import com.selroria.common.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ow.dht.ValueInfo;

public class ListingManager implements ListingService
{
	static final Logger logger = Logger.getLogger(ListingManager.class);

	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
	private static DateFormat dateFormat = null;

	final DHT dht;

	/**
	 * Upper bound, in milliseconds, on the TTL of published items; used as is for listings that
	 * are not BPListingRecord.
	 */
	private final long maxAge;
	private final ListingMap listingCache;
	/**
	 * Guards the read-then-put sequences in cacheListings, so two threads cannot both see a
	 * missing entry and overwrite each other's list.
	 */
	private final Object lock = new Object();
	/**
	 * When true, lookups use dipFastTrack, which polls partial results from a background task;
	 * otherwise dipSingle runs the task on the calling thread.
	 */
	private final boolean fastTrack;

	/**
	 * Throws IllegalArgumentException for a null DHT; maxAge is compared with certificate times in
	 * milliseconds, so it must be given in milliseconds.
	 */
	public ListingManager(DHT dht, long maxAge, boolean fastTrack)
	{
		this.dht = dht;
		if (dht == null)
		{
			throw new IllegalArgumentException("Null DHT");
		}

		this.maxAge = maxAge;
		this.fastTrack = fastTrack;
		// The cache is shared across instances because ListingMap is obtained through sharedInstance
		// rather than created here.
		listingCache = ListingMap.sharedInstance();
	}

	/**
	 * Stores the encoded listing under id with a TTL clamped to the certificate's remaining
	 * validity, passing the listing's public key bytes as the removal secret that remove sends
	 * too. An expired or unparsable certificate makes clampedLifetime throw before anything is
	 * put; put failures are logged and rethrown.
	 */
	public void publish(UnifiedID id, Listing listing, Signer signer)
	{
		IDHTItem dhtItem = BPListingCodec.getInstance().toItem(listing, 600000, signer);
		byte[] removalSecret = BPListingCodec.getInstance().publicKeyOf(listing);
		long ttl = clampedLifetime(listing);
		try
		{
			dht.put(id, dhtItem, ttl, removalSecret);
			logger.info("Identity " + id.toString() + " updated with " + StringUtil.toString(listing, 60));
		}
		catch (Exception e)
		{
			logger.warn("Listing update exception for " + id + ", " + StringUtil.toString(listing, 60), e);
			throw e;
		}
	}

	// override @maxAge, use the min of maxAge and certLifetime
	private long clampedLifetime(Listing listing)
	{
		// Example: maxAge 3600000 and a certificate expiring in 600000 ms give a TTL of 600000; a
		// certificate past notAfter gives a negative lifetime and a BPListingAdaptionException,
		// rethrown unchecked.
		try
		{
			long certLifetime = certLifetime(listing);
			if (certLifetime < 0)
			{
				throw new BPListingAdaptionException("Expired certificate: " + listing);
			}

			return Math.min(maxAge, certLifetime);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	private long certLifetime(Listing listing)
	{
		// Null and non-BPListingRecord listings fall through with maxAge, so clampedLifetime
		// returns maxAge for them.
		long certLifetime = maxAge;
		if (listing != null && listing instanceof BPListingRecord)
		{
			byte[] cert = ((BPListingRecord) listing).getCertificate();
			try
			{
				X509Certificate certificate = CertificateService.getInstance().parse(cert);
				certLifetime = certificate.getNotAfter().getTime() - System.currentTimeMillis();
			}
			catch (Exception e)
			{
				logger.warn("Invalid cert in listing: " + listing);
				// -1 makes clampedLifetime reject the listing exactly like an expired certificate.
				certLifetime = -1;
			}
		}

		return certLifetime;
	}

	/**
	 * Builds the item the same way as publish but with 0 in place of 600000, and sends the same
	 * public-key secret; DHT exceptions are neither caught nor logged here.
	 */
	public void remove(UnifiedID id, Listing listing, Signer signer)
	{
		IDHTItem dhtItem = BPListingCodec.getInstance().toItem(listing, 0, signer);
		byte[] removalSecret = BPListingCodec.getInstance().publicKeyOf(listing);
		dht.remove(id, dhtItem, removalSecret);
		logger.info("Listing removed for identity " + id.toString() + ": " + StringUtil.toString(listing, 60));
	}

	public List dip(UnifiedID id, ListingFilter filter) throws IOException
	{
		// A negative timeout makes dipOnce fall back to its 120000 ms default.
		return dipWithTimeout(id, filter, -1);
	}

	/**
	 * Only a cache miss contacts the DHT; a hit, including a cached negative result, is just
	 * filtered. The caller never gets null: a null from dipOnce becomes an empty list.
	 */
	public List dipWithTimeout(UnifiedID id, ListingFilter filter, int timeout) throws IOException
	{
		assert filter != null;

		List<Listing> result = null;

		// check cached Listings
		List<Listing> listings = getCachedListings(id);

		// if cachedListings is null, dip to check for new Listings
		if (listings == null)
		{
			result = dipOnce(id, filter, timeout);
		}
		else
		{
			// A cached Collections.EMPTY_LIST reaches filterRaw and yields an empty result, so an
			// identity known to have no listings is not looked up again.
			result = filterListings(listings, filter);
			assert result != null;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Obtained " + (result == null ? 0 : result.size()) + " listings: " + id);
		}

		return result == null ? Collections.emptyList() : result;
	}

	private List dipOnce(UnifiedID id, ListingFilter filter, int timeout)
	{
		// Zero or negative means no caller limit; 120000 ms is used instead.
		if (timeout <= 0)
		{
			timeout = 120000;
		}

		if (logger.isDebugEnabled())
		{
			Calendar dueTime = Calendar.getInstance();
			dueTime.add(Calendar.MILLISECOND, timeout);
			logger.debug("Dipping identity: " + id + ", due: " + dueTime.getTime());
		}

		DipResult result = fastTrack ? dipFastTrack(id, filter, timeout) : dipSingle(id, filter, timeout);
		// No items, whether the invalid EMPTY or a lookup that returned an empty set, is reported
		// as null.
		if (!result.isValid() || !result.hasItems())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("No raw listing found: " + id);
			}
			return null;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug((result.isFinal ? "Final" : "FastTrack") + " " + id + ": raw=" + result.itemCount() + ", accept=" + result.listingCount());
		}

		// May be empty when raw items existed but none passed filtering.
		return result.listings;
	}

	/**
	 * Runs the task without a collector, so only the task's final state.listings is used. An
	 * interruption the task recorded is rethrown, and a failure while filtering is logged and
	 * yields EMPTY.
	 */
	private DipResult dipSingle(UnifiedID id, ListingFilter filter, int timeout)
	{
		DipState state = new DipState();
		Runnable dipTask = newDipTask(id, state, null, timeout);
		dipTask.run();
		assert state.isDone();

		checkInterrupted(state);

		if (state.listings != null)
		{
			try
			{
				return new DipResult(state.listings, filterRaw(state.listings, filter), true);
			}
			catch (Exception e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Error processing listings: " + state.listings, e);
				}
			}
		}
		return DipResult.EMPTY;
	}

	/**
	 * Submits the task to ThreadService, waits 300 ms, then polls the collector every 300 ms until
	 * the task is done or the deadline passes. Each set not yet merged is processed and merged
	 * into result, and only valid results count down topN.
	 */
	private DipResult dipFastTrack(UnifiedID id, ListingFilter filter, int timeout)
	{
		try
		{
			DipResult result = DipResult.EMPTY;
			// Stop rule below, worked through: two valid results with at least one accepted
			// listing end polling after the second; with none accepted, polling goes on until topN
			// reaches -2, that is four valid results.
			int topN = 2;
			long deadline = System.currentTimeMillis() + timeout;

			DipState state = new DipState();
			ItemCollector collector = new ItemCollector(id);
			Runnable dipTask = newDipTask(id, state, collector, timeout);
			ThreadService.getInstance().submit(dipTask);

			Serializable item = null;
			long period = 300;
			Thread.sleep(period);
			List mergedItems = new ArrayList(topN);

			while (!state.isDone() && deadline > System.currentTimeMillis())
			{
				Thread.sleep(period);
				// A null poll, or a set already merged (compared by identity), is skipped so one
				// collector result is never merged twice.
				if ((item = collector.takeResult()) == null || containsInstance(mergedItems, item))
				{
					continue;
				}

				DipResult itemResult = processItem(item, id, filter);
				// Invalid results, such as a value that is not a Set of ValueInfo, do not count
				// toward topN.
				if (!itemResult.isValid())
				{
					continue;
				}

				--topN;
				// An empty set counts toward topN but is not recorded in mergedItems.
				if (itemResult.itemCount() > 0)
				{
					mergedItems.add(item);
				}

				result = mergeResults(result, itemResult);
				if (topN <= 0 && (result.listingCount() > 0 || topN + 2 <= 0))
				{
					break;
				}
			}

			// If polling ended by deadline or by the stop rule while the task still runs, the
			// merged partial result is returned with isFinal false.
			if (state.isDone())
			{
				checkInterrupted(state);
				if (state.listings != null)
				{
					// If the final item was already merged during polling, the result is only
					// marked final instead of being filtered again (as a copy: it may be the shared EMPTY).
					if (containsInstance(mergedItems, state.matches))
					{
						result = new DipResult(result.items, result.listings, true);
					}
					else
					{
						try
						{
							List rawListings = state.listings;
							// The task's final listings are filtered and merged with what polling
							// collected; a filtering failure leaves the polled result unchanged.
							result = mergeResults(result, new DipResult(rawListings, filterRaw(rawListings, filter), true));
						}
						catch (Exception e)
						{
							if (logger.isDebugEnabled())
							{
								logger.debug("Error processing listings: " + state.listings, e);
							}
						}
					}
				}
			}

			return result;
		}
		catch (Throwable t)
		{
			// InterruptedException from Thread.sleep and any interruption from checkInterrupted
			// leave here unchanged through sneakyThrow, without being declared.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows, unchanged, the throwable the dip task stored in state; both callers reach it only
	 * once the task is done.
	 */
	private void checkInterrupted(DipState state)
	{
		Throwable ex = state.interruption;
		if (ex != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("dip thread interrupted, aborting");
			}
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Compares by identity, not equals, so an equal but distinct set from another response still
	 * counts as new; null never matches.
	 */
	private boolean containsInstance(List items, Object item)
	{
		for (Object itm : items)
		{
			if (itm != null && itm == item)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A side that is invalid or has no accepted listings is dropped, raw items included, and the
	 * other is returned as is. Otherwise raw items are concatenated and deduplicated by
	 * certificate, listings are concatenated and run through postProcess again, and the result is
	 * final if either input is.
	 */
	private DipResult mergeResults(DipResult result0, DipResult result1)
	{
		if (!result1.isValid() || !result1.hasListings())
		{
			return result0;
		}

		if (!result0.isValid() || !result0.hasListings())
		{
			return result1;
		}

		List allItems = new ArrayList();
		allItems.addAll(result0.items);
		allItems.addAll(result1.items);
		List trimItems = removeDuplicates(allItems);

		List allListings = new ArrayList();
		allListings.addAll(result0.listings);
		allListings.addAll(result1.listings);
		try
		{
			allListings = postProcess(allListings);
		}
		catch (CACertificateNotAvailableException e)
		{
			// Without the CA certificate the unprocessed concatenation of listings is kept.
			e.printStackTrace();
		}

		return new DipResult(trimItems, allListings, result0.isFinal | result1.isFinal);
	}

	private Runnable newDipTask(UnifiedID id, DipState state, LookupCallback callback, int timeout)
	{
		return new DipTask(this, state, id, callback, timeout);
	}

	/**
	 * Expects a Set of ValueInfo. Anything else, or an element that is not a ValueInfo, ends in a
	 * caught ClassCastException and the invalid EMPTY. Non-empty raw listings are cached before
	 * filtering, so later dips for the id use the cache even if filtering throws.
	 */
	private DipResult processItem(Serializable item, UnifiedID id, ListingFilter filter)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Process item: " + item);
		}

		List<Listing> rawListings = null;
		List<Listing> filtereds = null;
		Set itemSet = null;

		try
		{
			// special case where dipcallback return non-set object
			itemSet = (Set) item;

			rawListings = toListings(itemSet);
			if (rawListings != null)
			{
				if (rawListings.isEmpty())
				{ // negative result
					// Empty but valid: dipFastTrack counts it as an answer, and this method does
					// not cache it.
					filtereds = Collections.emptyList();
				}
				else
				{
					cacheListings(id, rawListings);
					filtereds = filterRaw(rawListings, filter);
				}
			}
		}
		catch (ClassCastException e)
		{
			if (logger.isDebugEnabled()) logger.debug("Discard ill-format BP item: " + item, e);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled()) logger.debug("Error processing BP item: " + item, e);
		}

		return rawListings == null ? DipResult.EMPTY : new DipResult(rawListings, filtereds);
	}

	/**
	 * Returns null when nothing is cached, the shared EMPTY_LIST marker for a negative result, or
	 * a snapshot copied under the cached list's monitor, which cacheListings also holds while
	 * appending.
	 */
	private List getCachedListings(UnifiedID id)
	{
		List cachedListings = (List) listingCache.get(id);
		if (cachedListings == null)
		{
			return null;
		}

		// The marker is never appended to, because cacheListings replaces any empty entry, so it
		// needs no copy.
		if (cachedListings == Collections.EMPTY_LIST)
		{
			return cachedListings;
		}

		// return a copy of list to avoid CompcurrentModificationException 
		List result = null;
		synchronized (cachedListings)
		{
			result = new ArrayList(cachedListings);
		}
		return result;
	}

	/**
	 * An empty list is stored as the negative marker only when no entry exists, so it never hides
	 * real listings. A non-empty list replaces a missing or empty entry with a mutable copy, or is
	 * appended to the existing list; repeated dips therefore pile up duplicates that
	 * removeDuplicates collapses by certificate when read.
	 */
	void cacheListings(UnifiedID id, List listings)
	{
		assert (listings != null);
		if (listings.isEmpty())
		{ // negative result
			synchronized (lock)
			{
				if (listingCache.get(id) == null)
				{
					listingCache.put(id, Collections.EMPTY_LIST);
				}
			}
			return;
		}

		boolean doSecondPut = false;
		List cached = null;
		synchronized (lock)
		{
			cached = (List) listingCache.get(id);
			// isEmpty also matches the immutable EMPTY_LIST marker, which is replaced here by a
			// fresh ArrayList rather than appended to.
			if (cached == null || cached.isEmpty())
			{
				listingCache.put(id, new ArrayList(listings));
			}
			else
			{
				listingCache.put(id, cached);
				doSecondPut = true;
			}
		}

		if (doSecondPut)
		{
			assert (cached != null);
			// lock cached collection to avoid copy exception from get
			synchronized (cached)
			{
				cached.addAll(listings);
			}
		}
	}

	/**
	 * Returns null only for a null set; an element that is not a ValueInfo throws
	 * ClassCastException to the caller. Values the codec decodes to null or rejects with
	 * BPListingAdaptionException are skipped, so the result can be empty for a non-empty set.
	 */
	static List toListings(Set itemSet)
	{
		if (itemSet == null)
		{
			return null;
		}

		List listings = new ArrayList();
		for (Object itm : itemSet)
		{
			ValueInfo valueInfo = (ValueInfo) itm;
			Listing rawListing = null;
			try
			{
				rawListing = BPListingCodec.getInstance().fromItem(valueInfo.getValue());
				if (rawListing != null)
				{
					listings.add(rawListing);
				}
			}
			catch (BPListingAdaptionException e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Discard ill-format DHT item: " + valueInfo.getValue(), e);
				}
			}
		}

		return listings;
	}

	/**
	 * Copies under the list's monitor because cacheListings may be appending to this cached list
	 * while it is read.
	 */
	private static List filterListings(List listings, ListingFilter filter)
	{
		if (listings == null)
		{
			return null;
		}

		// return a copy of list to avoid CompcurrentModificationException
		List result = null;
		synchronized (listings)
		{
			result = new ArrayList(listings);
		}

		return filterRaw(result, filter);
	}

	/**
	 * Skips null entries, and a null filter accepts every listing. A
	 * CACertificateNotAvailableException from the filter aborts the whole call, while any other
	 * exception only drops that listing; accepted listings then go through postProcess.
	 */
	private static List filterRaw(List listings, ListingFilter filter)
	{
		assert (listings != null);
		if (listings.isEmpty())
		{
			return Collections.emptyList();
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Processing " + listings.size() + " raw listings");
		}

		List result = new ArrayList();
		for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
		{
			Listing listing = (Listing) itmIter.next();
			if (listing == null)
			{
				continue;
			}
			try
			{
				if (filter == null || filter.accept(listing))
				{
					result.add(listing);
				}
			}
			catch (CACertificateNotAvailableException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				logger.error("Error filtering, ignore listing " + listing, e);
			}
		}

		logListings("after initial filtering", result);
		if (result.isEmpty())
		{
			return Collections.emptyList();
		}

		// Filtering
		return postProcess(result);
	}

	/**
	 * The stage order matters: duplicates are removed first, then unverified listings, then
	 * non-selroria ones, and only then is the latest kept. Each stage returns an immutable empty list
	 * when nothing remains.
	 */
	private static List postProcess(List listings)
	{
		List result = listings;
		// remove duplicates
		result = removeDuplicates(result);
		logListings("after filter duplicate", result);
		if (result.isEmpty())
		{
			return Collections.emptyList();
		}

		// only keep verified Listigs if there is at least a verified listing
		result = keepVerified(result);
		logListings("after filter non verified", result);
		if (result.isEmpty())
		{
			return Collections.emptyList();
		}

		// prefer selroria verified listings, else keep self verified ones
		result = keepSelroriaVerified(result);
		logListings("after filter self", result);
		if (result.isEmpty())
		{
			return Collections.emptyList();
		}

		// only keep the latest verified listings
		result = keepLatest(result);
		logListings("after filter duplicate selroria verifications", result);

		return result;
	}

	/**
	 * Returns a new list holding only the verified listings if at least one exists, otherwise all
	 * of them. Example: [verified A, unverified B] gives [A]; [unverified B, unverified C] gives
	 * both.
	 */
	private static List keepVerified(List listings)
	{
		List result = new ArrayList();

		boolean hasVerified = false;

		for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
		{
			Listing listing = (Listing) itmIter.next();
			if (!isVerified(listing))
			{
				continue;
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("At least one verified listing found.");
			}
			hasVerified = true;
			break;
		}
		if (hasVerified)
		{
			for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
			{
				Listing listing = (Listing) itmIter.next();
				if (isVerified(listing))
				{
					result.add(listing);
				}
			}
		}
		else
		{
			// keeps self-claimed
			result.addAll(listings);
		}

		return result;
	}

	/**
	 * Verified means a BPListingRecord with at least one verification certificate; any other
	 * Listing type is unverified.
	 */
	private static boolean isVerified(Listing listing)
	{
		if (listing instanceof BPListingRecord)
		{
			return !((BPListingRecord) listing).getVerificationCertificates().isEmpty();
		}

		return false;
	}

	/**
	 * Lists of zero or one element come back as the same object, unfiltered. Longer lists drop
	 * non-BPListingRecord entries and keep, per certificate byte content, the listing with the
	 * greater timestamp, the first seen winning on equal timestamps. The output follows HashMap
	 * iteration order, not input order.
	 */
	private static List removeDuplicates(List listings)
	{
		if (listings.size() <= 1)
		{
			return listings;
		}

		List result = new ArrayList();
		HashMap certMap = new HashMap();
		for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
		{
			Listing listing = (Listing) itmIter.next();
			if (!(listing instanceof BPListingRecord))
			{
				continue;
			}

			// remove duplicated listings
			byte[] cert = ((BPListingRecord) listing).getCertificate();
			ow.dht.ByteArray certKey = new ow.dht.ByteArray(cert);
			Listing existingListing = (Listing) certMap.get(certKey);
			if (existingListing == null)
			{
				certMap.put(certKey, listing);
				continue;
			}

			if (listing.getTimestamp() - existingListing.getTimestamp() > 0)
			{
				certMap.put(certKey, listing);
				continue;
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("Duplicate older listing found, ignoring it.");
			}
		}

		result.addAll(certMap.values());
		return result;
	}

	/**
	 * Only the first listing decides. If it is a Selroria-verified BPListingRecord, one listing is
	 * returned: the one whose first verification certificate has the latest notBefore, the larger
	 * timestamp breaking ties. Otherwise a copy of the whole list is returned, and a CA lookup
	 * failure counts as not Selroria verified.
	 */
	private static List keepLatest(List listings)
	{
		List result = new ArrayList();
		Listing latest = null;

		// pick the latest selroria verified listing.
		if (listings.size() > 0 && isVerified((Listing) listings.get(0)))
		{
			boolean isSelroriaVerified = false;
			try
			{
				Listing listing = (Listing) listings.get(0);
				isSelroriaVerified = listing instanceof BPListingRecord &&
						com.selroria.common.dht.bp.ListingVerifier.isSelroriaVerified((BPListingRecord) listing);
			}
			catch (CACertificateNotAvailableException e)
			{
				logger.error("Error", e);
			}
			if (isSelroriaVerified)
			{
				for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
				{
					Listing cur = (Listing) itmIter.next();
					if (!(cur instanceof BPListingRecord))
					{
						continue;
					}
					if (latest == null)
					{
						latest = cur;
					}
					else
					{
						if (logger.isDebugEnabled())
						{
							StringBuffer buf = new StringBuffer();
							buf.append("\n\nComparing listing ").append(describe("", (BPListingRecord) latest)).append(
									"\nto listing ").append(describe("", (BPListingRecord) cur)).append("\n\n");
							logger.debug(buf.toString());
						}
						int cmp = compareNotBefore(
								(byte[]) ((BPListingRecord) cur).getVerificationCertificates().iterator().next(),
								(byte[]) ((BPListingRecord) latest).getVerificationCertificates().iterator().next());
						// compareNotBefore returns 1 when cur's certificate starts later, and -1
						// on any parse or verification failure, so in that case the current latest
						// stays.
						if (cmp == 0)
						{
							// if both cert are latest, pick the listing with latest time 
							if (cur.getTimestamp() > latest.getTimestamp())
							{
								latest = cur;
							}
						}
						else if (cmp == 1)
						{
							latest = cur;
						}
					}
					if (logger.isDebugEnabled())
					{
						logger.debug(describe("Setting latest listing", (BPListingRecord) latest));
					}
				}

				// The first entry is a verified BPListingRecord, so the loop sets latest on its
				// first pass and it is never null here.
				result.add(latest);
				return result;
			}
		}

		// return existing listings
		result.addAll(listings);
		return result;
	}

	// prefer Selroria verified listings, falling back to self verified ones
	private static List keepSelroriaVerified(List listings)
	{
		// A CA lookup failure ends the scan, keeping the Selroria-verified listings found so far.
		// If none were found, the self-verified ones are used, which may leave the list empty.
		// Listings kept as Selroria verified get VerificationMode.SELRORIA set in place.
		List result = new ArrayList();

		try
		{
			for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
			{
				Listing listing = (Listing) itmIter.next();
				if (listing instanceof BPListingRecord
						&& com.selroria.common.dht.bp.ListingVerifier.isSelroriaVerified((BPListingRecord) listing))
				{
					result.add(listing);
				}
			}
		}
		catch (CACertificateNotAvailableException e)
		{
			logger.error("Error", e);
		}
		if (result.isEmpty())
		{
			for (Iterator itmIter = listings.iterator(); itmIter.hasNext(); )
			{
				Listing listing = (Listing) itmIter.next();
				if (listing instanceof BPListingRecord
						&& com.selroria.common.dht.bp.ListingVerifier.isSelfVerified((BPListingRecord) listing))
				{
					result.add(listing);
				}
			}

			if (logger.isDebugEnabled())
			{
				logger.debug(result.size() + " self verified listing found.");
			}
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(result.size() + " selroria verified listing found.");
			}

			for (Iterator itmIter = result.iterator(); itmIter.hasNext(); )
			{
				Listing listing = (Listing) itmIter.next();
				listing.setVerificationMode(VerificationMode.SELRORIA);
			}
		}

		return result;
	}

	/**
	 * -1 : (<) earlier
	 * <p/>
	 * 0 : (=) equal
	 * <p/>
	 * 1 : (>) cert2 is older.
	 */
	private static int compareNotBefore(byte[] cert1, byte[] cert2)
	{
		// Both certificates must parse, be currently valid and verify against the CA public key;
		// any failure, including a missing CA certificate, is logged and gives -1. Example: cert1
		// with a later notBefore than cert2 gives 1, equal gives 0.
		int result = -1;
		X509Certificate cert = null;
		try
		{
			cert = CertificateService.getInstance().parse(cert1);
			X509Certificate cert2Obj = CertificateService.getInstance().parse(cert2);

				// reject if it is signed by my selroria but is expired.
			PublicKey caKey = CertificateManager.getInstance().getCAPublicKey();
			cert.checkValidity();
			cert.verify(caKey);

			cert2Obj.checkValidity();
			cert2Obj.verify(caKey);

			Date notBefore1 = cert.getNotBefore();
			Date notBefore2 = cert2Obj.getNotBefore();
			result = notBefore1.equals(notBefore2) ? 0 : (notBefore1.after(notBefore2) ? 1 : -1);
		}
		catch (CACertificateNotAvailableException e)
		{
			logger.warn("Error", e);
		}
		catch (Exception e)
		{
			logger.error("Error comparing certificates.", e);
		}
		return result;
	}

	/**
	 * Does nothing unless debug logging is on; only BPListingRecord entries get a line of their
	 * own.
	 */
	private static void logListings(String msg, Collection listings)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(msg + ": " + listings.size() + " listings.");
			Iterator itmIter = listings.iterator();
			while (itmIter.hasNext())
			{
				Listing listing = (Listing) itmIter.next();
				if (listing instanceof BPListingRecord)
				{
					logger.debug(describe(msg, (BPListingRecord) listing));
				}
			}
		}
	}

	/**
	 * Synchronized because every call shares one SimpleDateFormat. Shows the first verification
	 * certificate when there is one, otherwise the listing's own certificate.
	 */
	private static synchronized String describe(String msg, BPListingRecord listing)
	{
		DateFormat df = dateFormat();
		String time = df.format(new Date(listing.getTimestamp()));
		StringBuffer buffer = new StringBuffer();
		buffer.append("Listing: ").append(msg).append(", ").append(time).append(", ").append(
				listing.getDescription()).append(", ");
		if (listing.getVerificationCertificates().isEmpty())
		{
			byte[] cert = listing.getCertificate();
			buffer.append("self-confirmed, ").append(
					CertificateManager.toDisplayString(cert, ", ", df));
		}
		else
		{
			byte[] cert = (byte[]) listing.getVerificationCertificates().iterator().next();
			buffer.append("verified, ").append(CertificateManager.toDisplayString(cert, ", ", df));
		}

		return buffer.toString();
	}

	/**
	 * Lazily created and shared; SimpleDateFormat itself is not thread-safe, so it is only used
	 * under describe's lock.
	 */
	private static DateFormat dateFormat()
	{
		if (dateFormat == null)
		{
			dateFormat = new SimpleDateFormat(DATE_PATTERN);
		}
		return dateFormat;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so nothing is checked at run time and checked exceptions pass
		// undeclared; the RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
