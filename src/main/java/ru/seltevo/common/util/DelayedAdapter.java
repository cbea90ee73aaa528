package ru.seltevo.common.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Элемент DelayQueue, срок которого задается абсолютным временем в миллисекундах.
 */
public abstract class DelayedAdapter
	implements Delayed
{
	/** Время истечения, мс от эпохи. */
	protected final long expire;

	public DelayedAdapter( long expire )
	{
		this.expire = expire;
	}

	@Override
	public long getDelay( TimeUnit unit )
	{
		return unit.convert( expire - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
	}

	@Override
	public int compareTo( Delayed o )
	{
		if( o == this )
		{
			return 0;
		}
		if( o instanceof DelayedAdapter )
		{
			return Long.compare( expire, ((DelayedAdapter)o).expire );
		}
		return Long.compare( getDelay( TimeUnit.MILLISECONDS ), o.getDelay( TimeUnit.MILLISECONDS ) );
	}
}
