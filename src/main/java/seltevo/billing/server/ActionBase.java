/*
 * Base for servlet-driven billing actions that turns request parameters into typed values and
 * builds an XML reply under rootNode. The servlet init captures the request, user id and name,
 * then the final init creates a ServerContext, installs it as the thread's context and picks the
 * primary and/or slave connection from the class's ActionConType annotation. A subclass implements
 * doAction, may call commit, and the caller must run freeConnection on the same thread to restore
 * the previous context. After doAction, setData sends output either to XML or to request
 * attributes, depending on outputMode.
 */
package seltevo.billing.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Базовый класс для операций. Предоставляет все необходимые методы для
 * упрощение разработки.
 */
public abstract class ActionBase extends BGLogger implements Action
{
	protected static final String ELEMENT_NAME_ROW = "row";
	protected static final String ELEMENT_NAME_ITEM = "item";
	protected static final String ELEMENT_NAME_LIST = "list";

	private ThreadContext parentContext;
	protected ServerContext context;
	protected int mid = -1;
	/** id клиента */
	protected int cid = -1;
	protected String module = "";

	protected Setup						setup				= null;
	protected ModuleSetup 	moduleSetup = null;
	
	protected HttpServletRequest		request				= null;
	protected HttpServletResponse		response			= null;
	protected ServletContext			servletContext		= null;
	protected HttpSession				session				= null;

	protected Element					rootNode			= null;
	protected Integer					userId				= null;
	private Preferences userConfig = null;
	
	/** Соединение к базе данных */
	protected Connection				con;
	protected Connection				conSlave;
	protected ConnectionSet				connectionSet;
	protected String 					userName = null;
	
	// 0 - XML (XSLT), 1 и 2 - данные передаются через request
	protected int						outputMode			= 0;

	/**
	 * Published to the request as attribute "dataMap" during init, so entries added later by the
	 * action are reachable through that attribute.
	 */
	protected Map<String, Object> dataMap = new HashMap<String, Object>();   
	
