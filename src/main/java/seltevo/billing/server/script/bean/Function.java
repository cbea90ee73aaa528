package seltevo.billing.server.script.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Функция скрипта поведения (таблица script_function): код BeanShell, выполняемый на события
 * из списка "модуль_событие".
 */
public class Function
	extends Script
{
	private int scriptId;
	private List<String> eventTypeIdList = new ArrayList<>();

	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	public List<String> getEventTypeIdList()
	{
		return eventTypeIdList;
	}

	public void setEventTypeIdList( List<String> eventTypeIdList )
	{
		this.eventTypeIdList = eventTypeIdList != null ? eventTypeIdList : new ArrayList<>();
	}
}
