/*
 * A web service contract for reading and maintaining contract parameter preferences. It fetches
 * one preference by id or lists them by parameter type, saves a preference, moves one preference
 * by a boolean direction, and writes the sort positions of a whole list.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;

@WebService
@Deprecated
public interface ContractParameterServiceOld {
	@WebMethod
	ContractParameterPref getContractParameterPref(
			@WebParam(name = "paramId")int paramId
	) throws Exception;

	@WebMethod
	List<ContractParameterPref> getContractParameterPrefList(
			@WebParam(name = "paramType")int paramType
	) throws Exception;

	@WebMethod
	int updateContractParametersPref(
			@WebParam(name = "paramPref") ContractParameterPref paramPref
	) throws Exception;

	void moveContractParameterPref(
			@WebParam(name = "paramPrefId") int paramPrefId,
			@WebParam(name = "direction") boolean direction) throws Exception;

	void updateSortPosition(
			@WebParam(name = "listContractParameterPref") List<ContractParameterPref> listContractParameterPref
	) throws Exception;
}
