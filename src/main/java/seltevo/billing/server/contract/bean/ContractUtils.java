/*
 * Streams billing contracts out of the database as XML and builds comma-separated contract id
 * lists from the same connection. The constructor binds one connection and the parameter managers
 * built on it, and every method queries through that shared connection. addContractXML writes one
 * contract element and then optional sections chosen by numbered filter sets. It recurses one
 * level into sub-contracts or the super contract, and calls the stream variant of
 * addContractParameters when parameters are requested. That variant creates a temporary table on
 * the connection and drops it before returning, so calls sharing one connection must not overlap.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Утилиты для работы с договорами
 */
public class ContractUtils extends BGLogger {
	/**
	 * Shared by every query in the class and by the two managers built in the constructor, so all
	 * reads happen in the session of this one connection.
	 */
	private Connection con;
	private ContractParameterGroupManager contractParameterGroupManager;
	private ContractParameterManager contractParameterManager;
	/**
	 * Title cache keyed by contract id, filled only by the single-argument getContractTitle and
	 * never cleared, so a title stays as first read for the life of this instance.
	 */
	private Map<Integer, String> contractTitleMap;

	public ContractUtils(Connection con) {
		this.con = con;
		this.contractParameterGroupManager = new ContractParameterGroupManager(con);
		this.contractParameterManager = new ContractParameterManager(con);
		this.contractTitleMap = new HashMap<>();
	}

	/**
	 * On a cache miss it reads the plain title (no comment) and stores whatever came back,
	 * including the "TITLE_NOT_FOUND" placeholder, so a missing or failed id is not queried again
	 * by this instance.
	 */
	public String getContractTitle(int cid) {
		String title = contractTitleMap.get(cid);
		if (title == null) {
			title = getContractTitle(cid, false);
			contractTitleMap.put(cid, title);
		}
		return title;
	}

	/**
	 * @param cid идентификатор договора.
	 * @param withComment true - возвращает заголовок+коментарий, false - заголовок.
	 * @return заголовок договора, TITLE_NOT_FOUND возвращается, если договор не найден или произошла ошибка.
	 */
	public String getContractTitle(int cid, boolean withComment) {
		// Fixes the fallback text to "TITLE_NOT_FOUND"; the three-argument overload does the
		// query.
		return getContractTitle(cid, withComment, "TITLE_NOT_FOUND");
	}

