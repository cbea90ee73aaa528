/*
 * Exposes domain directory operations as a web service, sending reads, updates and deletes to a
 * directory taken from the container context and sending tree and move operations to a DAO built
 * on the service's own connection. init must run before any call, and if the directory lookup
 * fails the error is only logged and domainDir stays null. Only domainMove publishes a
 * DomainModifiedEvent, and it does so after commit.
 */
package ru.seltevo.oss.kernel.directories.domain.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService")
public class DomainServiceImpl extends AbstractService implements DomainService {
    private DomainDao domainDao;
    private Directory<Domain> domainDir;

    @PostConstruct
    void init(){
        // The DAO shares the service's connection, so its reads and writes take part in the
        // service's transaction.
        domainDao = new DomainDao(getConnection());
        try {
            // A BGException here is only logged, so later calls that use domainDir fail with a
            // NullPointerException.
            domainDir = context.getDirectory(Domain.class, 0);
        } catch (BGException ex) {
            BGLogger.error(ex);
        }
    }

    @PreDestroy
    void destroy(){
        try{
            // Close errors are logged and not rethrown, so shutdown of the service goes on.
            domainDao.close();
        } catch(BGException ex){
            BGLogger.error(ex);
        }
    }
    
    @Override
    public int domainUpdate(Domain domain) throws BGException {
        try{
            domainDir.update(domain);
            // The id is read from the bean after the directory update, so the caller gets whatever
            // id the bean holds at that point.
            return domain.getId();
        } catch(Exception ex){
            // Any failure, checked or unchecked, reaches the client as a BGException.
            throw new BGException(ex);
        }
    }

    @Override
    public Domain domainGet(int id) throws BGException {
        return domainDir.get(id);
    }

    @Override
    public List<Domain> domainList() throws Exception {
        return domainDir.list();
    }

    @Override
    public void domainDelete(int id) throws BGException {
        try{
            domainDir.delete(id);
        } catch(Exception ex){
            throw new BGException(ex);
        }
    }

    @Override
    public Domain domainTree() throws Exception {
        return domainDao.tree();
    }

    @Override
    public void domainMove(int newParentId, Set<Integer> children) throws Exception {
        domainDao.move(newParentId, children);
        // Goes through publishAfterCommit, so listeners are notified only once the transaction
        // commits the move; id 0 and the two nulls are passed as they stand.
        context.publishAfterCommit(new DomainModifiedEvent(0, userId, null, null));
    }
}
