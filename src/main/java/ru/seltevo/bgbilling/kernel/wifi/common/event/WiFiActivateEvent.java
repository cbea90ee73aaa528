package ru.seltevo.bgbilling.kernel.wifi.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

/**
 * Запрос активации абонента с WiFi портала: обработчик по параметрам формы создаёт доступ и
 * заполняет сообщение об успехе, адрес оплаты или текст ошибки.
 */
@XmlRootElement
public class WiFiActivateEvent
	extends QueueEvent
{
	private Map<String, String> params;
	private String error;
	private String payUrl;
	private String successMessage;

	protected WiFiActivateEvent()
	{
		super();
	}

	public WiFiActivateEvent( int moduleId, Map<String, String> params )
	{
		super( moduleId, NO_PLUGIN, 0, 0 );
		this.params = params;
	}

	/** Параметры формы активации. */
	public Map<String, String> getParams()
	{
		return params;
	}

	/** Текст ошибки активации, пусто - успех. */
	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}

	/** Адрес перехода на оплату (активация с переходом). */
	public String getPayUrl()
	{
		return payUrl;
	}

	public void setPayUrl( String payUrl )
	{
		this.payUrl = payUrl;
	}

	/** Сообщение абоненту об успешной активации. */
	public String getSuccessMessage()
	{
		return successMessage;
	}

	public void setSuccessMessage( String successMessage )
	{
		this.successMessage = successMessage;
	}
}
