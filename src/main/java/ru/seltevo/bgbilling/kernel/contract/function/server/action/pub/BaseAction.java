/*
 * Base for public web actions, calling AbstractAction with null. doSearchContract creates a
 * contract-search module from a class name, publishes its labels and hint flag, and searches when
 * the request carries searchText. setError and setErrorMessage write to the separate keys "error"
 * and "errorMessage".
 */
package ru.seltevo.bgbilling.kernel.contract.function.server.action.pub;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebContractSearchModule;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;

public class BaseAction extends AbstractAction {
	public BaseAction() {
		super(null);
	}
	

	/**
	 * Any exception, including failure to create the module, is caught and its message put into
	 * "error", so the caller carries on.
	 */
	public void doSearchContract(String paramButton) throws BGException {
		try {
			WebContractSearchModule webContractSearchModule = DynamicClassManager.getInstance()
					.newInstance(WebContractSearchModule.class, paramButton);
			webContractSearchModule.init(con);
			setResultParam("contractSearchTitle", webContractSearchModule.getTitle());
			setResultParam("searchTextPlaceHolder", webContractSearchModule.getSearchTextPlaceHolder());
			setResultParam("searchTextComment", webContractSearchModule.getSearchTextComment());
			setResultParam("useHintSearch", webContractSearchModule.useHintSerach());

			String searchText = req.get("searchText");

			// Without searchText only the form labels are set and no search runs.
			if (searchText != null) {
				setResultParam("searchText", searchText);
				setResultParam("searchResult", webContractSearchModule.doSearch(searchText));
			}
		} catch (Exception ex) {
			setResultParam("error", ex.getMessage());
		}
	}
	
	protected void setError(String error) {
		setResultParam("error", error);
	}
	protected void setErrorMessage(String errorMessage) {
		setResultParam("errorMessage", errorMessage);
	}
}
