package seltevo.billing.server.contract.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

/**
 * Базовый класс операций модуля договоров: добавляет смену пароля текущего договора и дерево
 * услуг модуля.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Смена пароля текущего договора (cid) с проверкой (кроме автоматически сгенерированного).
	 *
	 * @return true - пароль изменён
	 */
	protected boolean updatePassword( String pswd1, String pswd2, boolean isPswdAuto )
		throws BGException
	{
		boolean result;
		try( ContractDao contractDao = new ContractDao( con, userId ) )
		{
			result = contractDao.updatePassword( cid, pswd1, pswd2, isPswdAuto );
		}
		catch( BGException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		if( result )
		{
			context.publishAfterCommit( new ContractPasswordChangedEvent( userId, cid, pswd1 ) );
		}

		return result;
	}

	/**
	 * Список услуг модуля в элемент "tree": элементы "service" с id и title, по названию.
	 *
	 * @param mid код модуля
	 * @param onlyUsing больше 0 - только используемые услуги
	 */
	protected Element treeServices( int mid, int onlyUsing )
		throws SQLException
	{
		Element tree = createElement( rootNode, "tree" );

		String query = "SELECT id, title FROM service WHERE mid=?" + ( onlyUsing > 0 ? " AND isusing=1" : "" ) + " ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mid );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					addListItem( tree, "service", rs.getString( 1 ), rs.getString( 2 ) );
				}
			}
		}

		return tree;
	}
}
