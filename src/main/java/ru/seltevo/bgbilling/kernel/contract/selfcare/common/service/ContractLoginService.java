package ru.seltevo.bgbilling.kernel.contract.selfcare.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.common.model.MapHolder;

/**
 * SOAP contract for reporting self-care web logins: one call writes the login log, the other
 * raises a login event for other systems to handle.
 */
@WebService
public interface ContractLoginService {

	/**
	 *
	 * @param contractId - contract id
	 * @param success - is login ok ?
	 * @param data - login data
	 */
	void contractLoginLogAdd(

			@WebParam(name = "contractId")
			int					contractId,

			@WebParam(name = "success")
			boolean				success,

			@WebParam(name = "remoteAddress")
			String				remoteAddress,

			@WebParam(name = "sessionId")
			String				sessionId,

			@WebParam(name = "username")
			String				username,

			@WebParam(name = "type")
			String				type,

			@WebParam(name = "data")
			String				data
	)
	throws Exception;

	/**
	 * Сообщить системе о логине в веб-системах.
	 *
	 * @param contractId
	 * @param params - параметры события, разные web-системы могут передавать
	 *               здесь свои данные
	 */
	void contractLoginEvent(

			@WebParam(name = "contractId")
			int							contractId,

			@WebParam(name = "params")
			MapHolder<String, String>	params
	)
	throws Exception;
}
