/*
 * Imports one contract parameter for many contracts from tab-separated lines of contract title and
 * value, and returns a text report. The JSON settings give the parameter id and a type code, and
 * execute picks the matching import method. That method looks up each title, writes the parsed
 * value through the contract DAO, and appends a line for each malformed row, unknown contract or
 * unparsable value. Once all rows are handled, the count of imported rows is placed at the top of
 * the report.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import jakarta.mail.internet.InternetAddress;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class LoaderImportContractParameterUtil extends LoaderBase {

	@Override
	public String execute(String data, String config) throws BGException {
		JSONObject configJsonObject = new JSONObject(config);
		int parameterId = configJsonObject.optInt("parameterId", 0);
		int parameterType = configJsonObject.optInt("parameterType", 0);

		// Collects the report: each import method writes error lines into it and then puts its
		// success count in front.
		StringBuffer result = new StringBuffer();
		try (
				ContractDao contractDao = new ContractDao(con, 0);
		) {
			// Type codes 1, 3, 5 and 9 select the text, boolean, date and email imports; any other
			// code yields only an unsupported-type message and touches no data.
			switch (parameterType) {
				case 1:
					importTextParameter(parameterId, data, contractDao, result);
					break;
				case 3:
					importBooleanParameter(parameterId, data, contractDao, result);
					break;
				case 5:
					importDateParameter(parameterId, data, contractDao, result);
					break;
				case 9:
					importEmailParameter(parameterId, data, contractDao, result);
					break;
				default:
					result.append("Параметры с типом = " + parameterType + " не поддерживаются");
			}
		}

		return result.toString();
	}

	private void importTextParameter(int parameterId, String data, ContractDao contractDao, StringBuffer result) throws BGException {
		int count = 0;
		String lines[] = data.split("\n");
		for (String line : lines) {
			String[] lineData = line.split("\t");
			// Rows must hold exactly one tab; the value is passed on as given, with no trimming.
			if (lineData.length != 2) {
				result.append("Ошибка при разборе строки => " + line + "\n");
			} else {
				Contract contract = contractDao.getByTitle(lineData[0]);
				if (contract == null) {
					result.append("Ошибка в строке => " + line + " => Договор \"" + lineData[0] + "\" не найден\n");
				} else {
					contractDao.updateContractParameter(contract.getId(), new EntityAttrText(contract.getId(), parameterId, lineData[1]));
					count++;
				}
			}
		}
		// Prepending puts the summary first even though it is known only after all rows are
		// handled; for example, two stored rows and one bad row give the header with 2, followed
		// by one error line.
		result.insert(0, "Импортировано записей -> " + count + "\n\n");
	}

	private void importBooleanParameter(int parameterId, String data, ContractDao contractDao, StringBuffer result) throws BGException {
		int count = 0;
		String lines[] = data.split("\n");
		for (String line : lines) {
			String[] lineData = line.split("\t");
			if (lineData.length != 2) {
				result.append("Ошибка при разборе строки => " + line + "\n");
			} else {
				Contract contract = contractDao.getByTitle(lineData[0]);
				if (contract == null) {
					result.append("Ошибка в строке => " + line + " => Договор \"" + lineData[0] + "\" не найден\n");
				} else {
					// Boolean.valueOf yields true only for "true" in any letter case; any other
					// text, including "1" or "yes", becomes false.
					contractDao.updateContractParameter(contract.getId(), new EntityAttrBoolean(contract.getId(), parameterId, Boolean.valueOf(lineData[1])));
					count++;
				}
			}
		}
		result.insert(0, "Импортировано записей -> " + count + "\n\n");
	}

	private void importDateParameter(int parameterId, String data, ContractDao contractDao, StringBuffer result) throws BGException {
		int count = 0;
		// One formatter serves every row; a value that does not match day.month.year is reported
		// for that row and the import goes on.
		DateFormat dateFormat = TimeUtils.getDateFormat("dd.MM.yyyy");
		String lines[] = data.split("\n");
		for (String line : lines) {
			String[] lineData = line.split("\t");
			if (lineData.length != 2) {
				result.append("Ошибка при разборе строки => " + line + "\n");
			} else {
				Contract contract = contractDao.getByTitle(lineData[0]);
				if (contract == null) {
					result.append("Ошибка в строке => " + line + " => Договор \"" + lineData[0] + "\" не найден\n");
				} else {
					try {
						Date date = dateFormat.parse(lineData[1]);
						contractDao.updateContractParameter(contract.getId(), new EntityAttrDate(contract.getId(), parameterId, date));
						count++;
					} catch (ParseException ex) {
						result.append("Ошибка в строке => " + line + " => Разбор даты \"" + lineData[1] + "\"\n");
					}
				}
			}
		}
		result.insert(0, "Импортировано записей -> " + count + "\n\n");
	}

	private void importEmailParameter(int parameterId, String data, ContractDao contractDao, StringBuffer result) throws BGException {
		int count = 0;
		String lines[] = data.split("\n");
		for (String line : lines) {
			String[] lineData = line.split("\t");
			if (lineData.length != 2) {
				result.append("Ошибка при разборе строки => " + line + "\n");
			} else {
				Contract contract = contractDao.getByTitle(lineData[0]);
				if (contract == null) {
					result.append("Ошибка в строке => " + line + " => Договор \"" + lineData[0] + "\" не найден\n");
				} else {
					// Any parse or update failure here is caught for this row alone, so the row is
					// reported and the remaining rows continue.
					try {
						// InternetAddress.parse accepts a comma-separated list, so one cell may
						// carry several addresses, each kept with its optional personal name.
						InternetAddress[] addresses = InternetAddress.parse(lineData[1]);
						EntityAttrEmail attrEmail = new EntityAttrEmail(contract.getId(), parameterId);
						for (InternetAddress internetAddress : addresses) {
							attrEmail.addContact(internetAddress.getPersonal(), internetAddress.getAddress());
						}
						// An empty address list leaves the parameter unchanged, yet the row is
						// still counted as imported.
						if (!attrEmail.getContactList().isEmpty()) {
							contractDao.updateContractParameter(contract.getId(), attrEmail);
						}
						count++;
					} catch (Exception ex) {
						result.append("Ошибка в строке => " + line + " => Разбор email \"" + lineData[1] + "\"\n");
					}
				}
			}
		}
		result.insert(0, "Импортировано записей -> " + count + "\n\n");
	}
}
