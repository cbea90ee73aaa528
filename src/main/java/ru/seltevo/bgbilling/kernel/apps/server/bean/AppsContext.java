/*
 * Bundles the inputs of one app action call: the contract id, the servlet request, the shared data
 * map, a database connection and the parsed request parameters. Every field is final and set only
 * in the constructor, and each getter returns the same reference it was given, so actions share
 * the caller's maps and can change them.
 */
package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.util.Map;

import ru.seltevo.common.model.ContractIdable;

public class AppsContext implements ContractIdable {
	private final Connection con;
	
	private final int contractId;
	private final HttpServletRequest request;
	private final Map<String, Object> dataMap;
	private final Map<String,String> requestParamsMap;
	
	public AppsContext(int contractId, HttpServletRequest request, Map<String, Object> dataMap, Connection con, Map<String,String> requestParamsMap) {
		this.contractId = contractId;
		this.request = request;
		this.dataMap = dataMap;
		this.con = con;
		this.requestParamsMap = requestParamsMap;
	}

	public Connection getConnection() {
		return con;
	}

	@Override
	public int getContractId() {
		return contractId;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public Map<String,String> getRequestParamsMap() {
		return requestParamsMap;
	}
}
