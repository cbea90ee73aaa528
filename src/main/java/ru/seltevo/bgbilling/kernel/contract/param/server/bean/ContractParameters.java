/*
 * Static helpers that turn contract parameter settings into display text. A group id resolves to a
 * set of parameter ids, the set resolves to readable or writable preferences, and those resolve to
 * one contract's values as strings keyed by parameter id. Values come first from ContractDao as
 * typed attributes, each converted by type, and then from ContractParameterManager's multi-list
 * values. Both sources are closed when reading ends.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class ContractParameters {

	public static Set<Integer> getContractParameterIdsInGroup(int contractParamGroupId, Connection con) throws BGException {
		final Set<Integer> ids;
		// A non-positive group id yields null, and getContractParameterPrefList passes null on to
		// the DAO, which then lists every parameter.
		if(contractParamGroupId > 0){
			ContractParameterGroupManager cpgm = new ContractParameterGroupManager(con);
			ids = cpgm.getParameterSetInGroup(contractParamGroupId);
		} else {
			ids = null;
		}
		return ids;
	}

	/**
	 * Получение настроек параметров договора по набору идентификаторов
	 *
	 * @param parameterIds набор идентификаторов
	 * @param con connection
	 * @return набор параметров
	 * @throws Exception в случае ошибок
	 */
	public static List<ContractParameterPref> getContractParameterPrefList(Set<Integer> parameterIds, Connection con) throws Exception {
		List<ContractParameterPref> list = new ArrayList<>();
		ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con);
		for (ContractParameterPref contractParameterPref : prefDao.getContractParameterPrefList(parameterIds)) {
			// Preferences that are neither readable nor writable are dropped.
			if (contractParameterPref.isRead() || contractParameterPref.isWrite()) {
				list.add(contractParameterPref);
			}
		}
		return list;
	}

	/**
	 * Получение значений параметров договора
	 *
	 * @param showList вспомогательный список параметров для идентификаторов
	 * @param contractId идентификатор договора
	 * @param con connection
	 * @return набор значений параметров
	 * @throws Exception в случае ошибок
	 */
	public static Map<Integer, String> getContractParameterValue(List<ContractParameterPref> showList, int contractId, Connection con) throws Exception {
		Set<Integer> paramIds = new HashSet<>();
		for (ContractParameterPref contractParameterPref : showList) {
			// Applies the same read-or-write filter, so a list built by other means still skips
			// hidden parameters.
			if (contractParameterPref.isRead() || contractParameterPref.isWrite()) {
				paramIds.add(contractParameterPref.getId());
			}
		}
		return getContractParameterValue(paramIds, contractId, con);
	}

	/**
	 * Получение значений параметров договора
	 *
	 * @param paramIds идентификаторы параметров
	 * @param contractId идентификатор договора
	 * @param con connection
	 * @return набор значений параметров
	 * @throws Exception в случае ошибок
	 */
	@SuppressWarnings("resource")
	public static Map<Integer, String> getContractParameterValue(Set<Integer> paramIds, int contractId, Connection con)
			throws Exception
	{
		Map<Integer, String> paramValue = new HashMap<>();

		try (
				ContractDao contractDao = new ContractDao(con, 0);
				ContractParameterManager contractParameterManager = new ContractParameterManager(con);
		) {

			Map<Integer, EntityAttr> paramValueMap = contractDao.getContractParameters(contractId, paramIds);

			for (Entry<Integer, EntityAttr> entry : paramValueMap.entrySet()) {
				// Attribute types not matched by any branch below get no entry in the result.
				if (entry.getValue() instanceof EntityAttrText) {
					EntityAttrText text = (EntityAttrText) entry.getValue();
					paramValue.put(entry.getKey(), text.getValue());
				} else if (entry.getValue() instanceof EntityAttrAddress) {
					EntityAttrAddress address = (EntityAttrAddress) entry.getValue();
					paramValue.put(entry.getKey(), address.getTitle());
				} else if (entry.getValue() instanceof EntityAttrBoolean) {
					EntityAttrBoolean bool = (EntityAttrBoolean) entry.getValue();
					// The boolean is rendered as the Russian words for on and off.
					paramValue.put(entry.getKey(), bool.getValue() ? "включено" : "выключено");
				} else if (entry.getValue() instanceof EntityAttrDate) {
					EntityAttrDate date = (EntityAttrDate) entry.getValue();
					java.util.Date dateParamValue = date.getValue();

					// A null date leaves no entry for that id, unlike the other types.
					if (dateParamValue != null) {
						DateFormat format = TimeUtils.getDateFormat("dd.MM.yyyy");
						paramValue.put(entry.getKey(), TimeUtils.format(dateParamValue, format));
					}
				} else if (entry.getValue() instanceof EntityAttrEmail) {
					EntityAttrEmail email = (EntityAttrEmail) entry.getValue();
					// Line breaks become "; " and angle brackets become HTML entities. Example: "a
					// <x>" on one line and "b" on the next gives "a &lt;x&gt;; b".
					String emails = email.toString().trim();
					emails = emails.replaceAll("\n", "; ");
					emails = emails.replaceAll("<", "&lt;");
					emails = emails.replaceAll(">", "&gt;");
					paramValue.put(entry.getKey(), emails);
				} else if (entry.getValue() instanceof EntityAttrPhone) {
					EntityAttrPhone phone = (EntityAttrPhone) entry.getValue();
					paramValue.put(entry.getKey(), phone.toString());
				} else if (entry.getValue() instanceof EntityAttrList) {
					EntityAttrList list = (EntityAttrList) entry.getValue();
					paramValue.put(entry.getKey(), list.toString());
				}
			}

			// Multi-list values are added after the typed attributes, so they replace any entry
			// already put under the same id.
			for (Entry<Integer, MultiListParamValues> entry : contractParameterManager.getMultiListParamValueMap(contractId, paramIds).entrySet()) {
				MultiListParamValues listParamValue = entry.getValue();

				// Null multi-list values are skipped rather than stored as empty text.
				if (listParamValue != null) {
					paramValue.put(entry.getKey(), listParamValue.toStringValue());
				}
			}
		}

		return paramValue;
	}
}
