package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Резервная копия скрипта (таблица script_backup).
 */
public class ScriptBackup
	extends Script
{
	/** Тип скрипта: 0 - глобальный скрипт, 1 - функция скрипта поведения, 2 - библиотека. */
	private int type;
	private int scriptId;
	private String comment;

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
