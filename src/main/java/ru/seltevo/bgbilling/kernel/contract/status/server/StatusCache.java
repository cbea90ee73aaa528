/*
 * Keeps an in-memory, process-wide view of contract statuses: their titles, which are offered for
 * use and for manual setting, the default status, web change rules, and per-module sets of status
 * codes that count as active or suspended. Kernel-wide data is built all at once from the global
 * setup by reloadStatusList, while module code sets are read lazily from each module's setup on
 * first request and then cached. A listener on module configuration changes keeps both up to date:
 * a kernel change (module 0) rebuilds the kernel data, and any other module change evicts only
 * that module's cached code sets.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class StatusCache extends BGLogger {
    /**
     * Created eagerly when the class loads, so the initial load and the listener registration
     * happen once per class loader.
     */
    private static StatusCache instance = new StatusCache();

    /**
     * Semicolon-separated id:title pairs, used when the setup has no contract.status.list entry.
     */
    public static final String DEFAULT_STATUS_LIST = "0:Активен;1:В отключении;2:Отключен;3:Закрыт;4:Приостановлен;5:В подключении";

    /**
     * Holds every configured status, deprecated ones included, so contracts still carrying a
     * deprecated status get a real title.
     */
    private volatile Map<Integer, String> statusTitleMap;
    private volatile List<Status> usingStatusList;
    /**
     * Excludes ids listed in contract.status.no.manual.set, which defaults to 1 and 5.
     */
    private volatile List<Status> manualStatusList;
    private volatile WebStatusChangeRules webChangeRules;
    /**
     * Per-module caches keyed by module id, filled on first request by getCodes and emptied for a
     * module when its configuration changes.
     */
    private volatile Map<Integer, Set<Integer>> modulesActiveCodes = new ConcurrentHashMap<>();
    private volatile Map<Integer, Set<Integer>> modulesSuspendCodes = new ConcurrentHashMap<>();
    private volatile int defaultStatus = 0;

    private StatusCache() {
        // Loads before registering the listener, so the getters have data even if the registration
        // below fails.
        reloadStatusList();
        try {
            EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>() {
                @Override
                public void notify( ModuleConfigModifiedEvent e, final EventListenerContext ctx )
                {
                    if( e.getModuleId() == 0 ) {
                        StatusCache.this.getLogger().info( "Reload contract status list..." );
                        StatusCache.this.reloadStatusList();
                    }
                    else {
                        StatusCache.this.getLogger().info( "Reload module " + e.getModuleId() + " active status codes..." );
                        // Evicting, rather than rebuilding, defers the re-read until a getter next
                        // asks for this module.
                        StatusCache.this.modulesActiveCodes.remove( Integer.valueOf( e.getModuleId() ) );
                        StatusCache.this.modulesSuspendCodes.remove( Integer.valueOf( e.getModuleId() ) );
                    }
                }
            }, ModuleConfigModifiedEvent.class );
        }
        catch( Exception ex ) {
            // If registration fails, the values already loaded stay in use but are no longer
            // refreshed on configuration changes.
            logError( ex );
        }
    }

    /**
     * Builds everything in local collections first and then assigns each field once, so readers
     * never see a half-filled map or list.
     */
    private void reloadStatusList() {
        Setup setup = Setup.getSetup();
        Map<Integer, String> statusTitleMap = new HashMap<>();
        List<Status> usingStatusList = new ArrayList<>();
        List<Status> manualStatusList = new ArrayList<>();
        // The value of contract.status.deprected is used as the default when
        // contract.status.deprecated is absent.
        Set<Integer> deprecatedStatusSet = Utils.toIntegerSet( setup.get( "contract.status.deprecated",
            setup.get( "contract.status.deprected", "" ) ) );
        Set<Integer> noManualStatus = Utils.toIntegerSet( setup.get( "contract.status.no.manual.set", "1,5" ) );

        for( Map.Entry<String, String> id_title : setup
                .subLined( "contract.status.list", DEFAULT_STATUS_LIST ).entrySet() )
        {
            Status status = new Status( Utils.parseInt( id_title.getKey() ), id_title.getValue() );
            statusTitleMap.put( status.getId(), status.getTitle() );
            // A deprecated status keeps its title but is left out of the usable list.
            if( !deprecatedStatusSet.contains( status.getId() ) ) {
                usingStatusList.add( status );
            }
            if( !noManualStatus.contains( status.getId() ) ) {
                manualStatusList.add( status );
            }
        }
        this.statusTitleMap = statusTitleMap;
        this.usingStatusList = usingStatusList;
        this.manualStatusList = manualStatusList;
        webChangeRules = new WebStatusChangeRules( setup );
        // Read with the rest, so it is also refreshed when kernel configuration changes.
        defaultStatus = setup.getInt( "contract.status.default", 0 );
    }

    public String getStatusTitle( int id ) {
        if( statusTitleMap.containsKey( id ) )
            return statusTitleMap.get( id );

        // An unknown id yields a placeholder, for example id 7 gives "??? (7)".
        return "??? (" + id + ')';
    }

    public int getDefaultStatus() {
        return defaultStatus;
    }

    public List<Status> getStatusList() {
        return usingStatusList;
    }

    public List<Status> getManualStatusList() {
        return manualStatusList;
    }

    public Set<Integer> getModuleActiveStatusSet( int moduleId ) {
        return getCodes( modulesActiveCodes, moduleId, "contract.status.active.codes", "0" );
    }

    public Set<Integer> getModuleSuspendStatusSet( int moduleId ) {
        return getCodes( modulesSuspendCodes, moduleId, "contract.status.suspend.codes", "3,4" );
    }

    /**
     * Shares its cache with the single-argument overload, so def matters only on a cache miss;
     * whichever default was used first stays cached until the module's configuration changes.
     */
    public Set<Integer> getModuleSuspendStatusSet( int moduleId, String def ) {
        return getCodes( modulesSuspendCodes, moduleId, "contract.status.suspend.codes", def );
    }

    /**
     * Check-then-put on the concurrent map: on a miss, the module setup value (or defaultCodes) is
     * split on commas, each part is parsed, and the resulting set is stored for later calls.
     */
    private Set<Integer> getCodes( Map<Integer, Set<Integer>> codesMap, int moduleId, String key, String defaultCodes ) {

        Set<Integer> result = codesMap.get( moduleId );

        if( result == null ) {

            final Pattern patternComma = Pattern.compile( "\\s*,\\s*" );

            result = new HashSet<>();
            final String valuesStr = Setup.getSetup().getModuleSetup( moduleId ).get( key, defaultCodes );
            if( Utils.notBlankString( valuesStr ) ) {
                final String[] values = patternComma.split( valuesStr );
                for( String value : values ) {
                    // Unparsable or negative parts become -1 and are logged and skipped; for
                    // example "3, x" yields {3} plus one error line.
                    int status = Utils.parseInt( value.trim(), -1 );
                    if( status >= 0 ) {
                        result.add( status );
                    }
                    else {
                        getLogger().error( "Error value " + key + "=" + valuesStr );
                    }
                }
            }
            // An empty set from a blank value is cached too, so it is not re-read until eviction.
            codesMap.put( moduleId, result );
        }
        return result;
    }

    public boolean isModuleActiveStatus( int moduleId, int id ) {
        return getModuleActiveStatusSet( moduleId ).contains( id );
    }

    public WebStatusChangeRules getWebStatusChangeRules() {
        return webChangeRules;
    }

    public final static StatusCache getInstance() {
        return instance;
    }
}
