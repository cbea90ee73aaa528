/*
 * Builds and configures an embedded Tomcat server from Setup settings in its constructor. The
 * constructor initializes logging and registers this instance with the command port listener. It
 * starts the script event processor, then creates the web context and connectors and loads the
 * domain map. After that it registers kernel and custom servlets and filters, publishes the
 * installed-modules map and initializes plugins, in that order. Any exception during these steps
 * logs the error and terminates the JVM with status 1.
 */
package ru.seltevo.bgbilling.kernel.pc.server;

import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.annotation.WebServlet;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.scan.StandardJarScanner;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.processors.ScriptEventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

public class BGPersonalu421abinetServer extends Tomcat implements Lifecycle, BGServerUtils {
    /**
     * Used as the context path when Setup has no "context.path".
     */
    public static final String CONTEXT_PATH_BGBILLING = "/bgbilling";

    public BGPersonalu421abinetServer() throws BGException {
        Log4j2.init("data");
        BGNestedContext.push("server");

        Setup setup = Setup.getSetup();
        BGLogger logger = new BGLogger(this);

        // Hands this instance to the application's command port listener.
        Application.getInstance().getCommandPortListener()
                .setApplicationBean(this);

        new ScriptEventProcessor(setup).start();

        String catalinaHome = ServerUtils.getServerHome();
        // The base directory is set before the host's app base and context paths, which are all
        // derived from catalinaHome.
        setBaseDir(catalinaHome);
        logger.getLogger().info("catalina.base = " + catalinaHome);

        checkFiles(new String[]{"custom.css"});
        checkFiles(new String[]{"js", "custom.js"});

        try {
            logger.getLogger().info("Starting BGPersonalCabinetServer...");

            final Properties props = System.getProperties();
            // Sets the networkaddress.cache.ttl system property to 3600.
            props.setProperty("networkaddress.cache.ttl" , "3600");

            final String hostname = setup.get("server.host.name", "localhost.localdomain");
            getEngine().setDefaultHost(hostname);
            getHost().setName(hostname);
            getHost().setAppBase(catalinaHome + "/webroot");

            // The webapp's document base is catalinaHome/webroot, and "webroot" also selects the
            // error-page and access-log settings inside addContext.
            StandardContext rootContext = addContext(catalinaHome, setup.get("context.path", CONTEXT_PATH_BGBILLING), "webroot");

            initConnectors(getService(), getConnector());

            // try-with-resources closes the connection set once DomainRuntimeMap has been
            // initialized from it.
            try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true)) {
                DomainRuntimeMap.getInstance(connectionSet);
            }

            initKernel(rootContext, setup);

            initModules(rootContext, setup);

            initPlugins(rootContext, setup);

            System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

            System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");

