package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Интерфейс для связи с {@link MQServer} задающими сервер (брокер), где сообщения с данными событий будут появляться.
 */
@WebService
public interface MQServerService {

	@WebMethod
	public SearchResult<MQServer> searchMQServerList(Page page) throws Exception;

	/**
	 * Lookup of one server configuration by its id.
	 */
	@WebMethod
	public MQServer getMQServer(int id) throws Exception;

	/**
	 * Called with both new and existing objects, so it both creates and updates.
	 */
	@WebMethod
	public MQServer updateMQServer(MQServer mqServer) throws Exception;

	@WebMethod
	public boolean deleteMQServer(int id) throws Exception;
}
