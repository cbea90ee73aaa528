package ru.seltevo.oss.kernel.directories.domain.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

@WebService
public interface DomainService
{
	public int domainUpdate( @WebParam(name = "domain") Domain domain )
		throws BGException;

	public Domain domainGet( @WebParam(name = "id") int id )
		throws BGException;

	public List<Domain> domainList()
		throws Exception;

	public void domainDelete( @WebParam(name = "id") int id )
		throws BGException;

	public Domain domainTree()
		throws Exception;

	public void domainMove( @WebParam(name = "newParentId") int newParentId, @WebParam(name = "children") Set<Integer> children )
		throws Exception;
}
