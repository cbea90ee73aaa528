package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.Temp;

/**
 * Проверка лицензий раз в час: отсутствие лицензий, скорое (за 14 дней) или наступившее
 * окончание лицензии модуля, превышение разрешённого количества договоров.
 * Сообщение по каждому ключу повторяется не чаще раза в сутки.
 */
public class LicCheckTask
	extends AlarmSender.AlarmTask
{
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final int WARN_DAYS = 14;

	@Override
	public long getPeriod()
	{
		return 60 * 60 * 1000L;
	}

	@Override
	public void run()
	{
		Temp temp = Temp.getTemp();
		List<String> modules = temp.getMName();

		if( modules.isEmpty() )
		{
			AlarmSender.sendAlarm( "lic.none", DAY, "Нет лицензии", "Не найдено ни одной действующей лицензии на модули." );
			return;
		}

		LocalDate now = LocalDate.now();
		DateTimeFormatter format = DateTimeFormatter.ofPattern( "dd.MM.yyyy" );

		for( String module : modules )
		{
			LocalDate availDate = temp.getMDateAvail( module );
			if( availDate.isBefore( now ) )
			{
				AlarmSender.sendAlarm( "lic.expired." + module, DAY, "Истекла лицензия модуля " + module,
					"Лицензия на модуль " + module + " действовала до " + availDate.format( format ) + "." );
			}
			else if( availDate.isBefore( now.plusDays( WARN_DAYS ) ) )
			{
				AlarmSender.sendAlarm( "lic.expire." + module, DAY, "Заканчивается лицензия модуля " + module,
					"Лицензия на модуль " + module + " действует до " + availDate.format( format ) + "." );
			}

			int max = temp.getMMaxContract( module );
			int current = temp.getMCurrContract( module );
			if( current > max )
			{
				AlarmSender.sendAlarm( "lic.count." + module, DAY, "Превышено количество договоров модуля " + module,
					"Договоров с модулем " + module + ": " + current + ", разрешено лицензией: " + max + "." );
			}
		}
	}
}
