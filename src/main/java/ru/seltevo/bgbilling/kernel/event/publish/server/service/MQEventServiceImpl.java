/*
 * Web service endpoint for reading, saving and deleting publish events. Each call builds an
 * MQEventDao on the current request connection. Save and delete also register a commit callback
 * that re-initialises the MQEventProcessor singleton, so the processor only reloads its publishing
 * setup once the change is committed.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.bgbilling.kernel.event.publish.server.MQEventProcessor;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQEventDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService")
public class MQEventServiceImpl extends AbstractService implements MQEventService {

    @Override
    public SearchResult<MQEvent> searchMQEventList(Page page) throws Exception {
        return new MQEventDao(getConnection()).searchMQEventList(page);
    }

    @Override
    public MQEvent getMQEvent(int mqEventId) throws Exception {
        // The lookup is delegated to the inherited get of the DAO, keyed by the event id.
        return new MQEventDao(getConnection()).get(mqEventId);
    }

    @Override
    public MQEvent updateMQEvent(MQEvent mqEvent) throws Exception {
        // Creates the row when the id is zero or below and updates it otherwise, as decided in
        // MQEventDao.updateImpl.
        new MQEventDao(getConnection()).update(mqEvent);
        // настройки публикации перечитываются после фиксации транзакции
        context.addCommitable(() -> MQEventProcessor.getInstance().init());
        return mqEvent;
    }

    @Override
    public boolean deleteMQEvent(int mqEventId) throws Exception {
        // The callback is registered before the delete runs. Like the one in updateMQEvent, it
        // fires only after the commit.
        context.addCommitable(() -> MQEventProcessor.getInstance().init());
        // true only when at least one row was removed, so an unknown id gives false.
        return new MQEventDao(getConnection()).delete(mqEventId) > 0;
    }
}
