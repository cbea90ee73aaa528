/*
 * Renders the detailed balance history of the contract for the request period. The balance service
 * returns the items, with the availableSum flag passed along and false when absent. Each item
 * becomes one row holding its date, amount, comment, contract title and type title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Страница детализованной истории баланса.
 */
public class ActionContractBalanceDetail
	extends ActionBase
{
	public void doAction()
		throws Exception
	{
		final List<BalanceDetailItem> list = context.getService( BalanceService.class, 0 )
				.balanceDetailList( cid, getPeriod(), getBooleanParameter( "availableSum", false ) );
		
		final Element table = createElement( rootNode, "table" );
		final Element data = createElement( table, "data" );

		for( BalanceDetailItem currentBalanceItem : list )
		{
			final Element row = createElement( data, "row" );
			
			// для типов 7 и 8 выводится месяц и сумма после изменения
			if ( currentBalanceItem.getType() == 7 || currentBalanceItem.getType() == 8 )
			{
				// For these types the date is shown only as month name and year, in place of the
				// full date used for other rows.
				Calendar calendar = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() );
				row.setAttribute( "date", TimeUtils.monthNames[calendar.get( Calendar.MONTH )] + " " 
						+ calendar.get( Calendar.YEAR ) );
				row.setAttribute( "summa", Utils.formatBigDecimalSumm( currentBalanceItem.getSumAfterChange() ) );
			}
			else
			{
				row.setAttribute( "date", TimeUtils.formatDate( currentBalanceItem.getDate() ) );
				row.setAttribute( "summa", Utils.formatBigDecimalSumm( currentBalanceItem.getSum() ) );
			}

			row.setAttribute( "comment", currentBalanceItem.getComment() );
			row.setAttribute( "contractTitle", currentBalanceItem.getContractTitle() );
			row.setAttribute( "type", currentBalanceItem.getTypeTitle() );
		}
		
		// The total is the getSum of the last item, even when that item is type 7 or 8 and its row
		// shows the sum after change instead. An empty list gives the plain, unformatted string
		// "0".
		table.setAttribute( "summa", list.size() > 0 ? Utils.formatBigDecimalSumm( list.get( list.size() - 1 ).getSum() ) : "0" );
	}
}
