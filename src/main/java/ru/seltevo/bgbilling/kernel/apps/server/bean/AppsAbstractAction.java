package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Base for app actions. AppsManager creates one instance per call, calls setContext, then invokes
 * the public no-argument method named by the "operation" request parameter.
 */
public abstract class AppsAbstractAction extends BGLogger {
	protected AppsContext context = null;
	protected int contractId = 0;
	protected Connection con = null;
	protected Map<String, Object> dataMap;
	protected Map<String, Object> actionMap; //данные, которые используются в этом экшене
	protected HttpServletRequest request = null;
	protected Map<String,String> requestParamsMap = null;

	/**
	 * Must run before any getter, since they all read requestParamsMap. actionMap starts empty on
	 * every call; after a successful operation AppsManager stores it in dataMap under the action
	 * name.
	 */
	public void setContext(AppsContext appsContext) {
		context = appsContext;
		con = context.getConnection();
		dataMap = context.getDataMap();
		request = context.getRequest();
		contractId = context.getContractId();
		actionMap = new HashMap<>();
		requestParamsMap = appsContext.getRequestParamsMap();
	}

	public abstract void execute() throws Exception;

	public String getParameter(String name) {
		return requestParamsMap.get(name);
	}

	public int getIntParameter(String name, int defaultValue) {
		return Utils.parseInt(requestParamsMap.get(name), defaultValue);
	}
	
	
	/**
	 * метод для получения периода из параметров request date1 и date2
	 * в формате dd.MM.yyyy
	 */
	protected Period getPeriod() {
		return getPeriod(null);
	}

	/**
	 * A null or blank pattern falls back to dd.MM.yyyy. A missing or unparsable date1 or date2
	 * leaves that end of the period null.
	 */
	protected Period getPeriod(String pattern) {
		Period result = new Period();

		if (Utils.isBlankString(pattern)) {
			pattern = "dd.MM.yyyy";
		}

		result.setDateFrom(getDateParameter("date1", pattern, null));
		result.setDateTo(getDateParameter("date2", pattern, null));

		return result;
	}
	
	/**
	 * Метод для безопасного получения параметра в виде BigDecimal
	 * @param key код параметра
	 * @param def значение "по умолчанию"
	 */
	public BigDecimal getBigDecimal( final String key, final BigDecimal def) {
		// A comma is accepted as the decimal separator, so "12,50" gives 12.50. An empty or
		// unparsable value returns def.
		BigDecimal result = def;
		
		try {
			String value = getParameter( key);
			result = Utils.isEmptyString(value) ? def : new BigDecimal(value.trim().replace(',', '.'));
		}
		catch(Exception e) {
			; //parsing exception
		}
		
		return result;
	}

	/**
	 * Преобразование даты из строки в java.util.Date формат с использованием паттерна
	 * @param name имя параметра запроса
	 * @param pattern паттерн формата даты
	 * @param defaultValue значение, возвращаемое в случае неудачи
	 */
	protected final Date getDateParameter(String name, String pattern, Date defaultValue) {

		Date outDate = defaultValue;
		String inDate = requestParamsMap.get(name);

		// Null, "" and "00.00.0000" count as absent and yield defaultValue, as does any parse
		// failure. A new SimpleDateFormat is lenient, so without this check the zero date would
		// roll over into a real date.
		if (inDate != null && !"".equals(inDate) && !"00.00.0000".equals(inDate)) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				outDate = new Date(format.parse(inDate).getTime());
			} catch (Exception e) {
			}
		}

		return outDate;
	}

	/**
	 * Получение булевого значения
	 * @param name имя параметра запроса
	 * @param defaultValue значение, возвращаемое в случае неудачи
	 */
	protected boolean getBoolean(String name, boolean defaultValue) {
		return Utils.parseBoolean(requestParamsMap.get(name), defaultValue);
	}
}
