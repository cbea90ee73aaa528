package seltevo.billing.module.services;

import java.awt.LayoutManager;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Панель вкладки конфигурации модуля. Вкладки строятся в ServiceConfig по классу из ресурсов
 * модуля, затем получают init(module, moduleId) и имя пакета ресурсов клиента.
 */
public class ServiceConfigTabbedPanel
    extends BGPanel
{
	/**
	 * Имя пакета ресурсов клиента модуля.
	 */
	protected String clientPackage = null;

	public ServiceConfigTabbedPanel()
	{
		super();
	}

	public ServiceConfigTabbedPanel( LayoutManager lm )
	{
		super( lm );
	}

	/**
	 * Задаёт пакет ресурсов, по которому панель читает свои строки и описание модуля.
	 */
	public void setClientPackage( String clientPackage )
	{
		this.clientPackage = clientPackage;
		if( clientPackage != null )
		{
			this.rb_name = clientPackage;
		}
	}

	public String getClientPackage()
	{
		return clientPackage;
	}
}
