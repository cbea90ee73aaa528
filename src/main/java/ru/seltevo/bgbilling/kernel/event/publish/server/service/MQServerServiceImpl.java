/*
 * Web service endpoint that lists, reads, saves and deletes message-queue servers through
 * MQServerDao on the request connection. Saving and deleting change which servers events are
 * published to. Each therefore queues a re-initialisation of the MQEventProcessor singleton to run
 * after the transaction commits, never against uncommitted rows.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;
import ru.seltevo.bgbilling.kernel.event.publish.server.MQEventProcessor;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQServerDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService")
public class MQServerServiceImpl extends AbstractService implements MQServerService {

    @Override
    public SearchResult<MQServer> searchMQServerList(Page page) throws Exception {
        return new MQServerDao(getConnection()).searchMQServerList(page);
    }

    @Override
    public MQServer getMQServer(int mqServerId) throws Exception {
        // Single-server lookup through the inherited DAO get by id.
        return new MQServerDao(getConnection()).get(mqServerId);
    }

    @Override
    public MQServer updateMQServer(MQServer mqServer) throws Exception {
        // The bean is passed back to the caller after the save, carrying whatever id the save gave
        // it.
        new MQServerDao(getConnection()).update(mqServer);
        // настройки публикации перечитываются после фиксации транзакции
        context.addCommitable(() -> MQEventProcessor.getInstance().init());
        return mqServer;
    }

    @Override
    public boolean deleteMQServer(int mqServerId) throws Exception {
        // Registered before the delete, but it runs only at commit, after the row is gone.
        context.addCommitable(() -> MQEventProcessor.getInstance().init());
        // Converts the deleted-row count to a flag, so zero rows for a missing id yields false.
        return new MQServerDao(getConnection()).delete(mqServerId) > 0;
    }
}
