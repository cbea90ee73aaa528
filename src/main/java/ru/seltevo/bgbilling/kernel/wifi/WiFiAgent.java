/*
 * Boots a WiFi portal agent process: the constructor sets up logging and the global configuration,
 * exits when no module id is configured, registers itself with the application's command port
 * listener and calls start. start first checks that the billing server answers and exits if it
 * does not. It then launches the WiFiManager on the agent port, a WiFiChecker polling thread bound
 * to that manager, an embedded Tomcat serving the portal web app, an optional DHCP relay and an
 * admin port listener. Portal code reaches the manager, the RADIUS and script helpers, the
 * configuration and this agent through servlet context attributes. Subclasses supply the module
 * name, balance lookup and password sending, while activation goes to the billing server as a web
 * service call.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import jakarta.servlet.Servlet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.ssi.SSIServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.common.service.WiFiActivateService;
import ru.seltevo.bgbilling.kernel.wifi.dhcp.RelayAgent;
import ru.seltevo.bgbilling.kernel.wifi.server.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.server.util.ScriptUtil;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.model.MapHolder;

/**
 * Represent starter WiFi agent.
 */
public abstract class WiFiAgent {

    public static final String PORTAL_LOG_NAME = "portal";

    /**
     * Static, but assigned only in the constructor after Log4j2.init, so the static helpers below
     * such as initConnectors and addServlet depend on an agent having been constructed first.
     */
    private static Logger log;
    private Setup setup;

    public WiFiAgent() {
        // Logging is initialised before the logger is fetched and before standard output is
        // redirected, so both use this configuration.
        Log4j2.init("data");

        BGNestedContext.push("wifi_agent");

        log = LogManager.getLogger();
        LoggingPrintStream.assignToOutput();

        // Setup is read once and used to initialise the global configuration singleton that start,
        // the web service helpers and the checker thread later read through
        // GlobalConfig.getGlobalConfig().
        setup = Setup.getSetup();

        GlobalConfig.initGlobalConfig(setup);

        GlobalConfig cfg = GlobalConfig.getGlobalConfig();

        // A module id of zero or below means billing.server.module.id is missing; out() shuts
        // logging down and exits with status 1 before anything is started.
        if (cfg.getModuleId() <= 0) {
            log.error("Empty billing.server.module.id in configuration file");
            WiFiAgent.out();
        }

        Application.getInstance().getCommandPortListener().setApplicationBean(this);
        start();
    }

    /**
     * Order matters: doit runs first and exits on failure, so no port is opened when the billing
     * server is unreachable. The checker gets the manager through init before its thread starts,
     * because its run loop uses the manager at once.
     */
    public void start() {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();

        doit(cfg);

        log.info("Starting WiFiAgent...");
        WiFiManager manager;
        WiFiChecker checker;


        // The single manager instance is shared with the checker, the web app and the admin
        // listener, so they all see the same client state.
        int port =  cfg.getAgentPort();

        manager = new WiFiManager();
        manager.init(port);
        manager.start();

        checker = new WiFiChecker();
        checker.init(manager);
        checker.start();

        startServlet(cfg, manager);

        if (cfg.isDhcp()) {
            RelayAgent ra = new RelayAgent();
            ra.start();
        }

        int adminPort = cfg.getAdminPort();
        log.info("Starting listen admin port " + adminPort);
        // The listener is created only for its side effects; no reference to it is kept.
        new AdminPortListener(adminPort, manager);
    }

