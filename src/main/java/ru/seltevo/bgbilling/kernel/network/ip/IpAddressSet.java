package ru.seltevo.bgbilling.kernel.network.ip;

import java.net.InetAddress;
import java.util.LinkedHashSet;

/**
 * Набор IP адресов соединения (например, выданных в ответе на авторизацию).
 */
public class IpAddressSet
	extends LinkedHashSet<InetAddress>
{
	private static final long serialVersionUID = 1L;
}
