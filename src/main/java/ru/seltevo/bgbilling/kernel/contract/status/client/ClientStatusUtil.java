package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.Component;
import java.util.Date;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.common.model.MapHolder;

/**
 * класс для работы с контрактными статусами
 */
public class ClientStatusUtil {

	/**
	 * Функция формирует запрос на сервер по смене контрактного статуса
	 * 
	 * @param parentComponent
	 * @param context
	 * @param cids
	 *            id контрактов для смены статуса
	 * @param statusId
	 *            id статуса
	 * @param dateFrom
	 *            время начала статуса
	 * @param dateTo
	 *            время окончания статуса
	 * @param comment
	 *            комментарий к статусу
	 */
	public static void changeStatusOnServer( Component parentComponent, ClientContext context, int[] cids, int objectId,
			int statusId, Date dateFrom, Date dateTo, String comment )
	{
		// Two-phase status change: the first call passes false, and if the server answers
		// "confirm" the user must agree before the same request is resent with true.
		try
		{
			ContractStatusService contractStatusService = context.getPort( ContractStatusService.class );

			MapHolder<String, String> answer = contractStatusService.changeContractStatus(
					cids, objectId, statusId, dateFrom, dateTo, comment, false );

			String result = answer.getMap().get( "result" );
			if( result != null && result.equals( "confirm" ) )
			{
				// Closing the dialog or choosing No abandons the change without a second server
				// call.
				if( JOptionPane.showConfirmDialog( parentComponent, answer.getMap().get( "message" ),
						"Смена статуса", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
					return;

				answer = contractStatusService.changeContractStatus( cids, objectId,
						statusId, dateFrom, dateTo, comment, true );
			}

			// Any server message from the final answer is shown, whether the change needed
			// confirmation or not.
			String message = answer.getMap().get( "message" );
			if( message != null )
				ClientUtils.showMessageDialog( message, "Внимание" );
		}
		catch( Exception e )
		{
			// Both service errors and a missing map in the answer end up here as an error dialog.
			ClientUtils.showErrorMessageDialog( e );
		}
	}
}
