/*
 * Serves the client web pages for a contract whose client id is in the session. doPost resolves
 * each request to a module, action and operation, taken from parameters or from the path. It
 * checks a per-client request limit, with a captcha as the way past it, and answers with a JSP
 * page, JSON, XML carrying an XSL instruction, or HTML rendered through XSL. Along the way it logs
 * the query, builds or reuses the contract's menu in buildMenu and runs the action class in
 * executeAction. Session attributes carry the current contract, the client id, the cached menu and
 * the cached contract XML from one request to the next. One slave connection opened at the start
 * of doPost serves the menu, notification and contract-XML steps and is closed in its finally
 * block.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import seltevo.billing.server.Action;
import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.captcha.Captcha;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.base.server.CommonExecutor;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItem;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItemType;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.WebMenuListEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.pc.server.BGPCServlet;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.worker.ThreadContext;

@BGPCServlet
@WebServlet(name = "webexecuter", urlPatterns = "/webexecuter/*")
public class WebExecuter
    extends CommonExecutor
{
    /**
     * Receives request-log failures, action failures and trace output about missing XSL templates;
     * its level decides whether the trace lines are built at all.
     */
    private final Logger logger = LogManager.getLogger();

    /**
     * Per-client request limiter built from the setup in init; when checkRequestCount returns
     * false for a client id, doPost demands a captcha before running anything.
     */
    private WebRequestCounter requestCounter;

    /**
     * Dispatcher for action classes that extend AbstractAction; it is created once in init and
     * shared by every request this servlet handles.
     */
    private ActionHandler actionHandler;

    /**
     * The container calls init before any request. It fills the inherited setup field, which every
     * later step reads for configuration and connections, then builds the request counter and the
     * action handler from it.
     */
    @Override
    public void init()
    {
        setup = Setup.getSetup();
        requestCounter = new WebRequestCounter(setup);
        actionHandler = new ActionHandler();
    }

    /**
     * GET requests first get a chance to be redirected by redirectByPath. When that returns true
     * the response is already handled, otherwise the request is processed exactly as a POST.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if (redirectByPath(request, response))
        {
            return;
        }

        doPost(request, response);
    }

    /**
     * Main request flow: resolve target, check limit, build menu, run action, enrich the XML and
     * request attributes, then write the output in the mode the action left behind.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The slave connection is held for the whole request and released in the finally block at
        // the end, whether the request succeeds, fails with an Exception or fails with an Error.
        Connection conSlave = setup.getDBSlaveConnectionFromPool();
        HttpSession session = request.getSession(true);

        // The setup, the response and the context path are exposed as request attributes so that
        // forwarded JSP pages can read them; the context path defaults to /bgbilling.
        request
            .setAttribute( "setup", setup );
        request.setAttribute( "response", response );
        request.setAttribute( "contextPath", setup.get( "context.path", "/bgbilling" ) );
        rememberBackUrl( request );

        try
        {
            // With no parameters at all, the request shows the Dashboard action of
            // contract.dashboard with mid "0" and operation "execute"; an empty parameter value is
            // kept as it is and does not fall back to the default.
            String module = getParameter(request, "module", "contract.dashboard");
            String mid = getParameter(request, "mid", "0");
            String action = getParameter(request, "action", "Dashboard");
            String operation = getParameter(request, "operation", "execute");

            //Проверяем не установлен ли модуль в pathInfo
            String pathInfo = request.getPathInfo();
            // Path segments override the parameters. For "/m12/Balance/show", split gives ["",
            // "m12", "Balance", "show"]; "m12" matches the pattern, so mid becomes "12", the
            // module is looked up for id 12, action becomes "Balance" and operation becomes
            // "show".
            if (pathInfo != null)
            {
                String[] paths = pathInfo.split("/");
                // The first segment must be a single letter from m, p, b, d or u followed only by
                // digits. A "u" segment matches but has no case below, so it changes only the
                // action and the operation.
                if (paths != null && paths.length > 1 && paths[1].matches("^[mpbdu]\\d*$"))
                {
                    switch (paths[1].substring(0, 1))
                    {
                        case "b":
                            // For "b" and "d" any digits after the letter are ignored and mid
                            // stays as given by the parameters.
                            module = "contract.basic";
                            break;
                        case "d":
                            module = "contract.dashboard";
                            break;
                        case "m":
                            mid = paths[1].substring(1);
                            // If no installed module exists for the id, or the id does not parse
                            // and becomes 0, the module name from the parameters is kept.
                            module = ModuleCache.getInstance().optModule(Utils.parseInt(mid, 0)).map(a -> a.getInstalledModule().getName()).orElse(module);
                            break;
                        case "p":
                            mid = paths[1].substring(1);
                            // For a plugin the module name is whatever the cache returns for the
                            // plugin id, with no fallback to the previous value.
                            module = ModuleCache.getInstance().getPluginName(Utils.parseInt(mid, 0));
                            break;
                    }

                    // A missing third or fourth segment keeps the action or operation already
                    // chosen from the parameters; "/m12" alone changes only the module and mid.
                    action = getPathParam(paths, 2, action);
                    operation = getPathParam(paths, 3, operation);
                }
            }

            // Создание XML-документа для вывода клиенту
            Document doc = null;
            Element rootNode = null;

            // The query is logged before any access checks, so requests that are later blocked by
            // the limit are logged too.
            logRequest(request);

            // Инициализация дерева XML и корневого элемента
            doc = XMLUtils.newDocument();
            // Every output mode except JSON and forward uses this root; actions, the menu and the
            // contract data all attach their elements under it.
            rootNode = doc.createElement("data");
            rootNode.setAttribute("contextPath", setup.get("context.path", "/bgbilling"));

            doc.appendChild(rootNode);

            // The content type starts from the web.mode setting, then the web.mode system
            // property, then "jsp"; getRequestParameters is also given the contentType and ct
            // parameter names.
            Object webMode = getRequestParameters(setup.get("web.mode", System.getProperty("web.mode", "jsp")), request, "contentType", "ct");
            // Удаление поддержки HTML формата
            if (webMode != null && "html".equals(webMode))
            {
                // The "html" value is replaced by "jsp" before any action runs. The HTML branch
                // further down is reached only when an action sets that mode on the request
                // itself.
                webMode = "jsp";
                logger.error("ВНИМАНИЕ! web.mode=html - не поддерживается");
            }

            // Имя XSL-файла для форматирования вывода
            String xslt = null;

            // Without a client id in the session, none of the code below runs and this method
            // writes no body at all.
            Integer clid = (Integer)session.getAttribute("clientid");

            if (clid != null)
            {
                boolean canAccess = true;

                // When the counter refuses the client, the request becomes either a captcha image
                // request or a captcha check; only a correct code lets it continue this time.
                if (!requestCounter.checkRequestCount(clid))
                {
                    canAccess = false;
                    if (request.getParameter("getcaptcha") != null)
                    {
                        // The captcha image is written straight to the response, and the binary
                        // mode keeps every later output branch from writing to it again.
                        webMode = ActionResultContentType.binary;
                        Captcha.captcha(request, response, session, false);
                    }
                    else
                    {
                        String captcha = getParameter(request, "captcha", null);

                        if (!Captcha.validate(captcha, request, session))
                        {
                            // A "badCode" error is added only when a code was actually entered and
                            // failed; a request with no code just gets the limit state without an
                            // error.
                            if (!Utils.isEmptyString(captcha))
                            {
                                XMLUtils.createElement(rootNode, "error").setAttribute("id", "badCode");
                            }

                            // The attribute holds the current milliseconds modulo 1000, a number
                            // from 0 to 999 that changes between requests.
                            rootNode.setAttribute("rand", String.valueOf((System.currentTimeMillis() % 1000)));

                            canAccess = false;
                            xslt = "limit_error.xsl";
                        }
                        else
                        {
                            // A correct code marks the request with ResetLimit and lets it
                            // through, even though the counter refused it.
                            request.setAttribute("ResetLimit", Boolean.TRUE);
                            canAccess = true;
                        }
                    }
                }

                if (canAccess)
                {
                    // The current year is passed both to the XML root and to the request, so
                    // templates and JSP pages can read it.
                    String year = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));

                    rootNode.setAttribute("action", action);
                    rootNode.setAttribute("module", module);
                    rootNode.setAttribute("mid", mid);
                    rootNode.setAttribute("year", year);

                    request.setAttribute("action", action);
                    request.setAttribute("module", module);
                    request.setAttribute("year", year);

                    // The session's current contract is dereferenced right away when the
                    // allowed-modules key is built below, so this code requires a contract_current
                    // attribute alongside every clientid.
                    Contract contract = (Contract)session.getAttribute("contract_current");

                    // ### Проверяем доступность модулей
                    Object list = session.getAttribute(contract.getId() + "_allowed_modules");
                    // The check runs only when the session holds a list under
                    // "<contractId>_allowed_modules" and mid is not 0. For mid "7" with a list of
                    // [3, 5], the request records an error status and ends with an Error, which is
                    // caught below without any page being printed.
                    if (list instanceof List)
                    {
                        Integer moduleId = Utils.parseInt(mid);
                        if (moduleId != 0)
                        {
                            if (!((List)list).contains(moduleId))
                            {
                                setErrorStatus(request, rootNode, "Невозможно использовать этот модуль!");
                                throw new Error("Невозможно использовать этот модуль!");
                            }
                        }
                    }

                    request.setAttribute("moduleId", mid);

                    // The menu is built before the action runs, so the menuItemList, pageTitles,
                    // dashboardItems and allowed-modules request attributes already exist while
                    // the action executes.
                    buildMenu(conSlave, contract, request, rootNode);

                    executeAction(webMode, action, operation, module, mid, request, response, rootNode);

                    // An action can change the output mode by setting a contentType request
                    // attribute. The attribute is removed afterwards so it does not leak into
                    // forwarded pages.
                    Object requestWebMode = request.getAttribute("contentType");
                    if (requestWebMode != null)
                    {
                        webMode = requestWebMode;
                    }

                    request.removeAttribute("contentType");

                    if (ActionResultContentType.forward.isEquals(webMode))
                    {
                        // In forward mode the action must have left the target path in the
                        // "forward" attribute. Nothing else is written by this servlet after the
                        // dispatch.
                        request.getRequestDispatcher((String)request.getAttribute("forward")).forward(request, response);
                    }
                    else if (!ActionResultContentType.binary.isEquals(webMode))
                    {
                        // The binary mode skips all of this, because an action in that mode has
                        // already written the response itself.
                        if (contract != null)
                        {
                            // The first page view in a session records the current contract as the
                            // one the client logged in as. Later views keep that value even when
                            // contract_current changes.
                            Contract loggedAsContract = (Contract)session.getAttribute("logged_as_cid");
                            if (loggedAsContract == null)
                            {
                                loggedAsContract = contract;
                                session.setAttribute("logged_as_cid", contract);
                            }

                            Contract superContract = (Contract)session.getAttribute("contract_general");
                            List<Contract> subContractList = (List<Contract>)session.getAttribute("contract_sublist");

                            // For JSP the contracts travel as request attributes; every other mode
                            // writes them into the XML tree instead.
                            if (ActionResultContentType.jsp.isEquals(webMode))
                            {
                                request.setAttribute("contract", contract);
                                request.setAttribute("superContract", superContract);
                                request.setAttribute("subContractList", subContractList);
                                request.setAttribute("currencyTitleMedium", setup.get("client.gui.currency.title.medium", "руб."));
                            }
                            else
                            {
                                addContractDataToXML(rootNode, contract);

                                // проверяем режим отображения договоров
                                boolean showSubcontractOnly = setup.getInt("web.sub.contract.auth.mode", 1) == 2;

                                // A logged-in sub-contract in mode 2 gets its own sub_contract
                                // element, and the sub-contract list and general contract are left
                                // out of the XML.
                                if (loggedAsContract.isSub() && showSubcontractOnly)
                                {
                                    // в режиме вывода только одного договора сохраняем его в теге sub_contract
                                    Element subContract = XMLUtils.createElement(rootNode, "sub_contract");
                                    addContractDataToXML(subContract, loggedAsContract);
                                }
                                else
                                {
                                    if (subContractList != null)
                                    {
                                        Element subContracts = XMLUtils.createElement(rootNode, "sub_contracts");
                                        for (Contract subContract : subContractList)
                                        {
                                            Element item = XMLUtils.createElement(subContracts, "item");
                                            addContractDataToXML(item, subContract);
                                        }
                                    }

                                    if (superContract != null)
                                    {
                                        Element superContractEl = XMLUtils.createElement(rootNode, "super_contract");
                                        addContractDataToXML(superContractEl, superContract);
                                    }
                                }
                            }

                            // Notification counts are added only when a contract is present; the
                            // step depends on a plugin class that may not be loaded.
                            checkNotifications(conSlave, request, rootNode, clid);
                        }

                        // With web.add.contract above 0, the full contract XML is appended to the
                        // root. It is cached in the session behind a SoftReference, so memory
                        // pressure can drop the cached copy.
                        if (setup.getInt("web.add.contract", -1) > 0)
                        {
                            SoftReference<?> contractDataRef = (SoftReference<?>)session.getAttribute("contract_data");
                            Element contractData = contractDataRef != null ? (Element)contractDataRef.get() : null;
                            Integer contractDataCid = (Integer)session.getAttribute("contract_data_cid");
                            // The cached copy is thrown away when it was built for a different
                            // client id, so a session that changes client never shows another
                            // client's data.
                            if (contractData != null && contractDataCid != null && !contractDataCid.equals(clid))
                            {
                                contractData = null;
                            }

                            if (contractData == null)
                            {
                                // The contract data lives in its own document so that it can be
                                // cached in the session across requests without holding on to this
                                // request's document.
                                Document contractDoc = XMLUtils.newDocument();
                                contractData = contractDoc.createElement("contract_data");
                                contractDoc.appendChild(contractData);
                                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                                new ContractUtils(conSlave).addContractXML(clid,
                                        factory.createXMLStreamWriter(new DOMResult(contractData)), true);

                                // The client id is stored next to the reference, and the pair is
                                // what the next request compares before reusing the cache.
                                session.setAttribute("contract_data", new SoftReference<Element>(contractData));
                                session.setAttribute("contract_data_cid", clid);
                            }

                            // importNode makes a deep copy owned by this request's document. A DOM
                            // node cannot be appended to a document other than its owner, and the
                            // cached original stays untouched for later requests.
                            rootNode.appendChild(doc.importNode(contractData, true));
                        }

                        // Module "contract" uses main.xsl; any other module uses its own name, so
                        // "contract.dashboard" maps to "contract.dashboard.xsl".
                        xslt = (module.equals("contract")) ? "main.xsl" : (module + ".xsl");
                    }
                }
                else if (request.getParameter("getcaptcha") == null)
                {
                    // A blocked request that is not asking for a captcha image is forwarded to a
                    // page right away. The binary mode then stops the output branches below from
                    // writing a second response.
                    webMode = ActionResultContentType.binary;

                    // AJAX requests, recognised by the X-Requested-With header value
                    // XMLHttpRequest, get only the request_limit fragment; normal page loads get
                    // the full web content page.
                    if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With")))
                    {
                        request.getRequestDispatcher("/WEB-INF/jspf/include/request_limit.jsp").forward(request, response);
                    }
                    else
                    {
                        request.getRequestDispatcher("/WEB-INF/jspf/webcontent.jsp").forward(request, response);
                    }
                }

                // Добавление в HTTP-заголовок директивы запрещающей кеширование
                ServerUtils.addNoCache(response);

                // Вывод данных результата выполнения
                if (ActionResultContentType.jsp.isEquals(webMode))
                {
                    // вывод JSP-страницы
                    request.getRequestDispatcher("/WEB-INF/jspf/webcontent.jsp").forward(request, response);
                }
                else if (ActionResultContentType.json.isEquals(webMode))
                {
                    // The JSON body comes from the dataMap request attribute set by the action.
                    JSONObject jsonObject = new JSONObject((Map)request.getAttribute("dataMap"));
                    String type = request.getHeader("Content-Type");
                    // Multipart form posts are answered as text/plain and every other request as
                    // application/json; both are sent in UTF-8.
                    boolean isMultipart = type != null && type.startsWith("multipart/form-data");
                    response.setContentType((isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(jsonObject.toString());
                    out.flush();
                    out.close();
                }
                else if (ActionResultContentType.xml.isEquals(webMode)
                      || ActionResultContentType.html.isEquals(webMode))
                {
                    // Вывод через XSL-шаблон, если он существует, иначе страница ошибки
                    Path xslBase = Paths.get("webroot", "xsl").toAbsolutePath().normalize();
                    // The template name is resolved and normalized against webroot/xsl. Any name
                    // that resolves outside that directory, such as one starting with "../", goes
                    // to the error page exactly like a missing file.
                    Path xslPath = xslBase.resolve(xslt).normalize();
                    if (xslPath.startsWith(xslBase) && Files.exists(xslPath))
                    {
                        if (ActionResultContentType.xml.isEquals(webMode))
                        {
                            // XML mode sends the document raw with a reference to the template;
                            // HTML mode runs the transformation on the server and sends the
                            // result.
                            sendXmlWithXSLTInstuction(request, response, doc, xslt);
                        }
                        else if (ActionResultContentType.html.isEquals(webMode))
                        {
                            xslManager.transformToResponse(response, xslt, new DOMSource(doc), null, "text/html", null, false);
                        }
                    }
                    else
                    {
                        // The URI and query are built into trace messages only when trace logging
                        // is enabled.
                        if (logger.isTraceEnabled())
                        {
                            logger.trace("RequestURI = " + request.getRequestURI());
                            logger.trace("QueryString = " + request.getQueryString());
                        }

                        // The error page receives the mode, the URI and the query string as
                        // attributes, so it can report which request had no template.
                        request.setAttribute("webMode", webMode);
                        request.setAttribute("requestURI", request.getRequestURI());
                        request.setAttribute("queryString", request.getQueryString());
                        request.getRequestDispatcher("/WEB-INF/jspf/error.jsp").forward(request, response);
                    }
                }

                // Any value stored under "invalidate" ends the session once the output has been
                // produced, so the current response still sees the session data.
                if (session.getAttribute("invalidate") != null)
                {
                    session.invalidate();
                }
            }
        }
        catch (Exception e)
        {
            // Any Exception is logged with the URI and query string, and the client sees only a
            // fixed plain-text message.
            logger.error(e.getMessage() + "; requestURI=" + request.getRequestURI() + "; requestQueryString=" + request.getQueryString(), e);

            response.setContentType("text/plain; charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print("Internal server error");
            out.flush();
            out.close();
        }
        catch (Error e)
        {
            // An Error, such as the one thrown for a module that is not allowed, is logged, and
            // the writer is flushed and closed without this method printing a body.
            logger.error(e.getMessage(), e);

            PrintWriter out = response.getWriter();
            out.flush();
            out.close();
        }
        finally
        {
            ServerUtils.closeConnection(conSlave);
        }
    }

    /**
     * Returns the path segment at index, or the default when the array is null or too short; an
     * empty segment, as from "//", is returned as an empty string.
     */
    private String getPathParam(String[] paths, int index, String defaultValue)
    {
        if (paths != null && index < paths.length)
        {
            return paths[index];
        }

        return defaultValue;
    }

    /**
     * The notification DAO is loaded and called through reflection, so this class compiles and
     * runs without the notification plugin. Any failure, including a missing class or a DAO error,
     * leaves the count attributes unset and is silently ignored.
     */
    private void checkNotifications(Connection conSlave, HttpServletRequest request, Element rootNode, int contractId) throws BGException
    {
        try
        {
            Class<?> clazz = Class.forName("ru.seltevo.bgbilling.plugins.notification.server.bean.ContractNotificationDao");

            if (clazz != null)
            {
                Object contractNotificationDao = clazz.getConstructor(Connection.class).newInstance(conSlave);
                // The reflective call returns an Integer, which the cast unboxes; the same count
                // is written both to the XML root and to a request attribute for JSP pages.
                int newNotificationsCount = (int)clazz.getMethod("getUnreadNotificationsCount", int.class).invoke(contractNotificationDao, contractId);

                rootNode.setAttribute("notificationsCount", String.valueOf(newNotificationsCount));
                request.setAttribute("notificationsCount", String.valueOf(newNotificationsCount));

                // close is reached only after the count has been read and stored; an exception
                // before that point skips it.
                clazz.getMethod("close").invoke(contractNotificationDao);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs one action and wraps it in the action log. Failures are turned into an error status on
     * the root node and are not thrown, so doPost always goes on to produce output.
     */
    private void executeAction(Object webMode, String action, String operation, String module, String moduleId,
        HttpServletRequest request, HttpServletResponse response, Element rootNode)
    {
        // Выполнение действия
        Action webAction = null;

        // The "menu" action, in any letter case, runs nothing here; the menu itself is built by
        // buildMenu.
        if (!action.equalsIgnoreCase("menu"))
        {
            // This connection is separate from the slave connection in doPost and serves only the
            // action log; try-with-resources closes it when the method ends.
            try (Connection con = setup.getDBConnection())
            {
                BGActionLogManager actionLogManager = new BGActionLogManager(con);
                ActionLogEntry actionLogEntry = null;

                try
                {
                    if (actionLogManager.isConnectionActive())
                    {
                        // The entry records the action as "Web:<action>" together with the module,
                        // the full query string and user id -1. It is deleted once the action has
                        // returned or its error has been recorded.
                        actionLogEntry = ActionLogEntry.builder()
                            .setAction("Web:" + action)
                            .setDatetime(new Date())
                            .setModuleId(Utils.parseInt(moduleId))
                            .setModuleTitle(module)
                            .setQuery(getQueryString(request, true))
                            .setUserId(-1)
                            .build();

                        actionLogManager.update(actionLogEntry);
                    }
                }
                catch (Exception ex)
                {
                    // A failure to write the log entry is recorded and does not stop the action
                    // from running.
                    logError(ex);
                }

                // Выполнение действия пользователя "Action"+action у модуля module
                // При ошибке работы сервлета выводится страница с сообщением об ошибке
                try
                {
                    // Action classes follow the naming rule "Action" plus the action name, so
                    // "Balance" is looked up as ActionBalance in the module's "web." package area.
                    String className = "Action" + action;

                    if (moduleId.equals("contract"))
                    {
                        module = "contract";
                    }

                    Class<?> actionClass = findAction(module, "web.", className);

                    // An unknown action leaves an error status on the root node instead of failing
                    // the request, and the page still renders with the menu.
                    if (actionClass == null)
                    {
                        // класс действия не определён, сообщение об ошибке
                        logger.error("action \"" + module + "." + className + "\" not found!");
                        setErrorStatus(request, rootNode, "action \"" + module + "." + className + "\" not found!");
                    }
                    else if (Action.class.isAssignableFrom(actionClass))
                    {
                        // Classes extending Action go through a fixed order: init, setOutputMode,
                        // doAction and then commit. freeConnection runs in finally, so the
                        // connection is released even when doAction throws.
                        webAction = actionClass.asSubclass(Action.class).getConstructor().newInstance();
                        try
                        {
                            // инициализация и установка полей действия
                            webAction.init(setup, rootNode, request, response, servletContext);

                            // установка режима возврата данных
                            webAction.setOutputMode(getOutputMode(webMode));

                            // выполнение действия
                            webAction.doAction();

                            // завершение транзакции
                            webAction.commit();
                        }
                        finally
                        {
                            webAction.freeConnection();
                        }
                    }
                    else if (AbstractAction.class.isAssignableFrom( actionClass ))
                    {
                        // The contract id passed to the handler is the session's client id, or -1
                        // when the session has none.
                        int contractId = -1;

                        Integer clientid = (Integer) request.getSession().getAttribute("clientid");
                        if (clientid != null)
                            contractId = clientid;

                        // The XML root is handed to the handler only in xml mode; in every other
                        // mode the handler gets null and must produce its output through the
                        // request or the response.
                        actionHandler.handle(actionClass.asSubclass(AbstractAction.class), operation, setup, webMode,
                            ActionResultContentType.xml.isEquals(webMode) ? rootNode : null, request, response, servletContext, contractId, -1);
                    }

                }
                catch (BGMessageException ex)
                {
                    // A BGMessageException's text is shown as it is, while any other exception is
                    // logged and replaced by a generic message.
                    setErrorStatus(request, rootNode, ex.getMessage());
                }
                catch (Exception ex)
                {
                    logger.error(ex.getMessage(), ex);
                    setErrorStatus(request, rootNode, "Произошла непредвиденная ошибка");
                }

                // The log entry is removed only when the log connection is still active and the
                // entry was actually created above.
                if (actionLogManager.isConnectionActive() && actionLogEntry != null)
                {
                    actionLogManager.delete(actionLogEntry.getId());
                }
            }
            catch (Exception ex)
            {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Maps the content type to the numeric mode that Action classes expect: jsp gives 1, json
     * gives 2, and every other mode, including xml, gives 0.
     */
    private static int getOutputMode(Object webMode)
    {
        int outputMode = 0;

        if (ActionResultContentType.jsp.isEquals(webMode))
        {
            outputMode = 1;
        }
        else if (ActionResultContentType.json.isEquals(webMode))
        {
            outputMode = 2;
        }

        return outputMode;
    }

    /**
     * Writes the query of the web request to a monthly table when webquery.log is true. Requests
     * with an empty or missing query string are not logged.
     */
    private void logRequest(HttpServletRequest request)
    {
        boolean log = setup.getBoolean("webquery.log", false);

        // Если включено логгирование запросов к Web интерфейсу
        if (log)
        {
            String queryString = getQueryString(request, true);
            if (queryString != null && queryString.length() > 0)
            {
                String remoteAddr = ServletUtils.getIpFromHeader(request, setup);
                String module = request.getParameter("module");
                // A module parameter naming a plugin is logged with mid "p" plus the plugin id;
                // otherwise the mid parameter is used as it is.
                BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(module);

                String mid = null;

                if (plugin != null)
                {
                    mid = "p" + plugin.getId();
                }
                else
                {
                    mid = request.getParameter("mid");
                }

                Integer clientId = (Integer)request.getSession().getAttribute("clientid");
                // Requests without a client id are logged with cid -1.
                int cid = clientId == null ? -1 : clientId;

                Connection con = setup.getDBConnectionFromPool();

                try
                {
                    Calendar calendar = new GregorianCalendar();
                    // The table name is "web_query_log_" followed by the two-digit month and
                    // four-digit year of the current time. When such a table exists it receives a
                    // four-column insert without titles.
                    String table = "web_query_log_" + TimeUtils.format(calendar, "MMyyyy");

                    if (ServerUtils.tableExists(con, table))
                    {
                        String query = "INSERT INTO " + table + " SET dtime=NOW(), cid=?, ip=?, mid=?, query=?";
                        try (PreparedStatement psInsert = con.prepareStatement(query))
                        {
                            psInsert.setInt(1, cid);
                            psInsert.setString(2, remoteAddr);
                            psInsert.setInt(3, Utils.parseInt(mid));
                            psInsert.setString(4, queryString);

                            psInsert.executeUpdate();
                        }
                    }
                    else
                    {
                        // Otherwise the name comes from getMonthTableName, and that table is
                        // created on first use and filled with the contract title and the module
                        // title as well.
                        table = ServerUtils.getMonthTableName("web_query_log", calendar.getTime());

                        if (!(ServerUtils.tableExists(con, table)))
                        {
                            String query = "CREATE TABLE " + table + "( id INT AUTO_INCREMENT NOT NULL, dtime DATETIME NOT NULL default '0000-00-00 00:00:00',"
                                + "cid INT NOT NULL,ip VARCHAR(20) NOT NULL,mid INT NOT NULL, query TEXT NOT NULL,c_title VARCHAR(150) NOT NULL,"
                                + "m_title VARCHAR(150) NOT NULL,PRIMARY KEY id(id), KEY cid(cid), KEY dtime(dtime) )";

                            try (Statement st = con.createStatement())
                            {
                                st.execute(query);
                            }
                        }

                        // The titles fall back to empty strings when no contract or module is
                        // found. A plugin's name is preferred over the module title, and the
                        // module is looked up only when no plugin matched.
                        Contract contract = new ContractManager(con).getContractById(cid);
                        BGModule mod = null;
                        if (plugin == null)
                        {
                            mod = new ModuleManager(con).getModule(Utils.parseInt(mid));
                        }

                        String query = "INSERT INTO " + table + " SET dtime=NOW(), cid=?, ip=?, mid=?, query=?, c_title=?, m_title=?";
                        try (PreparedStatement psInsert = con.prepareStatement(query))
                        {
                            psInsert.setInt(1, cid);
                            psInsert.setString(2, remoteAddr);
                            psInsert.setInt(3, Utils.parseInt(mid));
                            psInsert.setString(4, queryString);
                            psInsert.setString(5, contract != null ? contract.getTitle() : "");
                            psInsert.setString(6, plugin != null ? plugin.getName() : mod != null ? mod.getTitle() : "");
                            psInsert.executeUpdate();
                        }
                    }
                }
                catch (Exception e)
                {
                    // A logging failure is recorded and never reaches the request; the pooled
                    // connection is returned in finally either way.
                    logger.error(e.getMessage(), e);
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
            }
        }
    }

    /**
     * Caches menu provider classes across all requests to this servlet, keyed by the Integer
     * module id for modules and by the String plugin key for plugins. Lookups that failed are not
     * cached, so they are retried on each menu build.
     */
    private Map<Object, Class<? extends WebMenuBase>> menuMap = new HashMap<Object, Class<? extends WebMenuBase>>(64);
    /**
     * Prefix of the session key for the cached menu; the full key adds the contract id, as in
     * "webMenu_15".
     */
    private final String WEB_MENU_CACHE_KEY = "webMenu";

    /**
     * Builds the contract's menu once per session and contract, caching it in the session as the
     * array {menu element, menu items, module ids, dashboard items}, then copies the cached
     * results into this request. Any failure is only logged, which leaves the page without a menu.
     */
    private void buildMenu(Connection con, Contract contract, HttpServletRequest request, Element rootNode)
    {
        try
        {
            String cacheKey = WEB_MENU_CACHE_KEY + "_" + contract.getId();

            Document doc = rootNode.getOwnerDocument();
            HttpSession session = request.getSession();

            Object data[] = (Object[]) session.getAttribute(cacheKey);

            if (data == null)
            {
                // Попытка получить исключительный список пунктов меню из БД
                WebMenuDao webMenuDao = new WebMenuDao(con);
                // A contract-specific menu comes first; when there is none, which shows as -1, the
                // first list entry marked as default is used. An id of 0 or below at the end means
                // the menu is generated automatically.
                int webMenuId = webMenuDao.getWebMenuIdForContract(contract.getId());

                // Если исключение не найдено попытка получить дефолтное меню
                if (webMenuId == -1)
                {
                    List<WebMenuItem> list = webMenuDao.list();

                    for (WebMenuItem webMenuItem : list)
                    {
                        if (webMenuItem.isDefault())
                        {
                            webMenuId = webMenuItem.getId();
                            break;
                        }
                    }
                }

                List<MenuItem> menuItemList = new ArrayList<>();
                List<DashboardItem> dashboardItems = new ArrayList<>();

                List<BGModule> bgModules = new ContractModuleManager(con).getContractModules(contract.getId());
                // The contract's module ids serve both to filter menu items and, as element 2 of
                // the cached array, as the allowed-modules list.
                List<Integer> moduleList = bgModules.stream().map(m -> m.getId()).collect(Collectors.toList());

                if (webMenuId > 0)
                {
                    // Если исключительное меню найдено парсим его и наполняем список пунктов меню
                    Document webMenuDoc = XMLUtils.parseDocument(new InputSource(new StringReader(webMenuDao.getData(webMenuId))));
                    // A stored menu supplies the dashboard tree from its root element and the flat
                    // menu from every "item" element at any depth.
                    buildDashboardList(webMenuDoc.getDocumentElement(), dashboardItems);

                    for (Element itemElement : XMLUtils.selectElements(webMenuDoc, "//item"))
                    {

                        MenuItem menuItem = new MenuItem()
                            .setAction(itemElement.getAttribute("action"))
                            .setTitle(itemElement.getAttribute("title"))
                            .setIcon(itemElement.getAttribute("icon"))
                            .setModule(itemElement.getAttribute("moduleName"))
                            .setModuleId(Utils.parseInt(itemElement.getAttribute("moduleId")));

                        // проверяем доступность модуля
                        if (menuItem.getModuleId() != 0 && !moduleList.contains(menuItem.getModuleId()))
                            continue;

                        // Plugin items, recognised by their package prefix, that carry module id 0
                        // get their id from the module cache.
                        if (menuItem.getModule().startsWith("ru.seltevo.bgbilling.plugins") && menuItem.getModuleId() == 0)
                        {
                            menuItem.setModuleId(ModuleCache.getInstance().getPluginId(menuItem.getModule()));
                        }

                        menuItemList.add(menuItem);
                    }
                }
                else
                {
                    // Если исключительное меню не найдено генерируем меню по умолчанию
                    Element autoMenu = doc.createElement("autoMenu");

                    // получение контрактного меню для кернела
                    {
                        Element kernelGroup = XMLUtils.createElement(autoMenu, "group");
                        kernelGroup.setAttribute("key", "kernel");
                        kernelGroup.setAttribute("title", "Договор");
                        kernelGroup.setAttribute("icon", "contract");

                        // Kernel contract pages form a fixed group titled "Договор"; items whose
                        // default menu is "header" appear in neither the group nor the flat list.
                        for (MenuItem menuItem : new ru.seltevo.bgbilling.kernel.contract.api.server.Module().getContractWebMenuItems(con, "contract", 0, contract.getId()))
                        {
                            if ("header".equals(menuItem.getDefaultMenu()))
                            {
                                continue;
                            }

                            Element itemElement = XMLUtils.createElement(kernelGroup, "item");

                            itemElement.setAttribute("action", menuItem.getAction());
                            itemElement.setAttribute("moduleName", menuItem.getModule());
                            itemElement.setAttribute("moduleId", String.valueOf(menuItem.getModuleId()));
                            itemElement.setAttribute("title", menuItem.getTitle());
                            itemElement.setAttribute("icon", menuItem.getIcon());
                            itemElement.setAttribute("description", menuItem.getDescription());

                            menuItemList.add(menuItem);
                        }
                    }

                    // получение меню через класс Module.java у каждого модуля в контракте
                    for (BGModule module : bgModules)
                    {
                        int moduleId = module.getId();
                        // Each contract module's menu comes from a class named Module in the
                        // module's server package, which must extend WebMenuBase. A module without
                        // such a class contributes nothing.
                        Class<? extends WebMenuBase> menuBaseClass = menuMap.get(moduleId);

                        if (menuBaseClass == null)
                        {
                            try
                            {
                                String packServer = module.getInstalledModule().getPackageServer();
                                Class<?> result = Class.forName(packServer + ".Module");
                                menuBaseClass = result.asSubclass(WebMenuBase.class);
                                menuMap.put(moduleId, menuBaseClass);
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        if (menuBaseClass != null)
                        {
                            WebMenuBase menuBase = menuBaseClass.getDeclaredConstructor().newInstance();

                            List<MenuItem> items = menuBase.getContractWebMenuItems(con, module.getName(), moduleId, contract.getId());
                            if (!items.isEmpty())
                            {
                                // A module with one item places it directly in the generated menu,
                                // while two or more are wrapped in a group keyed "module<id>" and
                                // titled with the module's GUI title.
                                Element moduleGroup = autoMenu;

                                if (items.size() > 1)
                                {
                                    moduleGroup = XMLUtils.createElement(autoMenu, "group");
                                    moduleGroup.setAttribute("key", "module" + moduleId);
                                    moduleGroup.setAttribute("title", module.getGuiTitle());
                                    moduleGroup.setAttribute("icon", module.getName());
                                }

                                for (MenuItem menuItem : items)
                                {
                                    Element itemElement = XMLUtils.createElement(moduleGroup, "item");

                                    itemElement.setAttribute("action", menuItem.getAction());
                                    itemElement.setAttribute("moduleName", menuItem.getModule());
                                    itemElement.setAttribute("moduleId", String.valueOf(menuItem.getModuleId()));
                                    itemElement.setAttribute("title", menuItem.getTitle());
                                    itemElement.setAttribute("icon", menuItem.getIcon());
                                    itemElement.setAttribute("description", menuItem.getDescription());

                                    menuItemList.add(menuItem);
                                }
                            }
                        }
                    }

                    // получение меню через метод для плагина
                    for (Map.Entry<String, BGPluginServer> pluginEntry : BGPluginManagerServer.getManager().getPluginsMap().entrySet())
                    {
                        String pluginid = pluginEntry.getKey();
                        // Plugins use a class named PluginServerListener in their server package,
                        // cached under the plugin key with the same retry rule as modules.
                        Class<? extends WebMenuBase> menuBaseClass = menuMap.get(pluginid);

                        if (menuBaseClass == null)
                        {
                            try
                            {
                                String packServer = pluginEntry.getValue().getPackServer();
                                Class<?> result = Class.forName(packServer + ".PluginServerListener");
                                menuBaseClass = result.asSubclass(WebMenuBase.class);
                                menuMap.put(pluginid, menuBaseClass);
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        if (menuBaseClass != null)
                        {
                            WebMenuBase menuBase = menuBaseClass.getDeclaredConstructor().newInstance();
                            // Unlike modules, plugins are not filtered by the contract's module
                            // list; every plugin known to the plugin manager is asked for items.
                            List<MenuItem> items = menuBase.getContractWebMenuItems(con, pluginid, ModuleCache.getInstance().getPluginId(pluginid), contract.getId());
                            if (!items.isEmpty())
                            {
                                Element pluginGroup = autoMenu;
                                if (items.size() > 1)
                                {
                                    pluginGroup = XMLUtils.createElement(autoMenu, "group");
                                    pluginGroup.setAttribute("key", "module" + pluginid);
                                    pluginGroup.setAttribute("title", pluginEntry.getValue().getName());
                                    pluginGroup.setAttribute("icon", "module" + pluginid);
                                }

                                for (MenuItem menuItem : items)
                                {
                                    Element itemElement = XMLUtils.createElement(pluginGroup, "item");

                                    itemElement.setAttribute("action", menuItem.getAction());
                                    itemElement.setAttribute("moduleName", menuItem.getModule());
                                    itemElement.setAttribute("moduleId", String.valueOf(menuItem.getModuleId()));
                                    itemElement.setAttribute("title", menuItem.getTitle());
                                    itemElement.setAttribute("icon", menuItem.getIcon());
                                    itemElement.setAttribute("description", menuItem.getDescription());

                                    if (menuItem.getModule().startsWith("ru.seltevo.bgbilling.plugins"))
                                    {
                                        // Only the generated element gets the cached plugin id;
                                        // the MenuItem added to the flat list keeps the id the
                                        // plugin returned.
                                        itemElement.setAttribute("moduleId", String.valueOf(ModuleCache.getInstance().getPluginId(menuItem.getModule())));
                                    }

                                    menuItemList.add(menuItem);
                                }
                            }
                        }
                    }

                    // Заполнение списка пунктов для рабочего стола
                    buildDashboardList(autoMenu, dashboardItems);
                }

                // Создание XML ноды для вывода пунктов меню
                Element menu = doc.createElement("menu");

                // Each flat menu entry becomes an "item" element with mid, action, title and
                // module, in the order the items were collected.
                for (MenuItem menuItem : menuItemList)
                {
                    Element item = doc.createElement("item");

                    item.setAttribute("mid", String.valueOf(menuItem.getModuleId()));
                    item.setAttribute("action", menuItem.getAction());
                    item.setAttribute("title", menuItem.getTitle());
                    item.setAttribute("module", menuItem.getModule());

                    menu.appendChild(item);
                }

                // Listeners of WebMenuListEvent may replace this array. The version returned by
                // the event is what gets cached, so its four elements must keep their order and
                // types.
                data = new Object[] { menu, menuItemList, moduleList, dashboardItems };

                WebMenuListEvent webMenuListEvent = new WebMenuListEvent(contract, data);

                ServerContext context = new ServerContext(setup, 0, -1);
                // The event runs inside a server context pushed onto the thread and popped
                // afterwards, which restores the parent context.
                ThreadContext parentContext = ThreadContext.push(context);

                EventProcessor.getInstance().request(webMenuListEvent);

                ThreadContext.pop(context, parentContext);

                data = webMenuListEvent.getData();

                session.setAttribute(cacheKey, data);
            }

            Map<String, String> pageTitles = new HashMap<>();

            ((List<MenuItem>)data[1]).forEach(a -> pageTitles.put(a.getModule() + ":" + a.getModuleId() + ":" + a.getAction(), a.getTitle()));

            // The cached menu element is deep-copied into this request's document. The original is
            // never attached, so it can be reused by the next request that has a different
            // document.
            rootNode.appendChild(doc.importNode((Element) data[0], true));

            request.setAttribute("menuItemList", data[1]);
            request.setAttribute("pageTitles", pageTitles);
            // The module id list is exposed under "<contractId>_allowed_modules", the same name
            // doPost checks in the session.
            request.setAttribute(contract.getId() + "_allowed_modules", data[2]);
            request.setAttribute("dashboardItems", data[3]);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Converts menu XML into a dashboard tree, recursing into each "group" element. The cast
     * requires every child node to be an element, and a failure there ends up in buildMenu's
     * catch.
     */
    private void buildDashboardList(Element menuElement, List<DashboardItem> dashboardItems)
    {
        NodeList nodeList = menuElement.getChildNodes();

        for (int index = 0; index < nodeList.getLength(); index++)
        {
            Element childNode = (Element) nodeList.item(index);
            boolean isGroup = "group".equals(childNode.getNodeName());
            String type = childNode.getAttribute("type");

            DashboardItem dashboardItem = DashboardItem.builder()
                .setTitle(childNode.getAttribute("title"))
                .setDescription(childNode.getAttribute("description"))
                .build();

            // A group becomes a folder, type "link" carries its url, type "assistantMaster"
            // carries its master id, and anything else is a page.
            DashboardItemType itemType = DashboardItemType.PAGE;

            if (isGroup)
            {
                itemType = DashboardItemType.FOLDER;
            }
            else if ("link".equals(type))
            {
                itemType = DashboardItemType.LINK;
                dashboardItem.setUrl(childNode.getAttribute("url"));
            }
            else if ("assistantMaster".equals(type))
            {
                itemType = DashboardItemType.ASSISTANT_MASTER;
                dashboardItem.setAssistantMasterId(childNode.getAttribute("assistantMasterId"));
            }

            dashboardItem.setItemType(itemType);

            // блок обработки переданной иконки
            try
            {
                String icon = childNode.getAttribute("icon");

                // An icon starting with "http" is used as it is. Otherwise "contract" is tried
                // first as webroot/img/contract and then as webroot/img/contract.png, giving
                // "img/contract.png" if only the second is a regular file.
                if (Utils.notEmptyString(icon))
                {
                    if (icon.startsWith("http"))
                    {
                        dashboardItem.setIcon(icon);
                    }
                    else
                    {
                        Path iconPath = Paths.get("webroot", "img", icon);

                        // сначала проверяем иконку по имени как есть
                        if (Files.exists(iconPath) && Files.isRegularFile(iconPath))
                        {
                            dashboardItem.setIcon("img/" + icon);
                        }
                        else
                        {
                            iconPath = Paths.get("webroot", "img", icon + ".png");

                            // тут уже сработает, если передана иконка без расширения
                            if (Files.exists(iconPath) && Files.isRegularFile(iconPath))
                            {
                                dashboardItem.setIcon("img/" + icon + ".png");
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            // Only folders receive a key and children; their sub-items are filled by recursion
            // into the same builder.
            if (isGroup)
            {
                dashboardItem.setKey(childNode.getAttribute("key"));

                buildDashboardList(childNode, dashboardItem.getSubItems());
            }
            else
            {
                String moduleName = childNode.getAttribute("moduleName");
                dashboardItem.setAction(childNode.getAttribute("action"));
                dashboardItem.setModule(moduleName);

                // Plugin pages take their id from the module cache by package name; other pages
                // parse the moduleId attribute, using 0 when it is missing or not a number.
                if(moduleName.startsWith("ru.seltevo.bgbilling.plugins"))
                {
                    dashboardItem.setModuleId(ModuleCache.getInstance().getPluginId(moduleName));
                }
                else
                {
                    dashboardItem.setModuleId(Utils.parseInt(childNode.getAttribute("moduleId"), 0));
                }
            }

            dashboardItems.add(dashboardItem);
        }
    }

    /**
     * Returns the request parameter, or the default only when the parameter is absent.
     */
    private static String getParameter(HttpServletRequest request, String name, String defaultValue)
    {
        String value = request.getParameter(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Writes a contract's id, title, comment, balance mode and fc onto the element; the title
     * appears twice, under "contract" and under "title".
     */
    private static void addContractDataToXML(Element el, Contract contract)
    {
        el.setAttribute("id", String.valueOf(contract.getId()));
        el.setAttribute("contract", contract.getTitle());
        el.setAttribute("title", contract.getTitle());
        el.setAttribute("comment", contract.getComment());
        el.setAttribute("balance_mode", String.valueOf(contract.getBalanceMode()));
        el.setAttribute("fc", String.valueOf(contract.getFc()));
    }
}
