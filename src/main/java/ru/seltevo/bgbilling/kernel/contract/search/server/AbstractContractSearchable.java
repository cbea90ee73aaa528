package ru.seltevo.bgbilling.kernel.contract.search.server;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;

/**
 * Основа реализаций поиска договоров: заголовки колонок результата (ключ поля - название и
 * необязательная ширина) и метаданные по умолчанию (код, номер договора и баланс).
 */
public abstract class AbstractContractSearchable
	implements ContractSearchable
{
	/**
	 * Заголовок колонки для поля key.
	 */
	protected JSONObject getTitle( String key, String title )
	{
		return new JSONObject().put( key, title );
	}

	/**
	 * Заголовок колонки для поля key с шириной width.
	 */
	protected JSONObject getTitle( String key, String title, int width )
	{
		return getTitle( key, title ).put( WIDTH, width );
	}

	protected JSONObject getTitleContractId( String title )
	{
		return getTitle( CONTRACT_ID, title );
	}

	protected JSONObject getTitleContractTitle( String title )
	{
		return getTitle( CONTRACT_TITLE, title );
	}

	protected JSONObject getTitleContractBalance( String title )
	{
		return getTitle( CONTRACT_BALANCE, title );
	}

	@Override
	public JSONObject metadata()
	{
		JSONArray titles = new JSONArray();
		titles.put( getTitleContractId( "ID договора" ) );
		titles.put( getTitleContractTitle( "Название" ) );
		titles.put( getTitleContractBalance( "Баланс" ) );

		return new JSONObject().put( TITLES, titles );
	}
}