	/**
	 * @param cid идентификатор договора.
	 * @param withComment true - возвращает заголовок+коментарий, false - заголовок.
	 * @param nullText текст при ненайденом описании договора.
	 * @return заголовок договора, nullText возвращается, если договор не найден или произошла ошибка.
	 */
	public String getContractTitle(int cid, boolean withComment, String nullText) {
		// Starts as nullText so that value is returned both when no row matches and when the query
		// throws.
		String result = nullText;
		// The comment column is selected only when withComment is true, which is why column 2 is
		// read only in that branch below.
		try (PreparedStatement ps = con.prepareStatement("SELECT title" + (withComment ? ", comment" : "") + " FROM contract WHERE id=" + cid)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// For title "A-15" and comment "office" the result is "A-15 (office)"; a null
				// comment is concatenated as the text "null", giving "A-15 (null)".
				result = withComment ? rs.getString(1) + " (" + rs.getString(2) + ")" : rs.getString(1);
			}
			rs.close();
		} catch (Exception e) {
			// Errors are printed and swallowed; the caller only sees the fallback text.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Возвращает идентификаторы договоров, которые находятся в группе
	 * @param groups - битовая маска группы
	 * @return список идентификаторов
	 */
	public String getCids(long groups) {
		// Seeded with "-1" so the result is never empty: no matches give "-1", matches 5 and 7
		// give "-1, 5, 7".
		StringBuffer result = new StringBuffer("-1");
		try {
			// The same mask is bound twice: groups=0 selects every contract, otherwise a row is
			// kept when its gr shares any bit with the mask. Example: groups=6 keeps gr=4 (6&4=4)
			// and drops gr=1 (6&1=0).
			String query = "SELECT id FROM contract WHERE ?=0 OR ?&gr>0";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setLong(1, groups);
			ps.setLong(2, groups);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.append(", ");
				result.append(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			// On failure the ids appended before the error are still returned after the "-1" seed.
			ex.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Получение списка договоров для обработки запроса
	 * @param contractId Основной договор ЛС
	 * @param cidMembers Режим отображения документов ЛС</br>
	 * 1 - Только текущий</br>
	 * 2 - Дочерние с основным</br>
	 * 3 - Только дочерние</br>
	 * @param con соединение
	 * @return строка с перечисленными id договоров, с учетом member
	 */
	public static String getCidsStringForQuery(int contractId, int cidMembers, Connection con) throws SQLException {
		// A non-positive contract id or a mode outside 1..3 gives null, not an empty string.
		if ((contractId < 1) || (cidMembers < 1 || cidMembers > 3))
			return null;
		// Modes 1 and 2 start with the main contract id; mode 3 starts empty and relies on
		// sub_list alone.
		StringBuilder cids = new StringBuilder((cidMembers == 1 || cidMembers == 2) ? Integer.toString(contractId) : "");
		// Only modes 2 and 3 read sub_list, which is appended exactly as stored. Example: contract
		// 10 with sub_list "11,12" gives "10" in mode 1, "10,11,12" in mode 2 and "11,12" in mode
		// 3.
		if (cidMembers == 2 || cidMembers == 3) {
			String query = "SELECT sub_list FROM contract WHERE id=" + contractId;
			try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();) {
				// A comma is inserted only in mode 2, where the main id already precedes the
				// stored list.
				if (rs.next() && Utils.notBlankString(rs.getString("sub_list")))
					cids.append((cidMembers == 2 ? "," : "") + rs.getString("sub_list"));
			}
		}
		// Mode 3 with a blank or missing sub_list leaves the builder empty, so null is returned.
		return Utils.notBlankString(cids.toString()) ? cids.toString() : null;
	}

	/**
	 * Shorthand: sub-contracts are added, the super contract is not, and every section, module and
	 * plugin is included.
	 */
	public void addContractXML(int contractId, XMLStreamWriter rootNode, boolean withParams) throws Exception {
		addContractXML(contractId, rootNode, withParams, true, false, null, null, null);
	}

	/**
	 * Same as the shorter overload, but lets the caller also request the super contract when this
	 * one is a sub-contract.
	 */
	public void addContractXML(int contractId, XMLStreamWriter rootNode, boolean withParams, boolean addSuper) throws Exception {
		addContractXML(contractId, rootNode, withParams, true, addSuper, null, null, null);
	}

	/**
	 * A null filter set means "all". A non-null xmlContractConsist keeps only the numbered
	 * sections it contains; xmlModulesConsist filters modules by id and xmlPluginConsist filters
	 * plugins by UID. The filters are passed unchanged into every recursive call.
	 */
	public void addContractXML(int contractId, XMLStreamWriter rootNode, boolean withParams, boolean addSub, boolean addSuper, Set<Integer> xmlContractConsist,
			Set<Integer> xmlModulesConsist, Set<Integer> xmlPluginConsist) throws Exception {
		ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract = null;

		// The DAO is closed right after the read; only the returned bean is used below.
		try (ContractDao contractDao = new ContractDao(con, 0);) {
			contract = contractDao.get(contractId);
		}
		// For an unknown id nothing is written to the writer at all, not even an empty element,
		// and the call returns normally.
		if (contract == null) {
			System.err.println("Error taking params of not exist contract cid=" + contractId);
			return;
		}

		// базовые параметры договора
		rootNode.writeStartElement("contract");
		// Section 2 puts the basic fields on the contract element. Sections 3 and 10 also add
		// attributes, and StAX accepts attributes only before the first child is written. That is
		// why these three sections must stay ahead of the tariff section, which opens child
		// elements.
		if (xmlContractConsist == null || xmlContractConsist.contains(2)) {
			rootNode.writeAttribute("cid", String.valueOf(contractId));
			rootNode.writeAttribute("title", contract.getTitle());
			rootNode.writeAttribute("comment", contract.getComment());
			rootNode.writeAttribute("mode", String.valueOf(contract.getBalanceMode()));
			rootNode.writeAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
			rootNode.writeAttribute("date1", TimeUtils.formatDate(contract.getDateFrom()));
			rootNode.writeAttribute("date2", TimeUtils.formatDate(contract.getDateTo()));
			rootNode.writeAttribute("pswd", contract.getPassword());
			rootNode.writeAttribute("fc", String.valueOf(contract.getPersonType()));
			// This is the server's current time when the XML is written, not a field of the
			// contract.
			rootNode.writeAttribute("time", TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm"));
			rootNode.writeAttribute("gr", String.valueOf(contract.getGroups()));
			rootNode.writeAttribute("param_group", String.valueOf(contract.getParamGroupId()));
			rootNode.writeAttribute("status", String.valueOf(contract.getStatus()));
			rootNode.writeAttribute("status_date", TimeUtils.formatDate(contract.getStatusTimeChange()));
		}

		// остаток на договоре
		if (xmlContractConsist == null || xmlContractConsist.contains(3)) {
			try (BalanceUtils balanceUtils = new BalanceUtils(con)) {
				// The balance is computed for today's date and written with toPlainString, so no
				// exponent notation appears.
				rootNode.writeAttribute("balance_rest", balanceUtils.getBalance(LocalDate.now(), contractId).toPlainString());
			}
		}

		// информация по плательщику
		boolean addCustomer = xmlContractConsist == null || xmlContractConsist.contains(10);
		if (addCustomer) {
			CustomerDao customerDao = new CustomerDao(con);
			// Only a customer link valid at this moment counts; with no link no customer data is
			// written.
			Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contract.getId(), LocalDateTime.now());

			if (customerLink.isPresent()) {
				JSONObject customerData = customerDao.getCustomerDataJson(customerLink.get().getCustomerId());

				// The customer's string fields become extra attributes on the contract element,
				// and nested objects become its first child elements.
				addCustomerXML(customerData, rootNode);
			}
		}

		// тарифы
		if (xmlContractConsist == null || xmlContractConsist.contains(4)) {
			// Each tariff row is first collected into a TariffData, and its variables are loaded
			// before any tariff XML is written.
			List<TariffData> list = new ArrayList<TariffData>();
			String query = "SELECT t2.id, t2.title, t1.date1, t1.date2, t1.emid, t1.eid, t2.title_web, t1.id FROM contract_tariff AS t1, tariff_plan AS t2 "
					+ "WHERE t1.tpid=t2.id AND t1.cid=?";
			try (PreparedStatement ps = con.prepareStatement(query);) {
				ps.setInt(1, contractId);
				try (ResultSet rs = ps.executeQuery();) {
					while (rs.next()) {
						TariffData tariffData = new TariffData();

						Date tariffPlanDateFrom = rs.getDate(3);
						Date tariffPlanDateTo = rs.getDate(4);
						// A row is "tariff" when today falls in its date range, "tariff_future"
						// when its start date is after today, and "tariff_past" otherwise,
						// including a null start outside the range. Example: date1 one month ahead
						// gives tariff_future.
						if (TimeUtils.dateInRange(new Date(), tariffPlanDateFrom, tariffPlanDateTo)) {
							// The "name" entry must stay at index 0: it becomes the element name
							// below and is removed before the attributes are written.
							tariffData.params.add(new KeyValue("name", "tariff"));
						} else if (tariffPlanDateFrom != null && TimeUtils.dateBefore(new Date(), tariffPlanDateFrom)) {
							tariffData.params.add(new KeyValue("name", "tariff_future"));
						} else {
							tariffData.params.add(new KeyValue("name", "tariff_past"));
						}

						tariffData.params.add(new KeyValue("tpid", String.valueOf(rs.getInt(1))));
						tariffData.params.add(new KeyValue("tariff_plan", rs.getString(2)));
						tariffData.params.add(new KeyValue("date1", TimeUtils.formatDate(tariffPlanDateFrom)));
						tariffData.params.add(new KeyValue("date2", TimeUtils.formatDate(tariffPlanDateTo)));
						tariffData.params.add(new KeyValue("emid", String.valueOf(rs.getInt(5))));
						tariffData.params.add(new KeyValue("eid", String.valueOf(rs.getInt(6))));
						tariffData.params.add(new KeyValue("tariff_plan_web", Utils.maskNull(rs.getString(7))));
						// This is the contract_tariff row id (t1.id), not the plan id written as
						// tpid; it keys the variable lookup below.
						tariffData.params.add(new KeyValue("id", String.valueOf(rs.getInt(8))));

						list.add(tariffData);
					}
				}
			}

			// получаем переменные тарифа
			if (!list.isEmpty()) {
				ContractTariffDao contractTariffDao = new ContractTariffDao(con);

				for (TariffData tariffData : list) {
					// Recovers the row id by its exact key "id", so "tpid" does not match. The 0
					// fallback is not reached because "id" is added for every row above.
					int contractTariffId = tariffData.params.stream().filter(a -> "id".equals(a.getKey())).map(a -> Integer.parseInt(a.getValue())).findFirst().orElse(0);
					tariffData.vars.addAll(contractTariffDao.getContractTariffVars(contractTariffId));
				}
			}

			for (TariffData tariffData : list) {
				// Uses the classification from index 0 as the element name, then drops it so it is
				// not also written as an attribute.
				rootNode.writeStartElement(tariffData.params.get(0).getValue());
				tariffData.params.remove(0);
				tariffData.params.forEach((a) -> {
					// A failing attribute is printed and skipped, and the remaining attributes of
					// the same tariff are still written.
					try {
						rootNode.writeAttribute(a.getKey(), a.getValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});

				for (ContractTariffVar contractTariffVar : tariffData.vars) {
					rootNode.writeStartElement("var");
					rootNode.writeAttribute("id", String.valueOf(contractTariffVar.getTariffVar().getId()));
					rootNode.writeAttribute("moduleId", String.valueOf(contractTariffVar.getTariffVar().getModuleId()));
					rootNode.writeAttribute("type", String.valueOf(contractTariffVar.getTariffVar().getType().getCode()));
					rootNode.writeAttribute("title", contractTariffVar.getTariffVar().getTitle());
					// A blank contract-level value falls back to the tariff variable's default
					// value.
					rootNode.writeAttribute("value", Utils.notBlankString(contractTariffVar.getValue()) ? contractTariffVar.getValue() : contractTariffVar.getTariffVar().getDefaultValue());
					rootNode.writeEndElement();
				}

				rootNode.writeEndElement();
			}
		}

		// ИТ.
		if (xmlContractConsist == null || xmlContractConsist.contains(5)) {
			// Writes the personal tariffs the manager returns for the current date.
			for (PersonalTariff personalTariff : new PersonalTariffManager(con).getPersonalTariffList(contractId, new Date())) {
				rootNode.writeStartElement("personal_tariff");
				rootNode.writeAttribute("id", String.valueOf(personalTariff.getId()));
				rootNode.writeAttribute("title", personalTariff.getTitle());
				rootNode.writeAttribute("date1", TimeUtils.formatDate(personalTariff.getDate1()));
				rootNode.writeAttribute("date2", TimeUtils.formatDate(personalTariff.getDate2()));
				rootNode.writeAttribute("tariff_plan_web", Utils.maskNull(personalTariff.getTitleWeb()));
				rootNode.writeEndElement();
			}
		}

		//Тарифные опции.
		if (xmlContractConsist == null || xmlContractConsist.contains(6)) {
			// Options are listed for the current moment, and each time field is formatted to the
			// second.
			for (ContractTariffOption option : new ContractTariffOptionDao(con).list(contractId, new Date())) {
				rootNode.writeStartElement("tariff_option");
				rootNode.writeAttribute("id", String.valueOf(option.getId()));
				rootNode.writeAttribute("option_id", String.valueOf(option.getOptionId()));
				rootNode.writeAttribute("option_title", option.getOptionTitle());
				rootNode.writeAttribute("time_act", TimeUtils.format(option.getActivatedTime(), "dd.MM.yyyy HH:mm:ss"));
				rootNode.writeAttribute("time_deact", TimeUtils.format(option.getDeactivatedTime(), "dd.MM.yyyy HH:mm:ss"));
				rootNode.writeAttribute("time_from", TimeUtils.format(option.getTimeFrom(), "dd.MM.yyyy HH:mm:ss"));
				rootNode.writeAttribute("time_to", TimeUtils.format(option.getTimeTo(), "dd.MM.yyyy HH:mm:ss"));
				rootNode.writeAttribute("summa", Utils.formatBigDecimalSumm(option.getSum()));
				rootNode.writeEndElement();
			}
		}

		// сервиса
		rootNode.writeEndElement();
		if (xmlContractConsist == null || xmlContractConsist.contains(7)) {
			String query = "SELECT t2.id, t2.mid, t2.title, t1.date1, t1.date2 FROM contract_service AS t1, service AS t2 " + "WHERE t1.sid=t2.id AND t1.cid=? "
					+ "AND ( t1.date1 IS NULL OR t1.date1<=CURDATE() )" + "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, contractId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("contract_service");
				rootNode.writeAttribute("id", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("mid", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("title", rs.getString(3));
				rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(4)));
				rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(5)));
				rootNode.writeEndElement();
			}
			rs.close();
			ps.close();
		}

		// коментарии
		if (xmlContractConsist == null || xmlContractConsist.contains(8)) {
			PreparedStatement ps = con.prepareStatement("SELECT uid, subject, comment, dt FROM contract_comment WHERE cid=" + contractId);
			ResultSet rs = ps.executeQuery();
			// Each comment row becomes a contract_comment element through the shared result-set
			// helper.
			ServerUtils.resultSetToXML(rs, rootNode, "contract_comment");
			rs.close();
			ps.close();
		}

		// параметры
		if (withParams) {
			// Uses the streaming parameter writer, which creates and drops a temporary table on
			// this same connection.
			addContractParameters(contractId, rootNode, "parameters");
		}

		// добавляем параметры модулей
		ContractModuleManager msu = new ContractModuleManager(con);
		// Iterates the modules enabled for this contract; when a module filter is given, modules
		// not in it are skipped.
		for (BGModule module : ModuleCache.getInstance().getModulesListWithIds(msu.getContractModuleSet(contractId))) {
			if (xmlModulesConsist != null && !xmlModulesConsist.contains(module.getId()))
				continue;

			rootNode.writeStartElement("module");
			rootNode.writeAttribute("id", String.valueOf(module.getId()));
			rootNode.writeAttribute("title", module.getTitle());
			rootNode.writeAttribute("name", module.getName());
			// A module with no application module still gets its element with id, title and name,
			// just without serialized data.
			ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule(module.getName());
			if (applicationModule != null) {
				applicationModule.serializeContract(con, contractId, module.getId(), rootNode, true);
			}
			rootNode.writeEndElement();
		}

		// добавляем параметры подключенных плагинов в BGBILLING
		Map<String, BGPluginServer> pluginMap = BGPluginManagerServer.getManager().getPluginsMap();
		for (BGPluginServer plugin : pluginMap.values()) {
			if (xmlPluginConsist != null) {
				if (!xmlPluginConsist.contains(plugin.getPluginUID())) {
					continue;
				}
			}

			rootNode.writeStartElement("plugin");
			rootNode.writeAttribute("id", String.valueOf(plugin.getPluginUID()));
			rootNode.writeAttribute("title", plugin.getName());
			rootNode.writeAttribute("name", plugin.getId());

			// A plugin that lacks the SerializeContract point still gets an element, with only id,
			// title and name.
			SerializeContract p = plugin.getInvokeablePoint(SerializeContract.class);
			if (p != null) {
				p.serializeContract(con, contractId, rootNode, true);
			}

			rootNode.writeEndElement();
		}

		// объекты
		if (xmlContractConsist == null || xmlContractConsist.contains(9)) {
			try (ContractObjectDao contractObjectDao = new ContractObjectDao(con, 0);) {
				List<ContractObject> objectList = contractObjectDao.list(contractId);
				// The objects wrapper is written only when the contract has at least one object.
				if (objectList.size() > 0) {
					// The type map is loaded once and reused for every object of this contract.
					Map<Integer, ObjectType> typeMap = new ObjectTypeManager(con).getTypeMap();
					rootNode.writeStartElement("objects");
					for (ContractObject object : objectList) {
						rootNode.writeStartElement("object");
						rootNode.writeAttribute("id", String.valueOf(object.getId()));
						rootNode.writeAttribute("title", object.getTitle());
						rootNode.writeAttribute("date1", TimeUtils.formatDate(object.getDateFrom()));
						rootNode.writeAttribute("date2", TimeUtils.formatDate(object.getDateTo()));
						rootNode.writeAttribute("status", String.valueOf(object.getStatus()));
						rootNode.writeAttribute("type", String.valueOf(object.getTypeId()));
						ObjectType type = typeMap.get(object.getTypeId());
						// For an unknown type the element gets an error attribute, is closed, and
						// its parameters are skipped.
						if (type == null) {
							rootNode.writeAttribute("error", "Type not found!");
							rootNode.writeEndElement();
							continue;
						}
						ObjectDao.addObjectParams(con, object.getId(), rootNode, type);
						rootNode.writeEndElement();
					}
					rootNode.writeEndElement();
				}
			}
		}

		// добавляем суб-договора и суперов
		if ((contract.getSuperCid() == -1) && addSub) {
			// Each dependent sub-contract id from the stored list gets a wrapper element with its
			// cid. The recursive call writes its full contract element inside; an id that no
			// longer exists leaves the wrapper holding only the cid.
			for (int subCid : Utils.toIntegerList(contract.getDependSubList())) {
				rootNode.writeStartElement("sub_contract");
				rootNode.writeAttribute("cid", String.valueOf(subCid));
				addContractXML(subCid, rootNode, withParams, false, false, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
				rootNode.writeEndElement();
			}

			try (ContractDao contractDao = new ContractDao(con, 0);) {
				// Independent sub-contracts come from the DAO rather than the stored list, and are
				// wrapped in a different element name.
				for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract subContract : contractDao.getSubContracts(contract.getId(), 1)) {
					rootNode.writeStartElement("sub_contract_independ");
					rootNode.writeAttribute("cid", String.valueOf(subContract.getId()));
					addContractXML(subContract.getId(), rootNode, withParams, false, false, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
					rootNode.writeEndElement();
				}
			}
		} else if (contract.isSub() && addSuper) {
			rootNode.writeStartElement("super_contract");
			rootNode.writeAttribute("cid", String.valueOf(contract.getSuperCid()));
			addContractXML(contract.getSuperCid(), rootNode, withParams, false, false, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
			rootNode.writeEndElement();
		}
	}

	/**
	 * Makes two passes over the keys: the first writes every String value as an attribute, the
	 * second writes every nested JSONObject as a child element. Attributes therefore precede
	 * children, as StAX requires. Values of any other type, such as numbers, booleans, arrays or
	 * JSON null, are ignored.
	 */
	private void addCustomerXML(JSONObject customerData, XMLStreamWriter rootNode) {
		customerData.keys().forEachRemaining(k -> {
			Object object = customerData.get(k);
			if (object instanceof String) {
				try {
					// A key whose first character is not a letter is logged and skipped. An empty
					// key throws on charAt(0), and that exception is caught and printed just
					// below.
					if (Character.isAlphabetic(k.charAt(0))) {
						rootNode.writeAttribute(k, String.valueOf(object));
					} else {
						getLogger().error("addCustomerXML: Пропускаем параметр {} = {}", k, object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		customerData.keys().forEachRemaining(k -> {
			Object object = customerData.get(k);
			if (object instanceof JSONObject) {
				try {
					if (Character.isAlphabetic(k.charAt(0))) {
						rootNode.writeStartElement(k);
						// The recursion puts the nested object's strings as attributes on the new
						// element and its own nested objects as deeper children.
						addCustomerXML((JSONObject) object, rootNode);

						rootNode.writeEndElement();
					} else {
						getLogger().error("addCustomerXML: Пропускаем параметр {} = {}", k, object);
					}
				} catch (Exception ex) {
					// Errors in the nested-object pass go through the logger, unlike the first
					// pass, which prints the stack trace.
					logError(ex);
				}
			}
		});
	}

	public void addContractParameters(int cid, boolean group, Element parameters, Element rootNode) throws DOMException, SQLException, BGException {
		// Passes user id 0, so read permissions are checked for user 0.
		addContractParameters(cid, group, parameters, rootNode, 0);
	}

	/**
	 * DOM variant. A condel element carrying the contract's stored pgid is appended to rootNode,
	 * and one parameter element per parameter definition is appended to the separate parameters
	 * element.
	 */
	public void addContractParameters(int contractId, boolean group, Element parameters, Element rootNode, int userId) throws DOMException, SQLException, BGException {
		int pgid = 0;
		Element condel = XMLUtils.createElement(rootNode, "condel");
		String query = "SELECT pgid FROM contract WHERE id=" + contractId;
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();) {
			if (rs.next()) {
				// The pgid attribute reflects the stored group even when group is false; only the
				// local selection is reset afterwards.
				condel.setAttribute("pgid", String.valueOf(pgid = rs.getInt(1)));
			}
		}
		// With group false, or with no group stored, a null set is passed to the DAO and to the
		// value lookup instead of the group's parameter set.
		if (!group)
			pgid = 0;
		Set<Integer> parameterGroup = (pgid > 0) ? contractParameterGroupManager.getParameterSetInGroup(pgid) : null;

		// Contract-reference values are loaded separately; for that parameter type they replace
		// the plain value taken from mapParam.
		Map<Integer, ContractParamValue> dataType8 = contractParameterManager.getContractParamValueMap(contractId);

		ContractParameterPrefDao dao = new ContractParameterPrefDao(con);
		List<ContractParameterPref> parameterList = dao.getContractParameterPrefList(parameterGroup);

		Map<Integer, String> mapParam = contractParameterManager.getValuesForPids(parameterGroup, contractId);

		for (ContractParameterPref parameter : parameterList) {
			Element parameterElement = XMLUtils.createElement(parameters, "parameter");
			parameterElement.setAttribute("pid", String.valueOf(parameter.getId()));
			parameterElement.setAttribute("pt", String.valueOf(parameter.getType().getId()));
			parameterElement.setAttribute("title", parameter.getTitle());
			// The history flag is mapped to one of two fixed strings rather than to a boolean.
			parameterElement.setAttribute("history", parameter.isHistory() ? "loopa" : "loopa_fade");
			parameterElement.setAttribute("alwaysVisible", String.valueOf(parameter.isAlwaysVisible()));

			String value = mapParam.get(parameter.getId());

			if (parameter.getType() == ContractParameterPrefType.TYPE_CONTRACT_REF) {
				ContractParamValue contractParamValue = dataType8.get(parameter.getId());
				if (contractParamValue != null)
					value = contractParamValue.toString();
			}
			// A parameter the user may not read is still listed with its title, but its value is
			// replaced by "<СКРЫТО>".
			boolean parameterAllowed = PermissionOfRoles.checkReadContractParameter(parameter.getId(), userId);
			parameterElement.setAttribute("value", parameterAllowed ? Utils.maskNull(value) : "<СКРЫТО>");
		}
	}

	/**
	 * Записывает параметры договора в XMLStreamWriter.
	 */
	public void addContractParameters(int cid, XMLStreamWriter rootNode, String paramsNodeName) throws DOMException, SQLException, XMLStreamException {
		// Writes a condel element with stored contract fields. It then fills a temporary table
		// with the parameter definitions (only the group's when a group is set), and runs one
		// query per parameter type to write parameter elements under paramsNodeName. The finally
		// block drops the table whether the body succeeds or fails.
		try {
			rootNode.writeStartElement("condel");
			// получаем группу параметров договора
			int pgid = 0;
			PreparedStatement ps = con.prepareStatement("SELECT pgid, del, fc, pfid FROM contract WHERE id=?");
			ps.setInt(1, cid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				pgid = rs.getInt(1);
				// These attributes are only written when the contract row exists; otherwise condel
				// stays empty and pgid stays 0, which selects all definitions.
				rootNode.writeAttribute("pgid", rs.getString(1));
				rootNode.writeAttribute("del", rs.getString(2));
				rootNode.writeAttribute("fc", rs.getString(3));
				rootNode.writeAttribute("pfid", rs.getString(4));
			}
			rs.close();
			ps.close();
			// condel is closed before the parameters element opens, so the two are siblings.
			rootNode.writeEndElement();

			// создаем пустую временную таблицу для параметров
			ps = con.prepareStatement("DROP TABLE IF EXISTS param_pref_tmp");
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement(
					"CREATE TEMPORARY TABLE param_pref_tmp (pid INT NOT NULL, pt INT NOT NULL, sort INT NOT NULL, title VARCHAR(255))");
			ps.executeUpdate();
			ps.close();

			// заполняем временную таблицу параметров в соответствии с группой параметров
			if (pgid > 0) {
				PreparedStatement ps1 = con.prepareStatement(
						"INSERT INTO param_pref_tmp (SELECT param_group.pid, pref.pt, pref.sort, pref.title "
								+ "FROM contract_parameter_group AS param_group "
								+ "LEFT JOIN contract_parameters_pref as pref ON pref.id=param_group.pid "
								+ "WHERE param_group.gid=? ORDER BY sort)" );
				ps1.setInt(1, pgid);
				ps1.executeUpdate();
				ps1.close();
			} else {
				PreparedStatement ps1 = con.prepareStatement(
						"INSERT INTO param_pref_tmp (SELECT pref.id, pref.pt, pref.sort, pref.title "
								+ "FROM contract_parameters_pref as pref ORDER BY sort)");
				ps1.executeUpdate();
				ps1.close();
			}

			// This element wraps every parameter type below and is closed only at the end of the
			// try body; an exception leaves it open.
			rootNode.writeStartElement(paramsNodeName);

			// выбираем все типы строковых параметров
			ps = con.prepareStatement(
					"SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_1 as param ON param.pid=param_pref_tmp.pid "
					+ "WHERE param_pref_tmp.pt=1 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();

			while (rs.next()) {
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			rs.close();
			ps.close();

			// выбираем все типы адресных параметров
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.address, param.comment "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_2 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=2 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("title", Utils.maskNull(rs.getString(3)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
				String comment = rs.getString(6);
				if (comment != null) {
					// The comment attribute is written only when the address has a non-null
					// comment.
					rootNode.writeAttribute("comment", comment);
				}
				rootNode.writeEndElement();
			}
			rs.close();
			ps.close();

			// выбираем все типы e-mail параметров
			ps = con.prepareStatement(
					"SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.email "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_3 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=3 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString(5);
				if (value == null) {
					value = "";
				} else if (!value.isEmpty()) {
					// Multi-line values are joined onto one line: "first\nsecond" becomes "first;
					// second".
					value = value.replaceAll("\n", "; ");
				}
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value);
			}
			rs.close();
			ps.close();

			// выбираем все типы массивов строчных значений
    		ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val2, dir.title, COUNT(dir.id) "
    				+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_4 as param ON param.pid=param_pref_tmp.pid "
    				+ "LEFT JOIN contract_parameter_type_4_directory as dir ON dir.id=param.val2 WHERE param_pref_tmp.pt=4 AND param.cid=? GROUP BY param_pref_tmp.pid, param.val2 ORDER BY param.pid, param.val2");
    		ps.setInt(1, cid);
			rs = ps.executeQuery();

			// The loop accumulates "title: count; " pieces and flushes the buffer each time pid
			// changes. Example rows (5,"Red",2), (5,"Blue",1), (6,"Big",1): at pid 6 it writes
			// "Red: 2; Blue: 1" for pid 5, and after the loop it writes "Big: 1" for pid 6.
			int currentPid = -1;
			int pid, pt = 0;
			String title = null;
			int sort = 0;
			StringBuilder value = new StringBuilder();
			while (rs.next()) {
				pid = rs.getInt(1);
				pt = rs.getInt(2);
				title = rs.getString(3);
				sort = rs.getInt(4);

				if ((pid != currentPid) && (currentPid != -1)) {
					// Trims the trailing "; " left by the last piece before the buffer is written.
					value.setLength(value.length() - 2);
					// записываем накопленное
					writeParameter(rootNode, currentPid, pt, title, sort, value.toString());
					value.setLength(0);
				}

				value.append(rs.getString(6)).append(": ").append(rs.getInt(7));
				value.append("; ");

				currentPid = pid;
			}

			// Flushes the final group; with no rows the buffer is empty and nothing is written.
			if (value.length() > 0) {
				value.setLength(value.length() - 2);
				writeParameter(rootNode, currentPid, pt, title, sort, value.toString());
			}
			rs.close();
			ps.close();

			// выбираем все типы чекбоксов
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val "
			        + "FROM param_pref_tmp LEFT JOIN contract_parameter_type_5 as param "
			        + "ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=5 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			rs.close();
			ps.close();

			// выбираем все типы дат
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val "
							+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_6 as param "
							+ "ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=6 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Dates are written as dd.MM.yyyy.
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), TimeUtils.format(rs.getDate(5), "dd.MM.yyyy"));
			}
			rs.close();
			ps.close();

			// выбираем все типы списков
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, "
					+ "IF(param.val > 0,list_values.title,param.custom_value), "
					+ "param.val "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_7 AS param ON param.pid=param_pref_tmp.pid "
					+ "LEFT JOIN contract_parameter_type_7_values AS list_values ON list_values.id=param.val "
					+ "WHERE param_pref_tmp.pt=7 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("title", rs.getString(3));
				rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
				rootNode.writeAttribute("valueId", String.valueOf(rs.getInt(6)));
				rootNode.writeEndElement();
			}
			rs.close();
			ps.close();

			//выбираем все типы списков с множественным выбором
			String query = "SELECT id, pt, sort, title, val FROM contract_parameters_pref AS pref " +
						" LEFT JOIN contract_parameter_type_multilist AS multi ON multi.pid=pref.id " +
						" WHERE pt=11 AND cid=? AND title IS NOT NULL";
			ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(3)));
				rootNode.writeAttribute("title", rs.getString(4));
				rootNode.writeAttribute("value", rs.getString(5));
				rootNode.writeEndElement();
			}
			rs.close();
			ps.close();

			// выбираем все типы параметров Ссылка на договор
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, contract.title, param.val "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_8 as param ON param.pid=param_pref_tmp.pid "
					+ "LEFT JOIN contract ON contract.id=param.val "
					+ "WHERE param_pref_tmp.pt=8 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("title", rs.getString(3));
				rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
				rootNode.writeAttribute("cid", String.valueOf(rs.getInt(6)));
				rootNode.writeEndElement();
			}
			rs.close();
			ps.close();

			// выбираем все типы телефонных номеров
			ps = con.prepareStatement(
					"SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.value "
					+ "FROM param_pref_tmp LEFT JOIN contract_parameter_type_phone AS param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=9 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			rs.close();
			ps.close();
			rootNode.writeEndElement();
		} finally {
			// Runs on success and on failure; if the DROP itself throws, that exception replaces
			// any exception from the body.
			try (PreparedStatement ps = con.prepareStatement("DROP TABLE IF EXISTS param_pref_tmp")) {
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Вспомогательный метод для записи параметров в XMLStreamWriter.
	 */
	private void writeParameter(final XMLStreamWriter rootNode, int pid, int pt, String title, int sort, String value) throws XMLStreamException {
		// Shared writer for the simple types; the title is null-masked, but the value is written
		// exactly as the caller passes it.
		rootNode.writeStartElement("parameter");
		rootNode.writeAttribute("pid", String.valueOf(pid));
		rootNode.writeAttribute("pt", String.valueOf(pt));
		rootNode.writeAttribute("sort", String.valueOf(sort));
		rootNode.writeAttribute("title", Utils.maskNull(title));
		rootNode.writeAttribute("value", value);
		rootNode.writeEndElement();
	}

	/**
	 * Holds one tariff row: params keeps the element name at index 0 followed by the attributes in
	 * write order, and vars is filled after the row query finishes.
	 */
	class TariffData {
		List<KeyValue> params = new ArrayList<>();
		List<ContractTariffVar> vars = new ArrayList<>();
	}
}