            logger.getLogger().info("Start BGServerPC OK");
        } catch (Exception ex) {
            logger.logError("HTTP server start alarm: exiting...", ex);
            BGLogger.error(ex);
            System.exit(1);
        }
    }

    /**
     * Creates the webapp with reloading, JNDI naming and annotation scanning turned off. The
     * session timeout defaults to 30 minutes.
     */
    private StandardContext addContext(String catalinaHome, String contextPath, String name) {
        Setup setup = Setup.getSetup();

        StandardContext context = (StandardContext)addWebapp(contextPath, catalinaHome + "/" + name);
        context.setDefaultWebXml(catalinaHome + "/data/default.web.xml");
        context.setReloadable(false);
        context.setWorkDir("tmp");
        context.setUseNaming(false);
        context.setSessionTimeout(setup.getInt("context.session.timeout", 30));
        context.setIgnoreAnnotations(true);
        context.setSessionCookiePath("/");

        addResources(context);

        StandardJarScanner standardJarScanner = (StandardJarScanner)context.getJarScanner();
        standardJarScanner.setScanManifest(false);
        standardJarScanner.setScanClassPath(false);
        // Only jars whose names end in "-server.jar" are scanned, and manifest and class-path
        // scanning are off.
        standardJarScanner.setJarScanFilter((type, jarName) -> jarName.endsWith("-server.jar"));

        // Each entry's key is parsed as an HTTP status code and its value is used as the error
        // page location.
        ParameterMap errorPages = setup.sub(name + ".server.error.");
        for (Map.Entry<String, String> me : errorPages.entrySet()) {
            ErrorPage errorPage = new ErrorPage();
            errorPage.setErrorCode(Utils.parseInt(me.getKey()));
            errorPage.setLocation(me.getValue());
            context.addErrorPage(errorPage);
        }

        context.addValve(new MyAccessLogValve(name));

        return context;
    }

    /**
     * Caching is allowed for the resources, and setDelegate(true) makes the webapp class loader
     * consult its parent first.
     */
    private void addResources(StandardContext context) {
        WebResourceRoot resourceRoot = new StandardRoot(context);
        context.setResources(resourceRoot);
        resourceRoot.setCachingAllowed(true);
        context.setDelegate(true);
    }

    /**
     * Kernel servlets are registered first, then those from each package listed in
     * "custom.servlet.package".
     */
    private void initKernel(StandardContext rootContext, Setup setup) {
        Logger logger = LogManager.getLogger();
        setServletAndFilters(rootContext, "ru.seltevo.bgbilling.kernel.base.server.servlet");

        List<String> customServletPackages = Utils.toList(setup.get("custom.servlet.package"));
        if (customServletPackages != null && !customServletPackages.isEmpty()) {
            customServletPackages.forEach(servletPackage -> {
                logger.info("Add custom servlet from " + servletPackage);
                setServletAndFilters(rootContext, servletPackage);
            });
        }
    }

    /**
     * Maps each installed component of type MODULE to its server package and stores the map under
     * the "installed_modules_map" servlet context attribute.
     */
    private void initModules(StandardContext rootContext, Setup setup) {

        Logger logger = LogManager.getLogger();
        logger.info("Browsing installed modules... and Creating installed modules map...");
        Map<String, String> installedModulesMap = new HashMap<>();

        for (BGInstalledModule module : ModuleCache.getInstance().getInstalledModulesList()) {
            if (module.getType() == ComponentType.MODULE){
                installedModulesMap.put(module.getName(),module.getPackageServer());
            }
        }
        rootContext.getServletContext().setAttribute("installed_modules_map", installedModulesMap);
    }

    private void initPlugins(StandardContext rootContext, Setup setup) {
        // The pooled connection is closed in finally on both paths. A plugin failure is only
        // logged, so startup continues.
        Connection con = setup.getDBConnectionFromPool();
        Logger logger = LogManager.getLogger();
        try {
            BGPluginManagerServer bgPluginManagerServer = BGPluginManagerServer.getManager();
            bgPluginManagerServer.init(con, "pc");
        } catch (Exception ex) {
            logger.error("error init plugins", ex);
            return;
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Servlets are added only when they carry both WebServlet and BGPCServlet, and filters only
     * with both WebFilter and BGPCFilter. Classes without either are ignored. Filters are
     * collected first and then handed to setServletFilter in one call.
     */
    private void setServletAndFilters(StandardContext context, String packageName) {
        Logger logger = LogManager.getLogger();
        Map<String, WebFilter> filtersMap = new HashMap<>();
        for (Class<?> clazz : Utils.getClassList(packageName)) {
            String className = clazz.getName();
            if (clazz.isAnnotationPresent(WebServlet.class)) {
                if (clazz.isAnnotationPresent(BGPCServlet.class)) {
                    WebServlet webServlet = clazz.getAnnotation(WebServlet.class);
                    addServlet(context, webServlet.name(), className, webServlet.urlPatterns());
                } else {
                    logger.trace("skip class={}", clazz);
                    continue;
                }
            } else if (clazz.isAnnotationPresent(WebFilter.class)) {
                if (clazz.isAnnotationPresent(BGPCFilter.class)) {
                    filtersMap.put(className, clazz.getAnnotation(WebFilter.class));
                } else {
                    logger.trace("skip class={}", clazz);
                    continue;
                }
            }
        }
        setServletFilter(context, filtersMap);
    }

    /**
     * Only "status" produces output, and any other command returns an empty string.
     */
    public String executeCommand(String command, String param) {
        String result = "";

        if (command.equals("status")) {
            result = getStatusString();
        }

        return result;
    }

    public String getStatusString() {
        StringBuffer result = new StringBuffer();

        return result.toString();
    }
}