    /**
     * Builds and starts an embedded Tomcat serving the portal directory from the classpath. Any
     * exception during setup or start is logged and ends the process with status 1.
     */
    private void startServlet(GlobalConfig cfg, WiFiManager manager) {
        try {
            // Tomcat Server
            Tomcat server = new Tomcat();

            String catalinaBase = ServerUtils.getServerHome();

            // Tomcat parameters
            server.setBaseDir(catalinaBase);

            log.info("catalinaBase: " + server.getServer().getCatalinaBase());

            // Making the current context class loader the parent lets web app code load the
            // agent's classes, such as the manager and helpers passed in as context attributes.
            server.getEngine().setParentClassLoader(Thread.currentThread().getContextClassLoader());

            // Web Application Context
            URL url = WiFiAgent.class.getResource(System.getProperty("portal.path", "/portal"));
            // The portal.path system property (default /portal) is resolved as a classpath
            // resource; without it there is nothing to serve, so the process exits.
            if (url == null) {
                log.error(WiFiAgent.class.getResource("/") + "portal not found...");
                System.exit(1);
            }

            String catalinaHome = url.getPath();

            log.info("catalinaHome: " + catalinaHome);

            // An empty context path mounts the portal at the server root.
            String contextPath = "";

            StandardContext rootContext = (StandardContext) server.addWebapp(contextPath, catalinaHome);

            rootContext.setReloadable(false);

            rootContext.addWelcomeFile("index.html");
            rootContext.addWelcomeFile("index.htm");
            rootContext.addWelcomeFile("index.jsp");
            // The relative work directory "tmp" is resolved by Tomcat against the base directory
            // set above.
            rootContext.setWorkDir("tmp");

            log.info("web app workPath: " + rootContext.getWorkPath());

            rootContext.setSessionCookiePath("/");

            // Annotation processing and manifest scanning are switched off, so servlets are not
            // discovered automatically and are registered explicitly as addServlet does below.
            rootContext.setIgnoreAnnotations(true);

            StandardJarScanner jarScanner = (StandardJarScanner) rootContext.getJarScanner();
            jarScanner.setScanManifest(false);

            // A new StandardRoot replaces the context's resources so that the linking setting from
            // configuration applies to it.
            WebResourceRoot resourceRoot = new StandardRoot(rootContext);

            rootContext.setResources(resourceRoot);
            resourceRoot.setAllowLinking(cfg.isAllowLinking());

            // These attributes expose the running manager, helper objects, configuration and this
            // agent to portal code under fixed names.
            rootContext.getServletContext().setAttribute("manager", manager);

            RadiusUtil radiusUtil = new RadiusUtil();
            rootContext.getServletContext().setAttribute("radiusUtil", radiusUtil);

            ScriptUtil scriptUtil = new ScriptUtil();
            rootContext.getServletContext().setAttribute("scriptUtil", scriptUtil);

            rootContext.getServletContext().setAttribute("cfg", cfg);
            rootContext.getServletContext().setAttribute("wifiAgent", this);

            // add connectors
            initConnectors(cfg, server);

            // add servlets
            if (cfg.isUseSSI()) {
                // With SSI enabled, Tomcat's SSIServlet is registered under its class name with
                // UTF-8 input and output and mapped to *.shtml. The context is marked privileged
                // because Tomcat loads SSIServlet only in privileged contexts.
                Map<String, String> params = new HashMap<>();
                params.put("inputEncoding", "UTF-8");
                params.put("outputEncoding", "UTF-8");
                String className = SSIServlet.class.getName();

                addServlet(className, rootContext, null, params);
                rootContext.addServletMappingDecoded("*.shtml", className);
                rootContext.setPrivileged(true);
            }

            // start
            System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");
            server.start();
        } catch (Exception ex) {
            log.error("HTTP server start alarm: \"" + ex.toString() + "\", exiting...", ex);
            System.exit(1);
        }
    }

