package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Основа утилит загрузки: соединение и настройки сервера текущего контекста вызова, сервисы
 * договоров и удаление значений параметра во всех договорах.
 */
public abstract class LoaderBase
	extends BGLogger
	implements LoaderUtil
{
	protected final ServerContext context;

	protected final Connection con;

	protected final Setup setup;

	protected LoaderBase()
	{
		this.context = (ServerContext)ServerContext.get();
		this.con = context.getConnection();
		this.setup = Setup.getSetup();
	}

	protected ContractService getContractService()
		throws BGException
	{
		return context.getService( ContractService.class, 0 );
	}

	protected ContractParameterService getContractParameterService()
		throws BGException
	{
		return context.getService( ContractParameterService.class, 0 );
	}

	/**
	 * Удаляет значения параметра parameterId во всех договорах (таблица значений - по типу
	 * параметра; для телефонов - и строки телефонов).
	 */
	protected void deleteParameter( int parameterId )
		throws BGException
	{
		try
		{
			ContractParameterPrefType type = ContractParameterPrefType.TYPE_UNKNOWN;
			try( PreparedStatement ps = con.prepareStatement( "SELECT pt FROM contract_parameters_pref WHERE id=?" ) )
			{
				ps.setInt( 1, parameterId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() )
					{
						type = ContractParameterPrefType.getType( rs.getInt( 1 ) );
					}
				}
			}

			if( type == ContractParameterPrefType.TYPE_UNKNOWN || type == ContractParameterPrefType.TYPE_SEPARATOR )
			{
				return;
			}

			delete( type.getTableName(), parameterId );
			if( type == ContractParameterPrefType.TYPE_PHONE )
			{
				delete( "contract_parameter_type_phone_item", parameterId );
			}
			else if( type == ContractParameterPrefType.TYPE_MULTILIST )
			{
				delete( "contract_parameter_type_multilist_item", parameterId );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	private void delete( String tableName, int parameterId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE pid=?" ) )
		{
			ps.setInt( 1, parameterId );
			ps.executeUpdate();
		}
	}
}
