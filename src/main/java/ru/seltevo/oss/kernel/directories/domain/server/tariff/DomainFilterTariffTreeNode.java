/*
 * Tariff tree filter node that lets a request through when the request's domain is one of the
 * configured domain ids or a descendant of one of them. The constructor parses the "domainIds"
 * parameter into a set and resolves each id to a shared AtomicReference from DomainRuntimeMap; ids
 * without a reference still count for direct matches but not for descendant checks. executeImpl
 * records the parent tree node id in the request's accepted set for this node class, returning 1
 * the first time it accepts that parent and 0 after that. With no ids configured every request is
 * accepted.
 */
package ru.seltevo.oss.kernel.directories.domain.server.tariff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntime;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

public class DomainFilterTariffTreeNode extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
  private final Set<Integer> domainIds;
  private final List<AtomicReference<DomainRuntime>> domains;

  public DomainFilterTariffTreeNode( int id, ParameterMap parameterMap )
  {
    super( id, parameterMap );
    // Parsed into a HashSet, so a repeated id such as "3,3,5" keeps just 3 and 5.
    domainIds = new HashSet<Integer>( Utils.toIntegerList( parameterMap.get( "domainIds", "" ) ) );
    domains = new ArrayList<AtomicReference<DomainRuntime>>( domainIds.size() );
    try
    {
      DomainRuntimeMap domainRuntimeMap = DomainRuntimeMap.getInstance();
      for( Integer domainId : domainIds )
      {
        // The reference is kept rather than its value, so executeImpl always sees the
        // DomainRuntime currently stored in the map.
        AtomicReference<DomainRuntime> ref = domainRuntimeMap.getRef( domainId );
        if( ref != null )
          domains.add( ref );
      }
    }
    catch( Exception ex )
    {
      // If the lookup fails partway, the references gathered so far stay in domains and the node
      // is still built.
      BGLogger.error( ex );
    }
  }

  @Override
  protected int executeImpl( final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req,
      final TariffContext ctx, final TreeContext treeContext, final ThreadContext workerContext )
  {
    // The set is per request and keyed by this class, so every DomainFilterTariffTreeNode
    // evaluated for the same request shares it.
    Set<Long> acceptedSet = req.getAcceptedSet( DomainFilterTariffTreeNode.class );
    // если не задан список разрешенных доменов
    if( domainIds.size() == 0 )
    {
      // Accepts only once per parent: a second node under the same parent returns 0 because the
      // parent is already in the set.
      if( !acceptedSet.contains( parentTreeNodeId ) )
      {
        // помечаем ноду как доступную
        acceptedSet.add( parentTreeNodeId );
        return 1;
      }
      return 0;
    }
    else
    {
      // если нода уже указана как доступная
      if( acceptedSet.contains( parentTreeNodeId ) )
        return 0;
      // если указан домен запроса
      if( domainIds.contains( req.getDomainId() ) )
      {
        // Example: domainIds {3,5} and request domain 5 gives a direct match.
        acceptedSet.add( parentTreeNodeId );
        return 1;
      }
      // если домен запроса - потомок одного из разрешенных доменов
      for( AtomicReference<DomainRuntime> ref : domains )
      {
        DomainRuntime domainRuntime = ref.get();
        // Example: configured domain 3 has descendants {7,8}, so request domain 8 is accepted; a
        // reference whose value is null is skipped.
        if( domainRuntime != null && domainRuntime.getDescendantIds().contains( req.getDomainId() ) )
        {
          acceptedSet.add( parentTreeNodeId );
          return 1;
        }
      }
    }
    // Reached when domains are configured and neither a direct nor a descendant match was found.
    return 0;
  }
}