	protected Date closedDate;
	
	
	@Override
	public void init(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws SQLException
	{
		// userId must be resolved before the final init below, because the ServerContext is built
		// with it; a missing "user_id" attribute becomes -1.
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		this.session = request.getSession(false);

		userId = (Integer) request.getAttribute("user_id");
		if(userId == null) {
			userId = -1;
		}

		userName = (String) request.getAttribute("userName");
		
		init(setup, rootNode
				, getIntParameter("cid", -1)
				, getParameter("module")
				, getIntParameter("mid", -1)
		);

        // Runs after the final init, so a "clientid" in an existing session overrides the "cid"
        // request parameter; with no session, getSession(false) gave null and cid keeps the
        // parameter value.
        if(this.session != null) {
    		// если есть запрос открытого договора, используем его
            Integer clientid = (Integer) this.session.getAttribute("clientid");
            if(clientid != null) {
            	this.cid = clientid;
        	}
		}

		request.setAttribute("dataMap", this.dataMap);
	}

	/**
	 * Overridden servlet setup funnels into this method, which can also be called directly with an
	 * explicit contract id, module and module id.
	 */
	public final void init(Setup setup, Element rootNode, int contractId, String module, int mid) throws SQLException
	{
		this.setup = setup;
		this.mid = mid;
		this.rootNode = rootNode;
		this.module = module;
		this.cid = contractId;
		this.context = new ServerContext(setup, mid, userId == null ? -1 : userId);
		this.context.init();
		// The previous thread context is saved so freeConnection can put it back; skipping
		// freeConnection leaves this action's context installed on the thread.
		this.parentContext = ThreadContext.get();
		ThreadContext.set(this.context);

		ConnectionSet connectionSet = this.context.getConnectionSet();

		// тип соединения: нет аннотации или 1 - только основное, 2 - только slave,
		// иначе основное и slave
		ActionConType type = this.getClass().getAnnotation(ActionConType.class);
		// Absent annotation or value 1 gives both fields the primary connection, 2 gives both the
		// slave one, and any other value gives con the primary and conSlave the slave.
		if(type == null || type.value() == 1)
		{
			con = conSlave = connectionSet.getConnection();
		}
		else if(type.value() == 2)
		{
			con = conSlave = connectionSet.getSlaveConnection();
		}
		else
		{
			con = connectionSet.getConnection();
			conSlave = connectionSet.getSlaveConnection();
		}
		this.connectionSet = connectionSet;			
		// moduleSetup stays null when mid is 0 or negative, so methods that read it, such as
		// getPeriodByYearsAndDays, need a positive mid.
		if (mid > 0)
		{
			this.moduleSetup = setup.getModuleSetup(mid);
		}
	}

	/**
	 * Restores the thread context saved in init before destroying this action's context, so the
	 * thread is left as it was before the action ran.
	 */
	public void freeConnection()
	{
		ThreadContext.set(this.parentContext);
		this.context.destroy();
	}

	public abstract void doAction() throws Exception;

	/**
	 * Any commit failure is logged and rethrown unchecked, so callers see a RuntimeException
	 * wrapping the original cause.
	 */
	public void commit()
	{
		try
		{
			this.context.commit();
		}
		catch (Exception ex)
		{
			logError (ex);
			throw new RuntimeException(ex);
		}
	}


	protected final Date getDateParameter(String name)
	{
		return getDateParameter(name, null);
	}

	protected final Date getDateParameter(String name, Date defaultValue)
	{
		return getDateParameter(name, "dd.MM.yyyy", defaultValue);
	}

	/**
	 * Null, empty and the "00.00.0000" placeholder all count as absent and yield defaultValue; an
	 * unparsable string also yields defaultValue. SimpleDateFormat is lenient by default, so an
	 * out-of-range day rolls over into the next month rather than failing.
	 */
	protected final Date getDateParameter(String name, String pattern, Date defaultValue)
	{
		Date outDate = defaultValue;
		String inDate = request.getParameter(name);

		if (inDate != null && !"".equals(inDate) && !"00.00.0000".equals(inDate))
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				outDate = new Date( format.parse(inDate).getTime() );
			}
			catch (Exception e) {}
		}

