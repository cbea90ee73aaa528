/*
 * Declares the SOAP web service contract for register handling: listing load patterns, searching
 * registers, loading, deleting, rolling back and processing a register, and reading a register's
 * items. The @WebParam names, not the Java parameter names, become the request element names.
 * @XmlSeeAlso registers the bean classes with JAXB so they can be bound inside generic results
 * such as SearchResult<Register> and Result<RegisterItem>.
 */
package ru.seltevo.bgbilling.kernel.integration.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso({KeyValue.class, RegisterItem.class, Register.class, Result.class})
public interface IntegrationService
{
	// Every operation declares throws Exception, so a failure reaches the client as a SOAP fault.
	@WebMethod
	List<KeyValue> getLoadPatternList(@WebParam(name = "registerType") int registerType) throws Exception;

	@WebMethod
	SearchResult<Register> searchRegistersRowList(@WebParam(name = "registerType") int registerType, @WebParam(name = "period") Period period) throws Exception;

	// Clients send the uploaded file's name as the element "file", although the Java parameter is
	// uploadResultName.
	@WebMethod
	int loadRegister(@WebParam(name = "patternId") String patternId, @WebParam(name = "registerType") int registerType, @WebParam(name = "file") String uploadResultName, @WebParam(name = "date") Date date, @WebParam(name = "title") String title) throws Exception;

	@WebMethod
	void deleteRegister(@WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int id) throws Exception;

	@WebMethod
	Result<RegisterItem> registerItems(@WebParam(name = "registerId") int id) throws Exception;

	@WebMethod
	void rollbackRegister(@WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int id) throws Exception;

	@WebMethod
	void processRegister(@WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int id) throws Exception;
}
