package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.List;

import ru.seltevo.common.util.AbstractPeriodItemSet;

/**
 * Периоды статусов договора, упорядоченные по началу; id элемента - код записи статуса договора.
 * Элементы с равным id считаются одной записью.
 */
public class ContractStatusList
	extends AbstractPeriodItemSet<ContractStatusList.StatusItem>
{
	/**
	 * Период статуса: timeFrom/timeTo в миллисекундах (0 - без границы), status - код статуса.
	 */
	public static class StatusItem
		extends AbstractPeriodItemSet.PeriodItem
	{
		public final int status;

		public StatusItem( final int id, final long timeFrom, final long timeTo, final int status )
		{
			super( id, timeFrom, timeTo );
			this.status = status;
		}

		@Override
		public String toString()
		{
			return toString( new StringBuilder( 80 ).append( "status: " ).append( status ).append( "; " ) ).toString();
		}
	}

	public ContractStatusList( final List<StatusItem> entryList )
	{
		super( StatusItem.class, entryList );
	}

	public ContractStatusList( final StatusItem[] entries )
	{
		super( StatusItem.class, entries );
	}

	@Override
	protected boolean isCoincide( final StatusItem item, final StatusItem other )
	{
		return item.id == other.id;
	}
}