		return outDate;
	}

	/**
	 * Absent or non-numeric values make parseInt throw, and the catch leaves defaultValue; for
	 * example "abc" or a missing parameter returns defaultValue unchanged.
	 */
	protected int getIntParameter(String name, int defaultValue)
	{
		int value = defaultValue;

		try
		{
			value = Integer.parseInt(request.getParameter(name));
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * Boxed overload, chosen when the default is a Long object or null, so it can return null; the
	 * primitive long overload further down is chosen for a long default.
	 */
	protected final Long getLongParameter(String name, Long defaultValue)
	{
		Long value = defaultValue;

		try
		{
			value = Long.valueOf(request.getParameter(name));
		}
		catch (Exception e) {}

		return value;
	}

	protected final float getFloatParameter(String name, float defaultValue)
	{
		float value = defaultValue;

		try
		{
			value = Float.parseFloat(request.getParameter(name));
		}
		catch (Exception e) {}

		return value;
	}

	protected final BigDecimal getBigDecimalParameter(String name, BigDecimal defaultValue)
	{
		BigDecimal value = defaultValue;

		try
		{
			String requestValue = request.getParameter(name);
			// A comma decimal separator is accepted by turning it into a dot, so "12,50" becomes
			// 12.50; a missing parameter makes the constructor throw and defaultValue is returned.
			if (requestValue != null && requestValue.contains(","))
				requestValue = requestValue.replace(",", ".");
			value = new BigDecimal(requestValue);
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * Only spellings opposite to the default are checked, case-insensitively. With defaultValue
	 * true, "no" gives false while "yes" or "maybe" leave true; with defaultValue false, only 1,
	 * TRUE or YES give true.
	 */
	protected final boolean getBooleanParameter(String name, boolean defaultValue)
	{
		boolean value = defaultValue;

		try
		{
			String v = request.getParameter(name);

			if(v != null)
			{
				v = v.toUpperCase();
				
				if(defaultValue && ("0".equals(v) || "FALSE".equals(v) || "NO".equals(v)))
				{
					value = false;
				}
				else if (!defaultValue && ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v)))
				{
					value = true;
				}
			}
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * Three-state variant: null comes back when the parameter is missing (toUpperCase on null
	 * throws and is caught) or when the value is none of 0/FALSE/NO/1/TRUE/YES.
	 */
	protected final Boolean getBooleanParameter(String name)
	{
		Boolean value = null;

		try
		{
			String v = request.getParameter(name).toUpperCase();
			
			if("0".equals(v) || "FALSE".equals(v) || "NO".equals(v))
			{
				value = Boolean.FALSE;
			}
			else if ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v))
			{
				value = Boolean.TRUE;
			}
		}
		catch (Exception e) {}

		return value;
	}

	@Deprecated
	protected void setWebErrorMessage(String msg)
	{
		// The message goes into rootNode as text with status "error" and, Base64-encoded as UTF-8,
		// into the "bgbilling-error" header of the response stored in the request attribute, not
		// the response field.
		if(msg == null)
		{
			msg = "Неизвестная ошибка ...";
		}

		rootNode.setAttribute("status", "error");
		XMLUtils.createTextNode(rootNode, msg);

		try
		{
			HttpServletResponse response = getResponse();
			if(response != null)
			{
				response.setHeader("bgbilling-error", Base64.encodeUTF8(msg));
			}
		}
		catch(Exception ex) { /* error ignored */ }
	}

	/**
	 * With a null parent, the new element is created in rootNode's document but appended nowhere;
	 * the caller must attach it itself.
	 */
	protected final Element createElement(Element element, String name)
	{
		Element newElement = null;

		if(element == null)
		{
			newElement = rootNode.getOwnerDocument().createElement(name);
		}
		else
		{
			newElement = element.getOwnerDocument().createElement(name);
			element.appendChild(newElement);
		}

		return newElement;
	}

	protected final String getParameter(String name)
	{
		return getParameter(name, null);
	}

	/**
	 * Only a missing parameter falls back to defaultValue; an empty string is returned as is.
	 */
	protected String getParameter(String name, String defaultValue)
	{
		String value = request.getParameter(name);

		if(value == null)
		{
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Установить сообщение о результате операции.
	 * 
	 * @param msg
	 *            Сообщение.
	 */
	protected void setMsg(String msg)
	{
		// Mirrors setWebErrorMessage with status "message" and the "bgbilling-message" header;
		// header failures are ignored so the XML reply is still built.
		XMLUtils.createTextNode(rootNode, msg);
		rootNode.setAttribute("status", "message");

		try
		{
			HttpServletResponse response = getResponse();
			if(response != null)
			{
				response.setHeader("bgbilling-message", Base64.encodeUTF8(msg));
			}
		}
		catch(Exception ex) { /* error ignored */ }
	}

	protected Element addListItem(Node node, int id, String title)
	{
		return addListItem(node, ELEMENT_NAME_ITEM, String.valueOf(id), title);
	}

	protected Element addListItem(Node node, String id, String title)
	{
		return addListItem(node, ELEMENT_NAME_ITEM, id, title);
	}

	/**
	 * Добавить в ноду новый элемент списка
	 * 
	 * @param node
	 *            Нода, куда добавляется элемент
	 * @param nameNode
	 *            наименование ноды
	 * @param id
	 * @param title
	 * @return созданный элемент
	 */
	protected Element addListItem(Node node, String nameNode, String id, String title)
	{
		// The cast means node must be an Element or null; a null node makes the item a detached
		// element, as createElement shows.
		Element element = createElement((Element) node, nameNode);
		element.setAttribute("id", id);
		element.setAttribute("title", title);

		return element;
	}

	protected Element buildList(Element element, Iterable<? extends ListItem> list)
	{
		Element listElement = createElement(element, ELEMENT_NAME_LIST);
		for(ListItem listItem : list)
		{
			addListItem(listElement, listItem.getId(), listItem.getTitle());
		}
		return listElement;
	}

	protected Element buildList(Element element, String query) throws SQLException
	{
		return buildList(element, query, ELEMENT_NAME_LIST);
	}

	/**
	 * @param element
	 * 			where list will be added as child
	 * @param query
	 * 			takes 2 field: 1st -> id ; 2nd -> title
	 * @param listElementName
	 * 			name of node
	 * @return Element with content
	 * @throws SQLException
	 */
	protected Element buildList(Element element, String query, String listElementName) throws SQLException
	{
		// Runs on con, which is the slave connection when the class is annotated with type 2; the
		// first two columns become id and title, read as strings.
		PreparedStatement ps = con.prepareStatement(query);
		Element list = createElement(element, listElementName);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			addListItem(list, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
		return list;
	}

	/**
	 * Построить XML структуру "услуги".
	 * 
	 * @param services
	 *            List элемент, куда добавляется структура.
	 * @param moduleId
	 *            Id модуля.
	 * @param contractId
	 *            Номер клиента.
	 * @throws SQLException
	 */
	protected void createElementServices(Element services, int moduleId, int contractId) throws SQLException
	{

		// DISTINCT keeps one item per service even when the contract has several contract_service
		// rows for it; items are appended directly to services with no list wrapper.
		String query = "SELECT DISTINCT t1.sid, t2.title FROM contract_service as t1, service as t2"
				+ " WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? ORDER BY t2.title";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setInt(2, moduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					addListItem(services, rs.getString(1), rs.getString(2));
			}
		}
	}

	protected long getLongParameter(String name, long defaultValue)
	{
		long value = defaultValue;

		try
		{
			value = Long.parseLong(request.getParameter(name));
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * defaultValue must not be null here, because its runtime class selects the enum type.
	 */
	@SuppressWarnings("unchecked")
	protected <E extends Enum<E>> E getEnumParameter(String name, E defaultValue)
	{
		return getEnumParameter(name, (Class<E>) defaultValue.getClass(), defaultValue);
	}

	/**
	 * The parameter must match a constant name exactly, including case; unknown or missing names
	 * return defaultValue.
	 */
	protected <E extends Enum<E>> E getEnumParameter(String name, Class<E> clazz, E defaultValue)
	{
		E value = defaultValue;

		try
		{
			value = Enum.valueOf(clazz, request.getParameter(name));
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * Устанавливает список в элемент nodeName из запроса в query который должен
	 * вернуть id и title. (в которых будет храниться пара значений для
	 * заданного справочника)
	 * 
	 * @param query
	 *            Запрос выполняется для получения данных для списка
	 * @param nodeName
	 *            Элемент, в который записывается список, дочерним
	 * @return Данная функция всегда возвращает список с заданным именем
	 * @throws SQLException
	 */
	protected Element buildListItem(String query, String nodeName) throws SQLException
	{
		// The query text is run as given on a plain Statement, and the list is always appended
		// under rootNode, even when the query returns no rows.
		Element element = createElement(rootNode, nodeName);
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery(query);
		while (rs.next())
		{
			addListItem(element, rs.getString(1), rs.getString(2));
		}
		rs.close();
		st.close();
		return element;
	}

	/**
	 * Устанавливает список в элемент nodeName из запроса c PreparedStatement
	 * который должен вернуть id и title. (в которых будет храниться пара
	 * значений для заданного справочника)
	 * 
	 * @param ps
	 *            Запрос выполняется для получения данных для списка
	 * @param nodeName
	 *            Элемент, в который записывается список, дочерним
	 * @return Данная функция всегда возвращает список с заданным именем
	 * @throws SQLException
	 */
	protected Element buildListItem(PreparedStatement ps, String nodeName) throws SQLException
	{
		// The caller owns ps and must bind and close it; only the ResultSet is closed here.
		Element element = createElement(rootNode, nodeName);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			addListItem(element, rs.getString(1), rs.getString(2));
		}
		rs.close();
		return element;
	}

	/**
	 * Формирует xml с полным списком городов, списком улиц с информацией
	 * о принадлежности к городу и индексе, а также списками районов и кварталов
	 * с принадлежностью к городу (включая элемент 0 - не указан).
	 */
	protected void buildAddressesLists() throws SQLException
	{
		// построение списков городов
		Element cities = createElement(rootNode, "cities");
		// Cities and streets get a leading "0" placeholder item; areas and quarters exclude id 0
		// in SQL and add their own "0" item, so id 0 appears once in each list.
		addListItem(cities, "0", "----------");
		PreparedStatement ps = con.prepareStatement("SELECT id, title FROM address_city ORDER BY pos, title");
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			addListItem(cities, rs.getString(1), rs.getString(2));
		rs.close();
		ps.close();

		// списков улиц
		Element streets = createElement(rootNode, "streets");
		addListItem(streets, "0", "----------");
		ps = con.prepareStatement("SELECT id, title, cityid, p_index FROM address_street ORDER BY title");
		rs = ps.executeQuery();
		while(rs.next())
		{
			// Street items carry cityid and the postal index as extra attributes so each street
			// can be matched to its city.
			Element street = createElement(streets, ELEMENT_NAME_ITEM);
			street.setAttribute("id", rs.getString(1));
			street.setAttribute("title", rs.getString(2));
			street.setAttribute("cityid", rs.getString(3));
			street.setAttribute("index", rs.getString(4));
		}
		rs.close();
		ps.close();

		// полный список районов
		Element areas = createElement(rootNode, "areas");
		
		String query = "SELECT id, title, cityid FROM address_area WHERE id!=0 ORDER BY title ";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();
		Element area;

		addListItem(areas, "0", "Не указан");

		while (rs.next())
		{
			area = createElement(areas, ELEMENT_NAME_ITEM);
			area.setAttribute("id", rs.getString(1));
			area.setAttribute("title", rs.getString(2));
			area.setAttribute("cityid", rs.getString(3));
		}
		rs.close();
		ps.close();

		// полный список кварталов
		Element quarters = createElement(rootNode, "quarters");
		
		query = "SELECT id, title, cityid FROM address_quarter WHERE id!=0 ORDER BY title ";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();
		Element quarter;

		addListItem(quarters, "0", "Не указан");

		while (rs.next())
		{
			quarter = createElement(quarters, ELEMENT_NAME_ITEM);
			quarter.setAttribute("id", rs.getString(1));
			quarter.setAttribute("title", rs.getString(2));
			quarter.setAttribute("cityid", rs.getString(3));
		}
		rs.close();
		ps.close();
	}

	/**
	 * Формируем таблицу адреса, отформатированного по формату по умолчанию
	 * и по каждому формату из параметра "addrs.format.list".
	 * 
	 * @param addressStruct
	 *            Адрес
	 * @param pid
	 *            не используется
	 * @param selectedKey
	 *            Выбранная строка таблицы, по умолчанию "0".
	 * @param isObject
	 *            не используется
	 */
	protected void getFormatAddressTable(AddressStruct addressStruct, int pid, String selectedKey, boolean isObject)
	{
		// Builds one row per address format: row 0 uses format "0", and each ";"-separated entry
		// of addrs.format.list adds a row numbered from 1, so "a;b" gives rows with f0 values 0, 1
		// and 2.
		Element selectedRadio = createElement(rootNode, "selected");

		Element addressFormatTable = createElement(rootNode, "addressFormatTable");
		Element data = createElement(addressFormatTable, "data");
		Element defaultFormatRow = createElement(data, "row");
		defaultFormatRow.setAttribute("f0", String.valueOf(0));
		defaultFormatRow.setAttribute("f1", "");
		
		String defaultFormattedAddress = AddressUtils.getAddress(setup, addressStruct, "0");
		defaultFormatRow.setAttribute("f2", defaultFormattedAddress);

		// A null or empty selectedKey selects the default-format row "0".
		selectedRadio.setAttribute("selected_id", selectedKey == null || selectedKey.equals("") ? "0" : selectedKey);

		// сформировать список из всех параметров addrs.format
		String sortOrder = setup.get("addrs.format.list");

		if(sortOrder != null)
		{
			String[] sortOrderValues = sortOrder.trim().split(";");
			int index = 1;
			for(String item : sortOrderValues)
			{
				Element row = createElement(data, "row");
				row.setAttribute("f0", String.valueOf(index));
				row.setAttribute("f1", "");
				row.setAttribute("f2", AddressUtils.getAddress(setup, addressStruct, item));

				index++;
			}
		}
	}

	/**
	 * Создать XML структуру с годами в выпадающем списке {@code (<date>)}.
	 *
	 * @param show_years
	 *            Количество лет.
	 * @return {@code NODE}
	 */
	protected Element getYearsElement(int show_years)
	{
		// Years are listed in descending order from the current one; show_years 3 gives the
		// current year, then one and two years back, and 0 or less gives an empty date element.
		GregorianCalendar cur_date = new GregorianCalendar();
		Element date = createElement(rootNode, "date");
		int cur_year = cur_date.get(Calendar.YEAR);
		for(int i = 0; i < show_years; i++)
		{
			Element year = createElement(date, "year");
			year.setAttribute("value", "" + (cur_year - i));
		}

		return date;
	}

	protected HttpServletResponse getResponse()
	{
		return (HttpServletResponse) request.getAttribute("response");
	}

	/**
	 * Returns null when the request has no "response" attribute or getOutputStream fails; the
	 * IOException is only printed.
	 */
	protected OutputStream getResponseOut()
	{
		OutputStream result = null;

		try
		{
			HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
			if (response != null)
			{
				result = response.getOutputStream();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	protected String getParameterValues(String name)
	{
		String[] params = request.getParameterValues(name);
		// Multiple values are joined by Utils.toString; an absent parameter gives null.
		return params != null ? Utils.toString(Arrays.asList(params)) : null;
	}

	protected void stringToLines(Element node, String str)
	{
		if (Utils.isEmptyString(str)) return;

		// Splits on "\n" only, so a CR from CRLF text stays at the end of each line, and split
		// drops trailing empty lines.
		String[] lines = str.split("\n");

		for (int i = 0; i < lines.length; i++)
		{
			Element row = createElement(node, "row");
			row.setAttribute("text", lines[i]);
		}
	}
	

	
	/**
	 * Метод возвращает период по годам, месяцам и дням.
	 * 
	 * @return период с параметрами
	 */
	protected Period getPeriodByYearsAndDays()
	{
		// Reads moduleSetup, so the action needs a positive mid; showyears defaults to 6.
		int showYears = moduleSetup.getInt("showyears", 6);
		Element date = getYearsElement(showYears);

		Calendar cur_date = new GregorianCalendar();
		// current
		int year = getIntParameter("year", cur_date.get(Calendar.YEAR));
		// Request month is 1-based and is converted to the 0-based Calendar month for Period, so
		// month=3 becomes 2.
		int month = getIntParameter("month", cur_date.get(Calendar.MONTH) + 1);
		int day_from = getIntParameter("day_from", 1);
		// The default day_to is the length of the current calendar month, whatever year and month
		// were requested.
		int day_to = getIntParameter("day_to", cur_date.getActualMaximum(Calendar.DATE));

		// set current values to xml
		date.setAttribute("year", year + "");
		date.setAttribute("month", month + "");
		date.setAttribute("day_from", day_from + "");
		date.setAttribute("day_to", day_to + "");

		return new Period(year, month - 1, day_from, day_to);
	}

	/**
	 * Возвращает данные постраничности полученные из параметров
	 * 
	 * @return
	 */
	protected Page getPage()
	{
		Page page = new Page();
		// pageIndex defaults to 1 and pageSize to 25 when missing or non-numeric.
		page.setPageIndex(getIntParameter("pageIndex", 1));
		page.setPageSize(getIntParameter("pageSize", 25));
		return page;
	}
	
	protected Period getPeriod()
	{
		return getPeriod(null);
	}

	/**
	 * Возвращает данные периода полученные из параметров
	 * @param pattern - шаблон даты, по умолчанию dd.MM.yyyy
	 * @return 
	 */
	protected Period getPeriod(String pattern)
	{
		Period result = new Period();
		// A blank pattern falls back to dd.MM.yyyy; missing date1 or date2 leaves that bound null.
		if (Utils.isBlankString(pattern))
		{
			pattern = "dd.MM.yyyy";
		}
		result.setDateFrom(getDateParameter("date1", pattern, null));
		result.setDateTo(getDateParameter("date2", pattern, null));
		return result;
	}
	
	protected void setPageAttribute(Element element, Page page)
	{
		XMLUtils.setPageAttribute(element, page);
	}

    /**
     * Built lazily once per action from the user's stored config, with entries split on CRLF, and
     * cached in userConfig for later calls.
     */
    protected Preferences getUserConfig() {
        if (userConfig == null) {
            User user = UserMap.getUser(userId);
            String user_config = user.getConfig();
            userConfig = new Preferences(user_config, "\r\n");
        }
        return userConfig;
    }
    
    /**
     * On a validation failure, the message and the start and end line and column are written as
     * rootNode attributes and false is returned; no exception escapes.
     */
    protected boolean validateScript(Script scr) {
    	try {
    		ScriptInstance.validateScript(scr);
    		return true;
    	} catch (ScriptInstance.ValidationException e) {
    	    rootNode.setAttribute("validationError", e.getMessage());
    	    rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
    	    rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
    	    rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
    	    rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
    	    return false;
    	}
    }
    

    /**
     * Empty hook for subclasses, used when outputMode is 0.
     */
    protected void setDataForXslt() throws Exception {
    	
    }

    /**
     * Empty hook for subclasses, used when outputMode is 1 or 2.
     */
    protected void setDataToRequest() throws Exception {
    	
    }

	protected void setData() throws Exception {
		// Any other mode value produces no output from either hook.
		switch (this.outputMode) {
			case 0:
				this.setDataForXslt();
				break;
			case 1:
			case 2:
				this.setDataToRequest();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void setOutputMode(int outputMode) {
		this.outputMode = outputMode;
	}

	/**
	 * Keeps "field:direction" entries whose field is in fieldNames, in the given order; with
	 * fieldNames name and id, "name:asc;bad;id:desc;x:asc" gives name:asc and id:desc. Entries
	 * without exactly one colon are dropped, and a null sortOrder gives an empty list.
	 */
	protected List<String> getSortFields(String sortOrder, String[] fieldNames) {
		List<String> sortFields = new ArrayList<String>();
		
		if(sortOrder != null)
		{
			for(String field : sortOrder.split(";"))
			{
				String[] tokens = field.split(":");

				if(tokens.length == 2) // ok
				{
					for(String fieldName : fieldNames)
					{
						if(fieldName.equals(tokens[0]))
						{
							sortFields.add(field);
							break;
						}
					}
				}
			}
		}
		
		return sortFields;
	}
}
