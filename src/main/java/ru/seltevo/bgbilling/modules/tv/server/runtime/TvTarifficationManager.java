package ru.seltevo.bgbilling.modules.tv.server.runtime;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTreeSetDao;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOfferingActivationMode;

/**
 * Тарификация предложений продуктов модуля ТВ: цена каждого режима активации продукта
 * рассчитывается деревом тарифа модуля ("tv") - тарифного плана либо тарифов договора.
 */
public class TvTarifficationManager
	extends BGLogger
{
	private static final String MODULE = "tv";

	private final ConnectionSet connectionSet;
	private final int moduleId;

	/**
	 * Стоимость активации продукта в режиме активации; исходная стоимость - цена предложения.
	 */
	private static class ProductServiceCost
		extends ServiceCost
	{
		private ProductServiceCost( final BigDecimal cost )
		{
			this.cost = cost;
		}
	}

	private static class ProductTariffRequest
		extends AbstractTariffRequest<ProductServiceCost>
	{
		private ProductTariffRequest( final int moduleId, final int contractId, final int productSpecId )
		{
			super( moduleId, contractId, 0 );
			this.objectId = productSpecId;
		}
	}

	/**
	 * @param setup настройки сервера
	 */
	public TvTarifficationManager( final Setup setup, final ConnectionSet connectionSet, final int moduleId )
	{
		this.connectionSet = connectionSet;
		this.moduleId = moduleId;
	}

	/**
	 * Тарификация предложений по дереву тарифного плана (без договора).
	 */
	public void tarifficateOfferings( final Connection con, final int tariffId, final List<ProductOffering> productOfferingList, final Date time )
		throws BGException
	{
		List<TariffModuleTree> treeList = new ArrayList<>( 1 );
		try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id FROM tariff_plan WHERE id=?" ) )
		{
			ps.setInt( 1, tariffId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					AtomicReference<TariffModuleTree> treeRef = TariffTreeCache.getInstance().getModuleTree( con, rs.getInt( 1 ), moduleId, MODULE );
					if( treeRef != null && treeRef.get() != null )
					{
						treeList.add( treeRef.get() );
					}
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		tarifficate( treeList, 0, productOfferingList, time );
	}

	/**
	 * Тарификация предложений по деревьям тарифов договора, действующих на момент time.
	 */
	public void tarifficateOfferings( final int contractId, final int accountId, final List<ProductOffering> productOfferingList, final Date time )
		throws BGException
	{
		List<TariffModuleTree> treeList = new ArrayList<>( 4 );
		try( TariffModuleTreeSetDao treeSetDao = new TariffModuleTreeSetDao( connectionSet.getConnection() ) )
		{
			TariffModuleTreeSet treeSet = treeSetDao.getRealtimeTariffTreeSet( contractId, time, MODULE, moduleId, 0, 0 );
			for( TariffModuleTreeSet.Entry entry : treeSet.getEntryList( time.getTime() ) )
			{
				treeList.add( entry.getTree() );
			}
		}

		tarifficate( treeList, contractId, productOfferingList, time );
	}

	/**
	 * Каждый режим активации рассчитывается первым деревом, принявшим запрос; если ни одно дерево
	 * не приняло запрос, цена режима не меняется.
	 */
	private void tarifficate( final List<TariffModuleTree> treeList, final int contractId, final List<ProductOffering> productOfferingList, final Date time )
		throws BGException
	{
		if( treeList.isEmpty() || productOfferingList == null )
		{
			return;
		}

		final TariffContext context = new TariffContext( time, moduleId );
		final Calendar calendar = TimeUtils.convertDateToCalendar( time );

		for( ProductOffering productOffering : productOfferingList )
		{
			for( ProductOfferingActivationMode activationMode : productOffering.getActivationModeList() )
			{
				ProductTariffRequest request = new ProductTariffRequest( moduleId, contractId, productOffering.getProductSpec().getId() );
				request.setConnectionSet( connectionSet );
				request.setTime( calendar );
				request.setInfoEnable( false );

				ProductServiceCost serviceCost = new ProductServiceCost( activationMode.getPrice() != null ? activationMode.getPrice() : BigDecimal.ZERO );
				serviceCost.setServiceId( activationMode.getActivationMode().getId() );
				request.addServiceCost( serviceCost );
				request.serviceCost = serviceCost;

				for( TariffModuleTree tree : treeList )
				{
					tree.execute( request, context );
					if( request.isAccepted() )
					{
						break;
					}
				}

				if( request.isAccepted() && serviceCost.getCost() != null )
				{
					activationMode.setPrice( serviceCost.getCost() );
				}

				String errors = request.getErrors();
				if( errors.length() > 0 )
				{
					getLogger().warn( "Ошибки тарификации продукта " + productOffering.getProductSpec().getId() + ": " + errors );
				}
			}
		}
	}
}
