package ru.seltevo.bgbilling.kernel.contract.object.server.utils;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;

/**
 * Преобразования между параметром объекта в таблице object_param и параметром объекта договора
 * для клиента.
 */
public class ObjectUtils
{
	/**
	 * Параметр объекта для клиента или null для null.
	 */
	public static ObjectParameterGroupAttr convertObjectParamToContractObjectParam( ObjectParam param )
	{
		if( param == null )
		{
			return null;
		}

		return ObjectParameterGroupAttr.builder()
			.setId( param.getId() )
			.setTitle( param.getTitle() )
			.setType( param.getTypeId() )
			.setComment( param.getComment() )
			.setHistory( param.isHistory() )
			.build();
	}

	/**
	 * Параметр объекта для записи или null для null.
	 */
	public static ObjectParam convertContractObjectParamToObjectParam( ObjectParameterGroupAttr attr )
	{
		if( attr == null )
		{
			return null;
		}

		ObjectParam param = new ObjectParam( attr.getId(), attr.getTitle() );
		param.setTypeId( attr.getType() );
		param.setComment( attr.getComment() );
		param.setHistory( attr.isHistory() );
		return param;
	}
}
