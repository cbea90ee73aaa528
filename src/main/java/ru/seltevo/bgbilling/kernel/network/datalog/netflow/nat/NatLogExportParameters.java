package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Параметры выгрузки NAT-лога.
 */
public class NatLogExportParameters
{
	/** Код устройства-агента (источника) потоков. */
	public int agentDeviceId;
	/** Начало и конец выгружаемого периода. */
	public Date timeFrom;
	public Date timeTo;
	/** Границы периода в мс для фильтра (0 - без границы), вычисляются при выгрузке. */
	public long timeFromMillis;
	public long timeToMillis;
	/** Внешний (транслированный) адрес для фильтра, null - любой. */
	public byte[] address;
	/** Внешние (транслированные) порты для фильтра, пусто - любые. */
	public Set<Integer> ports = new HashSet<Integer>();
	/** Файл выгрузки. */
	public String fileName;
	/** Формат времени, пусто - мс. */
	public String timestampFormat;
	/** Каталог логов; если задан, заменяет настройки. */
	public String directory;
	/** Ключ каталога логов в настройках. */
	public String directoryKey = "datalog.flow.dir";
	/** Часовой пояс времени в параметрах и выгрузке. */
	public String timeZoneName;
	/** Сколько часов логов просматривать до и после периода, &lt;0 - по умолчанию. */
	public int logHourDelta = -1;
}
