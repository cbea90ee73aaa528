package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.util.Date;

/**
 * Данные загрузки реестра: файл, дата и примечание; после загрузки - количество ошибок и журнал.
 */
public class RegisterLoadData
{
	public Date date;
	public String title;
	public byte[] file;
	public int errorCount;
	public String loadLog;
}
