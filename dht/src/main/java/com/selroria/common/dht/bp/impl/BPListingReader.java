/*
 * Decodes a listing record from an object stream into the state object given at construction,
 * filling it in place and returning that same object, so repeated reads overwrite one target.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.util.ObjectReader;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Map;

class BPListingReader implements ObjectReader
{
	final BPListingCodec context;
	private final BPListingState target;

	BPListingReader(final BPListingCodec context, final BPListingState target)
	{
		this.context = context;
		this.target = target;
	}

	@SneakyThrows
	public BPListingRecord readRecord(final ObjectInput in)
	{
		// The version byte comes first; the attachment check below reads it back from the target.
		target.setVersion(in.readByte());
		BPListingCodec.readListing(in, target);

		// Version 2 and later carry an additional map
		if (target.getVersion() >= 2)
		{
			try
			{
				final Map map = (Map) in.readObject();
				if (map != null)
				{
					// A null map leaves existing attachments unchanged.
					target.setAttachments(map);
				}
			}
			catch (final Exception e)
			{
				BPListingCodec.logger.error("Error decoding attachment", e);
				// @SneakyThrows lets this checked exception escape readRecord undeclared.
				throw new IOException("Error decoding attachment", e);
			}
		}

		return target;
	}

	@Override
	public Object read(final ObjectInput in) {
		return readRecord(in);
	}
}
