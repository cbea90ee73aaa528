/*
 * Servlet that serves every request under /executer as either a file or web-service call or a
 * billing action. Requests with extra path info are routed by prefix: /upload and /download
 * authenticate the user, then call a method chosen by the bgbilling-handler header through
 * reflection; /json goes to the JSON handler; anything else goes to the JAX-WS handler. Requests
 * without path info authenticate the user, run checkAndLogRequest, run doModule, sign the
 * document, and then send the document as XML or as XSLT output. Results and errors accumulate in
 * one "data" XML root whose status attribute the helpers change. init must run first because it
 * sets setup, the login context and the handlers.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import seltevo.billing.common.cache.CacheManager;
import seltevo.billing.server.Action;
import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.CommonExecutor;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.JaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.JsonWsHandler;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ActionAfterEvent;
import ru.seltevo.bgbilling.kernel.event.events.ActionBeforeEvent;
import ru.seltevo.bgbilling.kernel.filestorage.common.bean.BGServerFile;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.worker.ThreadContext;

@WebServlet(name = "Executer", urlPatterns = "/executer/*")
public final class Executer extends CommonExecutor {

    /**
     * Chosen once in init from bgsecure.jaas.ldap and passed to UserLoginModule.auth on every
     * password login in checkUser.
     */
    private String loginContextName;

    /**
     * Менеджер для обработки ActionAnnotation
     */
    private ActionHandler actionHandler;
    /**
     * Both handlers stay null when init catches a BGException from their constructors.
     */
    private JaxWsHandler jaxWS = null;
    private JsonWsHandler jsonWs = null;

    @Override
    public void init() {
        // setup must be assigned before setPath, which reads its temp directory, and before
        // JAAS.init, which receives it.
        setup = Setup.getSetup();
        setPath();
        JAAS.init(setup);
        // Only the exact value "1" selects the LDAP login context; a missing or any other value
        // selects "executer".
        if ("1".equals(setup.get("bgsecure.jaas.ldap"))) {
            loginContextName = "executer_ldap";
        } else {
            loginContextName = "executer";
        }

        actionHandler = new ActionHandler();
        // A BGException is logged and not rethrown, so the servlet still starts. If JaxWsHandler
        // throws, jsonWs is never constructed.
        try {
            jaxWS = new JaxWsHandler(getServletContext());
            jsonWs = new JsonWsHandler(getServletContext());
        } catch (BGException ex) {
            logError(ex);
        }
    }

    /**
     * Builds the class path used to compile Jasper reports. Each entry of ./lib, relative to the
     * working directory, is listed first, and the JVM class path goes last. For example, with lib
     * holding a.jar and b.jar on Unix, the result is "/w/lib/a.jar:/w/lib/b.jar:" followed by
     * java.class.path.
     */
    private void setPath() {
        String pathSeparator = System.getProperty("path.separator");
        StringBuilder cp = new StringBuilder();
        String path = new File("lib").getAbsolutePath();
        File fl = new File(path);
        // When lib is missing or is not a directory, only the JVM class path is used. Otherwise
        // every entry is appended, not only jar files.
        if (fl.exists() && fl.isDirectory()) {
            File[] jars = fl.listFiles();
            int size = jars.length;
            for (int i = 0; i < size; i++) {
                cp.append(jars[i].getAbsolutePath());
                cp.append(pathSeparator);
            }
        }
        cp.append(System.getProperty("java.class.path"));

        System.setProperty("jasper.reports.compile.class.path", cp.toString());
        System.setProperty("jasper.reports.compile.temp", setup.getTempDirPath());
        // Any non-null value of test_report overrides the temp directory set just above.
        if (setup.get("test_report") != null) {
            System.setProperty("jasper.reports.compile.temp", "/tmp/");
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests take the same path as POST, including authentication.
        doPost(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // The server version header is added only when a non-empty version is configured and the
        // client sends a different value. A request without the client header gets nothing.
        String currentVersion = Setup.getSetup().get("bg.client.version");
        if (currentVersion != null && !currentVersion.isEmpty()) {
            String clientVersion = request.getHeader("bgbilling-client-version");
            if (clientVersion != null && !currentVersion.equals(clientVersion)) {
                response.setHeader("bgbilling-server-version", currentVersion);
            }
        }

        Document doc = null;
        try {
            // Each request gets its own document. If it cannot be created, the client gets HTTP
            // 500 and nothing else runs.
            doc = XMLUtils.newDocument();
        } catch (Exception ex) {
            logError(ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        Element rootNode = XMLUtils.createElement(doc, "data");
        // Starts as "ok". checkUser, setErrorStatus and doModule may change it to "error" or
        // "message", and later code branches on it.
        rootNode.setAttribute("status", "ok");
        // A null pathInfo means the request targets /executer itself, which is handled as an
        // action call after this block.
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            if (pathInfo.startsWith("/upload")) {
                // On success checkUser stores user_id as a request attribute. On failure it marks
                // the root as an error, and the block after the routing reports that in a header.
                if (checkUser(request, rootNode) != null) {
                    // The whole request body is copied to a temp file. The file metadata arrives
                    // as Base64-encoded JSON in the bgbilling-file-info header.
                    Path path = Files.createTempFile("aaa", "bbb");
                    Files.write(path, Utils.readByBlock(request.getInputStream()));
                    BGServerFile serverFile = new BGServerFile();
                    BGServerFile.fromJSON(new JSONObject(Base64.decodeUTF8(request.getHeader("bgbilling-file-info"))), serverFile);
                    serverFile.setUserId((Integer) request.getAttribute("user_id"));
                    String handler = request.getHeader("bgbilling-handler");
                    getLogger().debug("executing upload {}...", handler);
                    if (handler != null) {
                        // A two-part handler "plugin/method" loads FileUtils from the plugin's
                        // server package. For example, "p1/save" creates that class with its
                        // no-arg constructor and calls save(BGServerFile, Path).
                        String handlerData[] = handler.split("/");
                        if (handlerData.length == 2) { // plugin
                            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(handlerData[0]);
                            try {
                                Class<?> clazz = Class.forName(plugin.getPackServer() + ".file.FileUtils");
                                Method method = clazz.getMethod(handlerData[1], new Class<?>[] { BGServerFile.class, Path.class });
                                Object object = method.invoke(clazz.getConstructor().newInstance(), new Object[] { serverFile, path });
                                // An Integer result becomes the bgbilling-file-id response header.
                                // Any other result is ignored.
                                if (object != null && object instanceof Integer) {
                                    response.setHeader("bgbilling-file-id", String.valueOf(((Integer) object).intValue()));
                                }
                            } catch (Exception ex) {
                                // A failing upload handler is only logged, so the root status
                                // stays "ok".
                                logError(ex);
                            }
                        } else if (handlerData.length == 3) { // module
                        }
                    }
                }
            } else if (pathInfo.startsWith("/download")) {
                if (checkUser(request, rootNode) != null) {
                    String handler = request.getHeader("bgbilling-handler");
                    getLogger().debug("executing download {}...", handler);
                    if (handler != null) {
                        // Download handlers get the request and response and write the file body
                        // themselves.
                        String[] handlerData = handler.split("/");
                        if (handlerData.length == 2) { // plugin
                            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(handlerData[0]);
                            try {
                                Class<?> clazz = Class.forName(plugin.getPackServer() + ".file.FileUtils");
                                Method method = clazz.getMethod(handlerData[1],
                                        new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class });
                                method.invoke(clazz.getConstructor().newInstance(), new Object[] { request, response });
                            } catch (Exception e) {
                                // Reflection wraps the handler's exception in
                                // InvocationTargetException, so its cause carries the real
                                // message.
                                setErrorStatus(request, rootNode, (e.getCause() != null ? e.getCause() : e).getLocalizedMessage());
                                logError(e);
                            }
                        } else if (handlerData.length > 2 && "kernel".equals(handlerData[0])) {
                            try {
                                Class<?> clazz = ru.seltevo.bgbilling.kernel.file.server.FileUtils.class;
                                Method method = clazz.getMethod(handlerData[2],
                                        new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class });
                                method.invoke(clazz.getConstructor().newInstance(), new Object[] { request, response });
                            } catch (Exception ex) {
                                setErrorStatus(request, rootNode, (ex.getCause() != null ? ex.getCause() : ex).getLocalizedMessage());
                                logError(ex);
                            }
                        }
                    }
                }
            } else if (pathInfo.startsWith("/json")) {
                try {
                    // The push and pop in try/finally keep the logging context balanced even when
                    // the handler throws.
                    BGNestedContext.push("json");
                    jsonWs.handle(request, response);
                } finally {
                    BGNestedContext.pop();
                }
            } else {
                try {
                    BGNestedContext.push("service");
                    jaxWS.handle(request, response);
                } finally {
                    BGNestedContext.pop();
                }
            }
            // The file client reads errors from the bgbilling-error header; a response already
            // sent in part is left as is.
            if ("error".equals(rootNode.getAttribute("status")) && !response.isCommitted()) {
                try {
                    // The header carries the root's text content, which holds the error messages,
                    // Base64-encoded in UTF-8. The XML document is then sent as the body.
                    response.setHeader("bgbilling-error", Base64.encodeUTF8(rootNode.getTextContent()));
                    sendXML(request, response, doc, null);
                } catch (Exception ex) {
                    logError(ex);
                }
            }
            // Path-info requests end here and never reach the action code below.
            return;
        }

        // Holds the action class name returned by doModule and is used only in the error log
        // message.
        Object actionInfo = null;
        try {
            BGNestedContext.push("action");
            // The content type is kept as a request attribute so the action can replace it. It is
            // read back after doModule.
            Object contentType = getRequestParameters("xml", request, "contentType", "ct");
            // These attributes give the action access to the setup, the response and the shared
            // root node.
            request.setAttribute("setup", setup);
            request.setAttribute("response", response);
            request.setAttribute("rootNode", rootNode);
            request.setAttribute("contentType", contentType);
            ServerUtils.addNoCache(response);
            // doModule runs only when the login succeeds and checkAndLogRequest allows the action.
            // Otherwise the document carries whatever those checks wrote.
            Subject subject = checkUser(request, rootNode);
            if (subject != null && checkAndLogRequest(request, rootNode)) {
                actionInfo = doModule(request, response, rootNode);
            }

            // Signing runs after all content is added, including on failure, so the digest covers
            // the final document.
            doSign(request, rootNode);

            // Read again because the action may have replaced the content type it was given.
            contentType = request.getAttribute("contentType");

            // The full response is dumped only when server.response.debug is above zero and debug
            // logging is on.
            if (setup.getInt("server.response.debug", -1) > 0) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(XMLUtils.serializeToString(doc, false));
                }
            }
            if (ActionResultContentType.xml.isEquals(contentType)) {
                String xsltFile = rootNode.getAttribute("xslt");
                sendXML(request, response, doc, xsltFile);
            } else if (ActionResultContentType.html.isEquals(contentType)) {
                String xsltFile = rootNode.getAttribute("xslt");

                final String email = request.getParameter("email");
                if (email == null) {
                    xslManager.transformToResponse(response, xsltFile, new DOMSource(doc),
                            (Map) request.getAttribute("seltevo.billing.server.transformer.parameters"), "text/" + contentType, null, false);
                } else {
                    final String emailSubject = request.getParameter("email_subject");

                    xslManager.transformAndSend(xsltFile, new DOMSource(doc),
                            (Map) request.getAttribute("seltevo.billing.server.transformer.parameters"), "text/" + contentType, null, false,
                            email, emailSubject);

                    sendXML(request, response, doc, null);
                }
            } else if (ActionResultContentType.binary.isEquals(contentType)) {

            }
        } catch (Throwable ex) {
            setErrorStatus(request, rootNode, "Ошибка: " + ex.getMessage());
            getLogger().error("Exception in Executer (" + actionInfo + ")", ex);
        } finally {
            BGNestedContext.pop();
        }
    }

    /**
     * Always writes UTF-8. The contentIndent request parameter, parsed with Utils.parseBoolean,
     * controls indentation.
     */
    private void sendXML(final HttpServletRequest request, final HttpServletResponse response, Document doc, String xsltFile)
            throws Exception {
        String charset = "UTF-8";
        response.setContentType("text/xml; charset=" + charset);

        XMLUtils.serialize(doc, new StreamResult(response.getOutputStream()), charset,
                Utils.parseBoolean(request.getParameter("contentIndent")));
    }

    /**
     * Returns false to stop the action from running. When both bgsecure.check and bgsecure.log are
     * set to 0 (each defaults to 1), it returns true without looking up the action.
     */
    private boolean checkAndLogRequest(HttpServletRequest request, Element rootNode) {
        boolean result = true;

        Integer userId = (Integer) request.getAttribute("user_id");
        // A request without user_id is checked and logged as user -1.
        if (userId == null) {
            userId = -1;
        }

        boolean check = setup.getInt("bgsecure.check", 1) > 0;
        boolean log = setup.getInt("bgsecure.log", 1) > 0;
        if (check || log) {
            String remoteAddr = ServletUtils.getIpFromHeader(request, setup);
            String module = request.getParameter("module");

            // A missing or non-numeric cid becomes 0.
            int cid = Utils.parseInt(request.getParameter("cid"), 0);
            String mid;
            // A module that names a plugin gets mid "p" plus the plugin UID. Otherwise mid comes
            // from the mid parameter, so mid=abc gives "0".
            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(module);
            if (plugin != null) {
                mid = "p" + plugin.getPluginUID();
            } else {
                mid = String.valueOf(Utils.parseInt(request.getParameter("mid"), 0));
            }
            try {
                String[] midRef = new String[] { mid };
                ModuleAction action = FindAction.find(midRef, request);
                // mid изменился, например при p-module исправляет на module-id
                mid = midRef[0];
                // When no action matches, nothing is checked or logged, and the result stays true.
                if (action != null) {
                    final User user = UserMap.getUser(userId);
                    if (check) {
                        // A null reason means the action is allowed. On denial, the action is
                        // blocked either way, but the message and access_error flag are added only
                        // if the user's setting allows it. Otherwise the status stays "ok" and no
                        // text is added.
                        String notAllowReason = PermissionOfRoles.getInstance().checkActionAllow(request, mid, action, userId, cid);
                        if (notAllowReason != null) {
                            if (user.isShowActionsPermitErrors()) {
                                setErrorStatus(request, rootNode, notAllowReason);
                                rootNode.setAttribute("access_error", "1");
                            }
                            result = false;
                        }
                    }

                    if (log) {
                        // A user whose config sets log.disabled is never written to the query log.
                        if (!user.getConfigSetup().getBoolean("log.disabled", false)) {
                            Date now = new Date();
                            // The connection is picked by the log table name for the current date
                            // and is closed in finally. Logging errors are only logged and never
                            // block the action.
                            Connection con = setup.getDBTrashOrMasterConnectionFromPool(BGSQueryLogDao.getTableName(now));
                            try {
                                ContractUtils cu = new ContractUtils(con);
                                BGModule mod = new ModuleManager(con).getModule(Utils.parseInt(mid));

                                BGSQueryLogEntry entry = new BGSQueryLogEntry();
                                entry.setUserId(userId);
                                entry.setRemoteAddr(remoteAddr);
                                entry.setContractId(cid);
                                entry.setActionTitle(action.getTitle());
                                entry.setQueryString(getQueryString(request, false));
                                entry.setActionId(action.getId());
                                entry.setModuleId(mid);
                                entry.setContractTitle(cu.getContractTitle(cid, false, ""));
                                entry.setUserName(user != null ? user.getName() : "");
                                entry.setModuleName(mod != null ? mod.getTitle() : "");
                                new BGSQueryLogDao(con).log(entry, now);
                            } catch (Exception ex) {
                                logError(ex);
                            } finally {
                                ServerUtils.closeConnection(con);
                            }
                        }
                    }
                }
            } catch (BGException ex) {
                result = false;
                setErrorStatus(request, rootNode, ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Returns the authenticated Subject, or null after adding an error status and message to the
     * root. getLoginAndPassword puts the credentials into the userName and userPswd request
     * attributes read below.
     */
    protected Subject checkUser(HttpServletRequest request, Element rootNode) {
        Subject result = null;
        String msg = "";
        getLoginAndPassword(request);
        String userName = (String) request.getAttribute("userName");
        String userPswd = (String) request.getAttribute("userPswd");
        if (userName != null && userPswd != null) {
            // The session cache is skipped for application/octet-stream bodies and when
            // authToSession=0.
            boolean authToSession =
                    !"application/octet-stream".equals(request.getContentType()) && !"0".equals(request.getParameter("authToSession"));
            if (authToSession) {
                HttpSession session = request.getSession(true);
                // A fresh session has nothing cached. An existing session reuses its stored
                // Subject only when the user name matches ignoring case, the password matches
                // exactly, and a user_id is present.
                if (!session.isNew()) {
                    Integer userId = (Integer) session.getAttribute("user_id");
                    String user = (String) session.getAttribute("user");
                    String pswd = (String) session.getAttribute("pswd");
                    if (userName.equalsIgnoreCase(user) && userPswd.equals(pswd) && userId != null) {
                        result = (Subject) session.getAttribute("subject");
                        request.setAttribute("user_id", userId);
                    }
                }
            }
            if (result == null) {
                String userNameIp = String.format("%s [%s]", userName, ServletUtils.getIpFromHeader(request, setup));
                try {
                    // Full JAAS login through the context chosen in init, run when no cached
                    // Subject was found.
                    Subject subject = UserLoginModule.auth(loginContextName, userName, userPswd);
                    User user = UserLoginModule.getUser(subject);
                    request.setAttribute("user_id", user.getId());
                    // getSession(false) caches the login only in a session that already exists, so
                    // requests that skipped the session cache create none here.
                    HttpSession session = request.getSession(false);
                    if (session != null) {
                        session.setAttribute("user_id", user.getId());
                        session.setAttribute("user", userName);
                        session.setAttribute("pswd", userPswd);
                        session.setAttribute("subject", subject);
                    }
                    result = subject;
                } catch (FailedLoginException ex) {
                    // LDAP failures are told apart by cause: a wrong password, a connection
                    // problem, or a missing LDAP entry. Each logs a warning with the user name and
                    // IP.
                    if (ex.getCause() instanceof AuthenticationException) {
                        msg = "Ошибка аутентификации в LDAP. Неправильный пароль?";
                        getLogger().warn(userNameIp + " Ошибка аутентификации в LDAP. Неправильный пароль?", ex);
                    } else if (ex.getCause() instanceof CommunicationException) {
                        msg = "Ошибка аутентификации в LDAP.";
                        getLogger().warn(userNameIp + " Ошибка аутентификации в LDAP", ex);
                    } else if ("Cannot find user's LDAP entry".equals(ex.getMessage())) {
                        msg = "Ошибка аутентификации в LDAP.";
                        getLogger().warn(userNameIp + " Ошибка аутентификации в LDAP", ex);
                    } else {
                        msg = ex.getLocalizedMessage();
                        getLogger().warn(userNameIp + " Ошибка аутентификации", ex);
                    }
                } catch (LoginException ex) {
                    msg = ex.getLocalizedMessage();
                    getLogger().warn(userNameIp + " " + ex.getMessage(), ex);
                }
            }
        } else {
            msg = "Нет параметра(ов) user и/или pswd";
        }
        // Every failure path ends here, so the error status and message are set in one place.
        if (result == null) {
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(msg));
        }
        return result;
    }

    /**
     * Finds and runs the action class for the module and action parameters and returns the class
     * name built from them. For example, action=contractInfo gives "ActionContractInfo". When
     * module is missing it adds an error and returns null. The action parameter must be non-null
     * and non-empty for the class name to be built.
     */
    protected Object doModule(HttpServletRequest request, HttpServletResponse response, Element rootNode) {
        String module = request.getParameter("module"), action = request.getParameter("action");
        String className = null;

        if (module == null) {
            String msg = "Модуль \"" + module + "\" - не найден!";
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(msg));
        } else {
            String msg = seltevo.billing.server.util.FileUtils.getInstance().normalize0();
            // A non-null message is added as text with status "message", and the action still
            // runs.
            if (msg != null) {
                XMLUtils.createTextNode(rootNode, msg);
                rootNode.setAttribute("status", "message");
            }
            className = "Action" + action.substring(0, 1).toUpperCase() + action.substring(1);

            ActionBeforeEvent actionEvent = null;

            // Depends on checkUser having stored user_id earlier in the same request.
            int userID = ((Integer) request.getAttribute("user_id")).intValue();
            int contractId = Utils.parseInt(request.getParameter("cid"), -1);
            // The setting action.event_<module>_<action> controls the events. "before" or "both"
            // fires a before-event, but only for a positive cid. For example,
            // action.event_contract_info=both fires one event before the action and one after it.
            String actionEventMode = setup.get("action.event_" + module + "_" + action);
            if (actionEventMode != null && contractId > 0
                    && ("before".equals(actionEventMode) || "both".equals(actionEventMode))) {
                ServerContext context = new ServerContext(setup, 0, userID);
                // The event runs in its own ServerContext pushed on the thread. It is committed
                // only when the request succeeds and is always popped in finally.
                ThreadContext parentContext = ThreadContext.push(context);
                try {
                    actionEvent = new ActionBeforeEvent(request, module, action, contractId, userID);

                    try {
                        actionEvent = EventProcessor.getInstance().request(actionEvent);
                        context.commit();
                    } catch (BGException e) {
                        setErrorStatus(request, rootNode, e.getLocalizedMessage());
                    }

                    // An error set by the event marks the root, but the action still runs unless
                    // the event cleared isDoAction.
                    if (Utils.notBlankString(actionEvent.getError())) {
                        setErrorStatus(request, rootNode, actionEvent.getError());
                    }
                } finally {
                    ThreadContext.pop(context, parentContext);
                }
            }

            if (actionEvent == null || actionEvent.isDoAction() == true) {
                Class<?> actionClass = null;

                try {
                    // action.remap_<module>_<action> names a class that replaces the normal
                    // lookup. Any failure loading it is ignored, and findAction is used instead.
                    String actionClassName = setup.get("action.remap_" + module + "_" + action);
                    if (actionClassName != null) {
                        actionClass = Class.forName(actionClassName);
                    }
                } catch (Exception e) {
                }

                if (actionClass == null) {
                    actionClass = findAction(module, "", className);
                }
                if (actionClass != null) {

                    // This connection serves only the action log and is closed by
                    // try-with-resources. The log entry is written before the action runs and
                    // deleted after it finishes.
                    try (Connection con =  Setup.getSetup().getDBConnection()) {
                        BGActionLogManager actionLogManager = new BGActionLogManager(con);
                        ActionLogEntry actionLogEntry = null;
                        if(actionLogManager.isConnectionActive()) {
                            actionLogEntry = ActionLogEntry.builder()
                                    .setAction(className)
                                    .setDatetime(new Date())
                                    .setModuleId(Utils.parseInt(request.getParameter("mid"), -1))
                                    .setModuleTitle(module)
                                    .setQuery(getQueryString(request, false))
                                    .setUserId(userID)
                                    .build();
                        }
                        long time = System.currentTimeMillis();
                        Action actionInstance = null;
                        try {
                            if(actionLogManager.isConnectionActive()) {
                                actionLogManager.update(actionLogEntry);
                            }
                            // Two styles of action are supported. An Action subclass is created
                            // with its no-arg constructor, then init, doAction and commit are
                            // called in that order. An AbstractAction subclass is passed to the
                            // ActionHandler. A class of neither type does nothing.
                            if (Action.class.isAssignableFrom(actionClass)) {
                                // инстанцируем action
                                try {
                                    actionInstance = actionClass.asSubclass(Action.class).newInstance();
                                } catch (Exception e) {
                                    logError(e);
                                }

                                if (actionInstance != null) {
                                    actionInstance.init(setup, rootNode, request, response, servletContext);
                                    actionInstance.doAction();
                                    actionInstance.commit();
                                }
                            } else if (AbstractAction.class.isAssignableFrom(actionClass)) {
                                actionHandler.handle(actionClass.asSubclass(AbstractAction.class), null, setup, null, rootNode,
                                        request, response, request.getServletContext(), contractId, userID);
                            }

                            // The event mode is read again for the after-event. That event
                            // receives the root node, so its handlers can see the output.
                            actionEventMode = setup.get("action.event_" + module + "_" + action);
                            if (actionEventMode != null && contractId > 0
                                    && ("after".equals(actionEventMode) || "both".equals(actionEventMode))) {

                                ServerContext context = new ServerContext(setup, 0, userID);
                                ThreadContext parentContext = ThreadContext.push(context);
                                try {
                                    ActionAfterEvent actionAfterEvent = new ActionAfterEvent(module, action, contractId, userID);
                                    actionAfterEvent.setRootNode(rootNode);
                                    EventProcessor.getInstance().request(actionAfterEvent);
                                    context.commit();
                                } finally {
                                    ThreadContext.pop(context, parentContext);
                                }
                            }
                        } catch (BGMessageException ex) {
                            setErrorStatus(request, rootNode, ex.getLocalizedMessage());
                        } catch (Exception ex) {
                            setErrorStatus(request, rootNode, ex.getLocalizedMessage());
                            logError(ex);
                        } finally {
                            // Runs even when doAction or commit throws, so the action always
                            // releases its connection.
                            if (actionInstance != null) {
                                actionInstance.freeConnection();
                            }
                        }

                        // Runs after the action whether it succeeded or not, and lets CacheManager
                        // add its XML to the root.
                        loadDirectory(setup, rootNode, request, response, servletContext);

                        if (getLogger().isDebugEnabled()) {
                            String operation = request.getParameter("operation");
                            if (operation == null) {
                                operation = "";
                            } else {
                                operation = ":" + operation;
                            }
                            getLogger().debug("executing " + actionClass.getName() + operation + "; time => "
                                    + (System.currentTimeMillis() - time) + " ms.");
                        }

                        // This is skipped if loadDirectory or the timing code throws, and the
                        // entry then stays in the log.
                        if(actionLogManager.isConnectionActive() && actionLogEntry != null)
                            actionLogManager.delete(actionLogEntry.getId());
                    } catch (Exception ex) {
                        logError(ex);
                    }

                } else {
                    String err = "Action NOT FOUND ! module:" + module + " class: " + className;
                    getLogger().error(err);
                    setErrorStatus(request, rootNode, err);
                }
            }
        }
        return className;
    }

    /**
     * A request parameter, whose name comes from Utils.swapWords, supplies a secret. When it is
     * empty, nothing is added. Otherwise the digest is computed over the secret, Utils.PART and
     * the serialized document in cp1251, and stored as a root attribute. Failures are only logged,
     * so the response goes out unsigned.
     */
    protected void doSign(HttpServletRequest request, Element rootNode) {
        try {
            String secret = request.getParameter(Utils.swapWords("GBiBllniSgceert"));
            if (Utils.isEmptyString(secret)) {
                return;
            }
            String message = Utils.getMessage(rootNode.getOwnerDocument());
            String buffer = secret + Utils.PART + message;
            String digest = Utils.getDigest(buffer, "cp1251");
            rootNode.setAttribute(Utils.swapWords("esrcte"), digest);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Passes the request context to the shared CacheManager, which writes its cached XML into the
     * root node.
     */
    private static void loadDirectory(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) {
        CacheManager cacheManager = CacheManager.getCacheManager();

        cacheManager.getXML(setup, rootNode, request, response, servletContext);
    }

}
