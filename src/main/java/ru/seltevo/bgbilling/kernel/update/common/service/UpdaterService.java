/*
 * Declares the SOAP web service contract for listing updater units, and registers UpdaterUnitItem
 * with JAXB so that it can be carried inside the generic SearchResult returned to callers.
 */
package ru.seltevo.bgbilling.kernel.update.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso(
	{ 
		UpdaterUnitItem.class
	}
)
public interface UpdaterService 
{
	@WebMethod SearchResult<UpdaterUnitItem> updaterUnitItemSearch( 
		@WebParam(name="componentKey") String componentKey,
		@WebParam(name="status") String status,
		@WebParam(name="page") Page page) throws Exception;
}
