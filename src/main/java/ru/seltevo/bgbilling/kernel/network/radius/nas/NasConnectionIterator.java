/*
 * Walks every connection of every NAS in a list's id map as one sequence, NAS by NAS, without
 * removal.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.util.Iterator;

class NasConnectionIterator implements Iterator
{
	private final Iterator nasIterator;
	private Iterator nasConnections;

	private NasConnection next;

	NasConnectionIterator( final NasList nasList )
	{
		this.nasIterator = nasList.nasID.values().iterator();
		this.nasConnections = nasIterator.hasNext() ? ( (Nas)nasIterator.next() ).connections.values().iterator() : null;
		advance();
	}

	/**
	 * Prefetches the next connection, skipping NASes with no connections; next stays null once all
	 * NASes are used up, and hasNext tests that.
	 */
	private void advance()
	{
		while( nasConnections != null )
		{
			if( nasConnections.hasNext() )
			{
				this.next = (NasConnection)nasConnections.next();
				break;
			}
			else
			{
				this.next = null;
				nasConnections = nasIterator.hasNext() ? ( (Nas)nasIterator.next() ).connections.values().iterator() : null;
			}
		}
	}

	@Override
	public boolean hasNext()
	{
		return next != null;
	}

	@Override
	public NasConnection next()
	{
		// Hands out the prefetched connection and moves ahead; past the end it returns null
		// instead of throwing.
		NasConnection next = this.next;
		advance();
		return next;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
