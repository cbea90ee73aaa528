/*
 * Declares the contract loader's web-service operations: listing contract patterns as id-title
 * pairs, and running a named loader utility on text input with extra settings.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

@WebService
public interface LoaderService {
	@WebMethod
	List<IdTitle> getContractPatternList() throws Exception;

	@WebMethod
	String doUtil(String utilClassName, String inputText, String additional) throws Exception;
}
