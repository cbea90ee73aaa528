/*
 * Serves contract functions as a web service: it reads function logs from monthly tables, lists,
 * fetches, updates and deletes a contract's script bindings through ContractScriptManager, and
 * lists or runs additional contract actions through events sent to EventProcessor. The log methods
 * choose their table from the month of the period start. The action methods branch on the customer
 * flag: customers use the web action events together with the request parameters, while the
 * operator branch uses the events built with userId. Invoking an action first requests the allowed
 * action list and fires the action event only if the id is in that list.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.service;

import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService")
public class ContractScriptServiceImpl
        extends AbstractService
        implements ContractScriptService {

	@Override
    public List<String> getScriptLogTitleList(int contractId, Period period) throws Exception {
        // The start date chooses the table, so a missing start is rejected here. The DAO would
        // otherwise just return an empty list.
        if (period == null || period.getDateFrom() == null) {
            throw new BGIllegalArgumentException();
        }

        // The table comes only from the start month. A period that spans two months therefore
        // reads only the first month's table.
        String tableName = ServerUtils.getMonthTableName("log_function_process", period.getDateFrom());
        // The connection is closed when the try block ends, so the DAO is created and used
        // entirely inside it.
        try (Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool(tableName)) {
            return new ContractScriptLogDao(con, tableName).getScriptLogTitleList(contractId, period);
        }
    }

    @Override
    public List<ContractScriptLog> getScriptLogList(int contractId, Period period, String title, Holder<Page> pageHolder) throws Exception {
        if (period == null || period.getDateFrom() == null) {
            throw new BGIllegalArgumentException();
        }

        String tableName = ServerUtils.getMonthTableName("log_function_process", period.getDateFrom());
        try (Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool(tableName)) {
            // The Page object is passed through from the holder, so the record count the DAO sets
            // on it reaches the caller through pageHolder.value.
            return new ContractScriptLogDao(con, tableName).getScriptLogList(contractId, period, title, pageHolder != null ? pageHolder.value : null);
        }
    }

	@Override
	public List<ContractScript> contractScriptList(int contractId) {
		ContractScriptManager contractScriptManager = new ContractScriptManager(getConnection());
		
		List<ContractScript> list = new ArrayList<>();
		// All scripts are loaded once and each binding's title is then looked up by script id. A
		// binding whose script is absent from the map keeps no title.
		Map<Integer, Script> scriptMap = new ScriptManager(getConnection()).getScriptMap();
		
		contractScriptManager
			.getContractScriptList(contractId)
			.forEach(e->{
				ContractScript contractScript = new ContractScript()
						.setId(e.getId())
						.setContractId(contractId)
						.setScriptId(e.getScriptId())
						.setComment(e.getComment())
						.setPeriod(e.getPeriod());
				Script script = scriptMap.get(e.getScriptId());
				if (script != null) {
					contractScript.setScript(script.getTitle());
				}
				
				list.add(contractScript);				
			});
		
		return list;
	}

	@Override
	public ContractScript contractScriptGet(int id) throws Exception {
		return new ContractScriptManager(getConnection()).getContractScriptById(id);
	}

	@Override
	public void contractScriptUpdate(ContractScript contractScript) throws Exception {
		// A null binding is ignored rather than rejected.
		if (contractScript == null) {
            return;
        }

		Period period = contractScript.getPeriod();
		// The period is valid when either end is open or the start is on or before the end. A
		// start one day after the end fails and raises the message.
		boolean result = period.getDateFrom() == null || period.getDateTo() == null || TimeUtils.dateBeforeOrEq(period.getDateFrom(), period.getDateTo());
		if (!result) {
			throw new BGMessageException("Некорректно указан период!");
		}

		// A binding that passes the date check but has a negative script id or no start date is
		// dropped silently, with no error and no write.
		if (contractScript.getScriptId() < 0 || period.getDateFrom() == null) {
            return;
        }

		new ContractScriptManager(getConnection()).updateContractScript(contractScript);
	}

	@Override
	public void contractScriptDelete(int id) throws Exception {
		new ContractScriptManager(getConnection()).deleteContractScript(id);
	}

	@Override
    @Deprecated
	public List<AdditionalContractAction> additionalContractActionList(int contractId, boolean customer)
			throws Exception {
		// Passing null params means the customer branch wraps an empty map.
		return additionalContractActionList(contractId, customer, null);
	}

	@Override
	public List<AdditionalContractAction> additionalContractActionList(int contractId, boolean customer, MapHolder<String, String> params)
			throws Exception {
		if (customer) {
			GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent(contractId, null);
			// A null holder or a null map both become an empty parameter map, so event handlers
			// always receive a map.
			event.setParams(new ParameterMap.DefaultParameterMap(params != null && params.getMap() != null ? params.getMap() : Collections.emptyMap()));
			EventProcessor.getInstance().request(event);

			// The action list is copied into a new ArrayList, so the caller does not hold the
			// event's own list.
			return new ArrayList<AdditionalContractAction>(event.getActionList());
		} else {
			// The operator branch builds its event from userId and sends no request parameters.
			GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, contractId);
			event = EventProcessor.getInstance().request(event);

			return new ArrayList<AdditionalContractAction>(event.getActionList());
		}
	}

	@Override
	public AdditionalContractActionResult additionalContractActionInvoke(int contractId, int actionId,
			boolean customer, MapHolder<String, String> params) throws Exception {
		// Both ids must be positive. Zero or a negative value is rejected before any event is
		// sent.
		if (contractId <= 0 || actionId <= 0) {
			throw new BGIllegalArgumentException();
		}

		if (customer) {
			GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent(contractId, null);
			event.setParams(new ParameterMap.DefaultParameterMap(params != null && params.getMap() != null ? params.getMap() : Collections.emptyMap()));
			event = EventProcessor.getInstance().request(event);

			// The id is checked against the list that was just requested with the same parameters,
			// so an action not offered to this contract cannot be run.
			if (!event.actionAllowed(actionId)) {
				throw new BGMessageException("Действие не разрешено!", "additionalContractAction.notAllowed");
			}

			AdditionalActionEvent eventAction = new AdditionalActionEvent(contractId, actionId, userId);
			// The same parameters go to the action event. In the operator branch below the action
			// event gets no parameters.
			eventAction.setParams(new ParameterMap.DefaultParameterMap(params != null && params.getMap() != null ? params.getMap() : Collections.emptyMap()));
			eventAction = EventProcessor.getInstance().request(eventAction);

			AdditionalContractActionResult result = new AdditionalContractActionResult();
			// Only the report from the handled event is returned; nothing else from the event is
			// carried back.
			result.setReport(eventAction.getReport());
			return result;
		} else {
			GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, contractId);
			event = EventProcessor.getInstance().request(event);

			if (!event.actionAllowed(actionId)) {
				throw new BGMessageException("Действие не разрешено!", "additionalContractAction.notAllowed");
			}

			AdditionalActionEvent eventAction = new AdditionalActionEvent(contractId, actionId, userId);
			eventAction = EventProcessor.getInstance().request(eventAction);

			AdditionalContractActionResult result = new AdditionalContractActionResult();
			result.setReport(eventAction.getReport());
			return result;
		}
	}
}