    /**
     * Sets up to two connectors: HTTP on the default connector and HTTPS on a new one, each only
     * when its configured port is above zero. Fixed limits are set first, then settings found
     * under the given configuration prefix, so configured attributes override the defaults set
     * here.
     */
    private static void initConnectors(GlobalConfig cfg, Tomcat server) {
        int portHTTP = cfg.getHttpPort();

        log.info("HTTP port: " + portHTTP);
        if (portHTTP > 0) {
            log.info("Starting HTTP connector...");

            // Tomcat's getConnector creates the default connector if none exists yet, so it only
            // needs its port and options set here.
            Connector connector = server.getConnector();

            connector.setPort(portHTTP);
            connector.setEnableLookups(false);
            connector.setProperty("maxThreads", "200");

            setCommonConnectorOptions(connector);
            setCustomConnectorOptions(connector, cfg, "portal.tomcat.connector.http.attribute.");
        }

        int portHTTPS = cfg.getHttpsPort();

        log.info("HTTPS port: " + portHTTPS);
        if (portHTTPS > 0) {
            log.info("Starting HTTPS connector...");

            // The key alias is optional. The keystore is looked up as /.keystore on the classpath;
            // if it is missing, an error is logged and the connector is still added without a
            // keystore file.
            String alias = cfg.getSetup().get("portal.https.keystore.alias", null);
            String password = cfg.getSetup().get("portal.https.keystore.password", "bgbilling");

            URL url = WiFiAgent.class.getResource("/.keystore");

            // add HTTPS connector
            Connector connector = new Connector("HTTP/1.1");

            connector.setPort(portHTTPS);
            connector.setSecure(true);
            connector.setEnableLookups(false);

            if (url != null) {
                connector.setProperty("keystoreFile", url.getPath());
            } else {
                log.error(WiFiAgent.class.getResource("/") + ".keystore not found...");
            }

            connector.setProperty("keystorePass", password);

            if (alias != null) {
                connector.setProperty("keyAlias", alias);
            }

            if (cfg.isUseHttpsClientAuth()) {
                // "want" asks clients for a certificate but still accepts those that send none.
                connector.setProperty("clientAuth", "want");
            }

            connector.setScheme("https");
            connector.setProperty("SSLEnabled", "true");
            connector.setProperty("maxThreads", "200");

            setCommonConnectorOptions(connector);
            setCustomConnectorOptions(connector, cfg, "portal.tomcat.connector.https.attribute.");
            // Unlike the default HTTP connector, this one has to be added to the service
            // explicitly.
            server.getService().addConnector(connector);
        }
    }

    /**
     * Copies each key and value returned by cfg.getConnectorOptions for the prefix onto the
     * connector. Because this runs last, a returned key such as maxThreads replaces the 200 set
     * earlier.
     */
    private static void setCustomConnectorOptions(Connector connector, GlobalConfig cfg, String prefix) {
        Map<String, String> options = cfg.getConnectorOptions(prefix);
        for (Map.Entry<String, String> entry : options.entrySet()) {
            connector.setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * instantinate servlet by class name, and add to web application
     * @param servletClass servlets's class full name
     * @param rootContext web application context
     */
    private static void addServlet(String servletClass, StandardContext rootContext, Wrapper wrapper,
                                   Map<String, String> params) {
        // The instance created here only proves that the class loads as a Servlet; Tomcat gets the
        // class name and builds its own instance. A null result adds nothing, and exceptions are
        // logged rather than rethrown, so startup continues without the servlet.
        try {
            Servlet servlet = Utils.newInstance(servletClass, Servlet.class);
            if (servlet != null) {
                if (wrapper == null) {
                    wrapper = rootContext.createWrapper();
                }
                // The wrapper name equals the class name, which is why the *.shtml mapping refers
                // to the class name.
                wrapper.setName(servletClass);
                wrapper.setServletClass(servletClass);


                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        wrapper.addInitParameter(entry.getKey(), entry.getValue());
                    }
                }

                rootContext.addChild(wrapper);
            }
        } catch (Exception e) {
            log.error("Error while init class " + servletClass, e);
        }
    }

    private static void setCommonConnectorOptions(Connector connector) {
        // decode URI query parameters with the request body encoding
        connector.setUseBodyEncodingForURI(true);

        // max post body size - 10M bytes
        connector.setMaxPostSize(10000000);

        // max post body size saved during authentication - 1M bytes
        connector.setMaxSavePostSize(1000000);
    }

