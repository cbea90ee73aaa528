/*
 * Serves the page for restoring access to the personal account. It fills result parameters for a
 * JSP and, once per session, stores the list of dynamic contract-search modules usable for access
 * restore. When the button names such a module, it runs a contract search with it. When a contract
 * title is given, it looks up the contract and runs one step of the chosen restore mode. Restore
 * modes are found once, ordered by a setup key and cached in a static field shared by all
 * requests, while doHintSearch answers separately with JSON.
 */
package ru.seltevo.bgbilling.kernel.contract.function.server.action.pub;

import seltevo.billing.server.ActionResultContentType;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebContractSearchModule;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.access_restore.RestoreAbstract;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.AccessRestoreStepData;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ActionAccessRestore extends BaseAction {
	private static List<RestoreAbstract> restoreModes = null;

	/**
	 * Answers with a fixed JSON object whose "result" array holds two entries with contractId,
	 * houseId and address; the request is not read.
	 */
	public void doHintSearch() {
		JSONObject json = new JSONObject();
		JSONArray result = new JSONArray();

		JSONObject jsonObject = new JSONObject()
				.put("contractId", 1)
				.put("houseId", 1)
				.put("address", "100000. г. Примерный, ул. Садовая, д. 1, ком. 31");
		result.put(jsonObject);

		jsonObject = new JSONObject()
				.put("contractId", 1)
				.put("houseId", 1)
				.put("address", "100000. г. Примерный, ул. Садовая, д. 1, ком. 32");
		result.put(jsonObject);

		json.put("result", result);

		setResultParam("contentType", ActionResultContentType.json.toString());
		setResultParam("json", json);
	}

	@Override
	public void execute() throws Exception {
		String paramContract = req.get("contract");
		String paramButton = req.get("button", "restore");

		setResultParam("pageTitle", "Воcстановление доступа в ЛК");
		setResultParam("jspPage", "contract/password_restore.jsp");
		setResultParam("userName", paramContract);

		setResultParam("buttonSelectKey", paramButton);
		setResultParam("contentType", ActionResultContentType.jsp.toString());

		// The module list is built once per session, so later requests reuse the session attribute
		// and do not see modules changed in dynamic code until a new session starts.
		if (context.getRequest().getSession().getAttribute("searchModules") == null) {
			List<KeyValue> searchModules = new ArrayList<KeyValue>();
			DynamicCodeDao dynamicCodeDao = new DynamicCodeDao(con);

			List<String> classesName = dynamicCodeDao.getActualClassesByInterface(
					WebContractSearchModule.class.getName());

			for (String className : classesName) {
				WebContractSearchModule webContractSearchModule = DynamicClassManager.getInstance()
						.newInstance(WebContractSearchModule.class, className);
				webContractSearchModule.init(con);
				// Only modules whose useForAccessRestore is true are offered, keyed by class name
				// with their title as the value.
				if (webContractSearchModule.useForAccessRestore())
					searchModules.add(new KeyValue(className, webContractSearchModule.getTitle()));
			}
			context.getRequest().getSession().setAttribute("searchModules", searchModules);
		}
		// The button value is treated as a class name; if it is not among the actual classes of
		// the interface, or its module declines access restore, the search is skipped.
		if (!"restore".equals(paramButton) && isAccessRestoreSearchModule(paramButton))
			doSearchContract(paramButton);

		if (paramContract != null) {
			Contract contract;

			// The DAO is closed by try-with-resources; an unknown title sets "contractNotFound"
			// and returns, keeping the page parameters already set.
			try (ContractDao contractDao = new ContractDao(con, userId);) {
				contract = contractDao.getByTitle(paramContract);
				if (contract == null) {
					setError("contractNotFound");
					return;
				}

			}

			List<RestoreAbstract> restoreModes = getRestoreModes();

			if (restoreModes.isEmpty()) {
				setError("restoreModesEmpty");
				return;
			}

			setResultParam("restoreModes", restoreModes);

			// The default is the first mode in the ordered list, so with order "email,sms" and
			// both enabled, email is used.
			String paramRestoreMode = req.get("restoreMode", restoreModes.get(0).getModeName());
			// Each mode whose name matches runs doStep; if none matches, no step runs, yet
			// "restoreMode" still echoes the requested name.
			for (RestoreAbstract restoreMode : restoreModes) {
				if (restoreMode.getModeName().equals(paramRestoreMode)) {
					AccessRestoreStepData accessRestoreStepData = restoreMode.doStep(req, contract, con);
					setResultParam("restoreModeData", accessRestoreStepData);
					if (accessRestoreStepData.getErrorMessage() != null)
						setError(accessRestoreStepData.getErrorMessage());
				}
			}
			setResultParam("restoreMode", paramRestoreMode);
		}
	}

	/**
	 * Checks the class name against the actual dynamic classes first, then creates and initialises
	 * a fresh instance just to ask useForAccessRestore.
	 */
	private boolean isAccessRestoreSearchModule(String className) throws Exception {
		DynamicCodeDao dynamicCodeDao = new DynamicCodeDao(con);
		if (!dynamicCodeDao.getActualClassesByInterface(WebContractSearchModule.class.getName()).contains(className))
			return false;
		WebContractSearchModule webContractSearchModule = DynamicClassManager.getInstance()
				.newInstance(WebContractSearchModule.class, className);
		webContractSearchModule.init(con);
		return webContractSearchModule.useForAccessRestore();
	}

	/**
	 * Builds the list only on the first call; later calls return the same cached list, so setup
	 * changes are not picked up while the class stays loaded.
	 */
	private static List<RestoreAbstract> getRestoreModes() {
		if (restoreModes == null) {
			List<RestoreAbstract> modes = new ArrayList<>();

			for (Class<?> clazz : Utils.getClassList(RestoreAbstract.class.getPackageName())) {
				// Abstract classes and interfaces cannot be instantiated, so they are skipped.
				if (Modifier.isAbstract(clazz.getModifiers()))
					continue;
				try {
					// Needs a public no-argument constructor; classes without one, or whose
					// construction fails, are dropped silently by the catch.
					Object object = clazz.getConstructor().newInstance();
					if (object instanceof RestoreAbstract) {
						RestoreAbstract restoreMode = (RestoreAbstract) object;
						if (restoreMode.isEnaled())
							modes.add(restoreMode);
					}

				} catch (Exception e) {
					// ошибка создания экземпляра класса
				}
			}

			List<RestoreAbstract> orderModes = new ArrayList<>();
			// Example: enabled modes [sms, email, push] with order "email,sms" give [email, sms],
			// and the leftover push is appended, giving [email, sms, push].
			for (String mode : Utils.toList(
					Setup.getSetup().get("web.contract.access.restore.mode.order", "email,sms"))) {
				modes.stream().filter(a -> a.getModeName().equals(mode))
						.findFirst()
						.ifPresent(a -> orderModes.add(a));
				// All modes with this name are removed, so only the first one found for a listed
				// name is kept.
				modes = modes.stream().filter(a -> !a.getModeName().equals(mode)).toList();
			}
			orderModes.addAll(modes);

			restoreModes = orderModes;
		}
		return restoreModes;
	}
}
