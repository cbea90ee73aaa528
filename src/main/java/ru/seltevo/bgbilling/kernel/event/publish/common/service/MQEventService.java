package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Интерфейс для связи между {@link MQEvent} задающими формат публикуемых событий, то есть связывающими классы и формат
 * JSON, и MQServer задающими сервер (брокер), где сообщения с данными событий будут появляться.
 */
@WebService
public interface MQEventService {

	/**
	 * A null page returns the whole list, as MQEventProcessor.init relies on.
	 */
	@WebMethod
	public SearchResult<MQEvent> searchMQEventList(Page page) throws Exception;

	@WebMethod
	public MQEvent getMQEvent(int id) throws Exception;

	/**
	 * The same call serves both creating and updating an event binding.
	 */
	@WebMethod
	public MQEvent updateMQEvent(MQEvent mqEvent) throws Exception;

	@WebMethod
	public boolean deleteMQEvent(int id) throws Exception;
}
