package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Вспомогательные функции договора: проверка пароля и сохранение адреса для чека.
 */
public class ContractUtils
{
	/**
	 * Ключ конфигурации договора в модуле с адресом (E-mail или телефон) для отправки чека.
	 */
	public static final String CUSTOMER_ADDRESS_KEY = "customerAddress";

	/**
	 * Проверка нового пароля договора: пароль и повтор совпадают, не пустые, длина не меньше
	 * pswd.min.length (по умолчанию 1) и не больше pswd.max.length (по умолчанию 32).
	 *
	 * @return текст ошибки или null, если пароль подходит
	 */
	public static String checkPassword( ParameterMap setup, String pswd1, String pswd2 )
	{
		if( pswd1 == null || pswd2 == null || Utils.isBlankString( pswd1 ) )
		{
			return "Пароль не может быть пустым.";
		}

		if( !pswd1.equals( pswd2 ) )
		{
			return "Пароль и его подтверждение не совпадают.";
		}

		int minLength = setup != null ? setup.getInt( "pswd.min.length", 1 ) : 1;
		int maxLength = setup != null ? setup.getInt( "pswd.max.length", 32 ) : 32;

		String pswd = pswd1.trim();
		if( pswd.length() < minLength )
		{
			return "Длина пароля должна быть не меньше " + minLength + " символов.";
		}
		if( pswd.length() > maxLength )
		{
			return "Длина пароля должна быть не больше " + maxLength + " символов.";
		}

		return null;
	}

	/**
	 * Сохраняет адрес (E-mail или телефон) для отправки чека в конфигурацию договора в модуле
	 * (пустой адрес удаляет значение).
	 *
	 * @return сохранённый адрес (без пробелов по краям) или null
	 */
	public static String saveCustomerAddress( Connection con, int moduleId, int contractId, String customerAddress )
		throws BGException
	{
		String address = customerAddress != null ? customerAddress.trim() : null;

		try( ContractModuleConfigDao configDao = new ContractModuleConfigDao( con, moduleId ) )
		{
			if( Utils.isBlankString( address ) )
			{
				configDao.delete( contractId, CUSTOMER_ADDRESS_KEY );
				return null;
			}

			configDao.update( contractId, CUSTOMER_ADDRESS_KEY, address );
		}

		return address;
	}
}
