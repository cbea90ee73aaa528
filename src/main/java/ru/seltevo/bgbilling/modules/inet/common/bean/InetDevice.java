package ru.seltevo.bgbilling.modules.inet.common.bean;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Устройство модуля Inet, к которому подключаются сервисы договоров.
 */
@XmlRootElement
public class InetDevice
	extends InvDevice
{
}
