package ru.seltevo.common.model;

import org.json.JSONObject;

/**
 * Строка таблицы с произвольными данными в виде JSON-объекта.
 */
public class RowData
{
	private final JSONObject json;

	public RowData( JSONObject json )
	{
		this.json = json != null ? json : new JSONObject();
	}

	public RowData( String json )
	{
		this( new JSONObject( json ) );
	}

	public JSONObject getJson()
	{
		return json;
	}

	@Override
	public String toString()
	{
		return json.toString();
	}
}
