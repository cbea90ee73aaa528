/*
 * Keeps an in-memory snapshot of all tariff variables and their dated values, keyed by variable
 * id, and resolves a variable's value for a given date. One shared instance is created on first
 * use and registered for tariff-variable modification events. Each event rebuilds the whole
 * snapshot and swaps it in through a volatile field, so readers see either the old map or the new
 * one, never a half-built map. When the matching value or default is null and the variable has a
 * parent, lookups follow the parent chain through upId.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.worker.ThreadContext;

public class TariffVarRuntimeMap
    extends BGLogger
    implements EventListener<TariffVarModifiedEvent>
{
    /**
     * Replaced as a whole on reload and never changed in place; load wraps it as unmodifiable.
     */
    private volatile Map<Integer, TariffVarRuntime> idMap;

    private static final AtomicReference<TariffVarRuntimeMap> REFERENCE = new AtomicReference<>();

    public static TariffVarRuntimeMap getInstance() {
        // The calling thread's context supplies the connection for the first load.
        ServerContext context = ThreadContext.get( ServerContext.class);

        // Lazy creation without locking: several threads may each build an instance, but compareAndSet
        // keeps just one.
        TariffVarRuntimeMap result = REFERENCE.get();
        if(result == null)
        {
            try {
                TariffVarRuntimeMap newResult = new TariffVarRuntimeMap();
                EventProcessor ep = EventProcessor.getInstance();
                ep.addListener( newResult, TariffVarModifiedEvent.class, 0, null);
                newResult.idMap = newResult.load( context.getConnectionSet().getConnection());
                // If another thread published an instance first, that one is returned and this
                // thread's extra listener is removed.
                if(REFERENCE.compareAndSet(null, newResult)) {
                    result = newResult;
                } else {
                    result = REFERENCE.get();
                    ep.removeListener(newResult);
                }
            } catch (Exception ex) {
                // The failure is logged and the method falls through; if no instance was
                // published, callers get null.
                error( ex );
            }
        }

        return result;
    }

    @Override
    public void notify( TariffVarModifiedEvent e, EventListenerContext ctx ) throws Exception
    {
        // A reload uses the connection of the thread that delivers the event.
        idMap = load();
    }

    public Optional<TariffVar> opt( int id, LocalDate date)
    {
        return Optional.ofNullable( get(id, date) );
    }

    /**
     * Возвращает переменную для тарифа на указанную дату
     * @param id
     * @param date
     * @return
     */
    public TariffVar get( int id, LocalDate date )
    {
        Objects.requireNonNull(date);

        TariffVarRuntime tariffVarRuntime = idMap.get( id );
        if( tariffVarRuntime != null )
        {
            TariffVar tariffVar = tariffVarRuntime.getTariffVar();
            if( !tariffVarRuntime.getValues().isEmpty() )
            {
                for( TariffVarValue tariffVarValue : tariffVarRuntime.getValues() )
                {
                    // проверка на попадание в диапазон периода переменной в заданную дату
                    Period period = tariffVarValue.getPeriod();

                    // Null bounds are open, and a date equal to either bound counts as inside.
                    // Values are tried in load order, and the first period containing the date
                    // wins.
                    if( period.getLocalDateFrom() != null && date.isBefore( period.getLocalDateFrom() ) ||
                        period.getLocalDateTo() != null && date.isAfter( period.getLocalDateTo() ))
                        continue;

                    // With a parent, a null dated value defers to the parent's value on the same
                    // date. Without a parent, the copy below carries null as its default.
                    if( tariffVarValue.getValue() == null && tariffVar.getUpId() > 0 )
                    {
                        // в значении с датой переменной тарифа используется ссылка на надпеременную
                        return get( tariffVar.getUpId(), date);
                    }
                    // Returns a copy, so the cached variable's default is never overwritten by a
                    // dated value.
                    return tariffVar.copyTariffVar().setDefaultValue( tariffVarValue.getValue() );
                }

                // вернем переменную с значением из tariff_vars.default_value
                if( tariffVar.getDefaultValue() == null && tariffVar.getUpId() > 0 )
                {
                   return get( tariffVar.getUpId(), date);
                }

                return tariffVar.copyTariffVar();
            }
            // No dated values at all: only the variable's own default, or the parent's, applies.
            if( tariffVar.getDefaultValue() == null && tariffVar.getUpId() > 0 )
            {
                return get( tariffVar.getUpId(), date );
            }
            return tariffVar.copyTariffVar();
        }
        // An unknown id gives null here and an empty Optional through opt.
        return null;
    }

    private Map<Integer, TariffVarRuntime> load() throws Exception
    {
        ServerContext context = ThreadContext.get( ServerContext.class);
        return load( context.getConnection());
    }

    private Map<Integer, TariffVarRuntime> load( Connection con ) throws Exception
    {
        getLogger().info( "Reloading TariffVarRuntimeMap" );

        TariffVarDao tariffVarDao = new TariffVarDao( con);
        // Collectors.toMap throws IllegalStateException if two listed variables share an id.
        Map<Integer, TariffVarRuntime> idMap = tariffVarDao.list().stream().map( a-> new TariffVarRuntime().setTariffVar( a )).collect(Collectors.toMap( a-> a.getTariffVar().getId(), Function.identity()));

        int tariffVarId = 0;
        TariffVarRuntime tariffVarRuntime = null;

        TariffVarValueDao tariffVarValueDao = new TariffVarValueDao( con);
        // Values arrive ordered by tariff_var_id, so the map lookup runs once per run of equal ids
        // instead of once per value.
        for( TariffVarValue tariffVarValue : tariffVarValueDao.list() )
        {
            if( tariffVarValue.getTariffVarId() != tariffVarId )
            {
                tariffVarId = tariffVarValue.getTariffVarId();
                tariffVarRuntime = idMap.get( tariffVarId );
            }
            // Values whose variable is not in the map are dropped, including any with
            // tariff_var_id 0, since the starting key is 0 and the runtime stays null.
            if( tariffVarRuntime != null )
                tariffVarRuntime.getValues().add( tariffVarValue );
        }

        return Collections.unmodifiableMap( idMap );
    }
}