    /**
     * Prints the command-line usage text to standard output.
     */
    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nUsage: [start|stop|help]");
        sb.append("\nParameters:");
        sb.append("\n\t help                       - show this help");
        sb.append("\n\t start                      - starting WiFi agent");
        sb.append("\n\t stop                       - stopping WiFi agent");
        sb.append("\n\t status                       - show  WiFi agent status");
        sb.append("\n\nExample: wifi_agent.sh start");
        sb.append("\nExample: wifi_agent.sh stop");
        System.out.println(sb.toString());
    }

    /**
     * Check server connect
     */
    private double doit(GlobalConfig cfg) {
        // Waits wifi.agent.start.sleep milliseconds (default 0), then sends a util/Temp request
        // naming this module to the billing server over HTTPS or HTTP, depending on configuration,
        // with the server credentials. If no document comes back or checkStatus returns error
        // text, it logs and exits through out(). Otherwise it returns 0.0.
        Document doc = null;
        try {
            int sleep = cfg.getSetup().getInt("wifi.agent.start.sleep", 0);
            Thread.sleep(sleep);

            Map<String, String> request = new HashMap<>();
            request.put("module", "util");
            request.put("action", "Temp");
            request.put("checkedModule", getModuleName());

            cfg.isUseHttps();

            doc = WiFiUtil.getDocument(request,
                    cfg.isUseHttps() ? cfg.getServerHttpsUrl() : cfg.getServerHttpUrl(), cfg.getServerLogin(), cfg.getServerPasswd());

        } catch (Exception e) {
            log.error(Utils.swapWords("reor rhwli eocnnceitgnw ti hesvrre"),e); // NOI18N
        }

        // err stays null when checkStatus throws, so a status check that fails with an exception
        // does not stop startup.
        String err = null;
        if (doc != null) {
            try {
                err = WiFiUtil.checkStatus(doc);
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        if (doc == null || err != null) {
            log.info(Utils.swapWords("oY uahev'n tocnnceitnot  ogbibllni gesvrreo  rileccn eof riWif\u0430 egtn")); // NOI18N

            if (err != null) {
                log.info(err);
            }

            out();
        }

        return 0.0d;
    }

    private static void out() {
        // Logging is shut down before exiting so that pending log output is flushed.
        LogManager.shutdown();
        System.exit(1);
    }

    /**
     * Sent as checkedModule in the startup check in doit.
     */
    protected abstract String getModuleName();

    public abstract double getBalance(String login) throws Exception;

    public abstract String sendPasswords(String login) throws Exception;

    /**
     * Calls the billing server's WiFiActivateService for this agent's module id, with the
     * parameters wrapped in a MapHolder. Exceptions from the call reach the caller, and
     * activateWithForward below works the same way.
     */
    public String activate(Map<String, String> paramMap) throws Exception {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        WiFiActivateService service = getWebService(WiFiActivateService.class);
        return service.activate(cfg.getModuleId(), new MapHolder<>(paramMap));
    }

    public String activateWithForward(Map<String, String> paramMap) throws Exception {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        WiFiActivateService service = getWebService(WiFiActivateService.class);
        return service.activateWithForward(cfg.getModuleId(), new MapHolder<>(paramMap));
    }

    /**
     * Builds a new WSClient on each call, with the server login and password, and points it at
     * /executer under the HTTPS or HTTP base URL chosen by configuration. moduleId selects the
     * module on the server side.
     */
    public <T> T getWebService(Class<T> clazz, int moduleId) {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        Preferences params = new Preferences();
        params.set("system.username", cfg.getServerLogin());
        params.set("system.password", cfg.getServerPasswd());
        String url = cfg.isUseHttps() ? cfg.getServerHttpsUrl() : cfg.getServerHttpUrl();
        return new WSClient(params).getPort(url + "/executer", clazz, moduleId);
    }

    public <T> T getWebService(Class<T> clazz) {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        return getWebService(clazz, cfg.getModuleId());
    }

    /**
     * Sends the command as ISO-8859-1 bytes in one UDP datagram to host:portAdmin. It then waits
     * up to 2 seconds for one reply of at most 1,000,000 bytes and prints it. A timeout or receive
     * error prints an unavailable message instead.
     */
    private static void executeCommand(String host, String command, int portAdmin) {
        try {
            byte[] data = command.toString().getBytes("ISO-8859-1");
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(portAdmin);

            DatagramSocket socket = new DatagramSocket();
            socket.send(packet);

            byte[] buffer = new byte[1000000];
            DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);

            socket.setSoTimeout(2000);
            try {
                socket.receive(responsePacket);

                socket.close();

                System.out.println(new String(responsePacket.getData(), 0, responsePacket.getLength(), "ISO-8859-1"));
            } catch (Exception e) {
                System.err.println("Error: " + host + ":" + portAdmin + " unavailable: " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            System.err.println("Error: " + host + ":" + portAdmin + ": " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
