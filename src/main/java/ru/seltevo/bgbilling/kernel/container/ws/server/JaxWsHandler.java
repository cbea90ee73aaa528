/*
 * Hosts module SOAP endpoints under /executer/ URLs and finds each endpoint class either from a
 * setup override or from class-name conventions. An inbound SOAP handler copies the request
 * message and any auth header credentials into application-scope context properties. invoke reads
 * those properties, falls back to HTTP Basic credentials or a Subject cached in the session, and
 * resolves the user. It then finds a contract id in the body, maps the arguments by WebParam name
 * and looks up the module action. Next it checks permission when enabled, writes a query-log row,
 * and only then delegates to the superclass invoke. The check and log flags are re-read whenever a
 * module configuration change event fires.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.util.FileUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

/**
 * invoke depends on the inner handler having stored "message", "user" and "pswd" in the message
 * context before the endpoint call is dispatched.
 */
public class JaxWsHandler
        extends AbstractJaxWsHandler {
    /**
     * Registered through setHandlers. It records credentials from inbound messages, may add a
     * header element to outbound ones, and always returns true, so it never stops the chain.
     */
    public class ServiceAuthenticationSOAPHandler
            implements SOAPHandler<SOAPMessageContext> {
        @Override
        public Set<QName> getHeaders() {
            // Returning null declares no header QNames that this handler claims to understand.
            return null;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            // Faults pass through unchanged.
            return true;
        }

        /**
         * Основной метод обмена сообщениями.
         */
        @Override
        public boolean handleMessage(SOAPMessageContext messageContext) {
            try {
                // Unboxing assumes the runtime always sets this property; false means a request
                // arriving at the server.
                Boolean outbound = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
                if (!outbound.booleanValue()) {
                    SOAPMessage soapMessage = messageContext.getMessage();
                    // APPLICATION scope is what lets invoke read this property through its
                    // MessageContext; with the default handler scope the endpoint side would not
                    // see it.
                    messageContext.put("message", soapMessage);
                    messageContext.setScope("message", MessageContext.Scope.APPLICATION);

                    SOAPEnvelope se = soapMessage.getSOAPPart().getEnvelope();
                    SOAPHeader sh = se.getHeader();
                    // An envelope without a header gives null here, and the loop below is then
                    // skipped. If several auth elements are present, the last one wins.
                    NodeList nodes = sh != null ? sh.getChildNodes() : null;
                    int size = nodes != null ? nodes.getLength() : 0;
                    for (int i = 0; i < size; i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE && "auth".equals(node.getNodeName())) {
                            Element e = (Element) node;
                            // getAttribute returns an empty string rather than null for an absent
                            // attribute. An auth element without pswd therefore still counts as
                            // supplied credentials and reaches login with an empty password.
                            messageContext.put("user", e.getAttribute("user"));
                            messageContext.put("pswd", e.getAttribute("pswd"));

                            messageContext.setScope("user", MessageContext.Scope.APPLICATION);
                            messageContext.setScope("pswd", MessageContext.Scope.APPLICATION);
                        }
                    }
                } else {
                    // Outbound response: when this call yields a non-null string, it is appended
                    // to the header as a "message" element in the service namespace; otherwise the
                    // response is not changed.
                    String msg = FileUtils.getInstance().normalize0();
                    if (msg != null) {
                        //<soap:Header>
                        SOAPEnvelope se = messageContext.getMessage().getSOAPPart().getEnvelope();
                        SOAPHeader sh = se.getHeader();
                        if (sh == null) {
                            // A response with no header gets one, so the element has somewhere to
                            // go.
                            sh = se.addHeader();
                        }

                        SOAPFactory soapFactory = SOAPFactory.newInstance();
                        SOAPElement auth = soapFactory.createElement("message", "", "http://ws.base.kernel.bgbilling.seltevo.ru/");
                        auth.setTextContent(msg);

                        sh.addChildElement(auth);
                    }
                }
            } catch (SOAPException ex) {
                // A SAAJ error is only logged; returning true below still lets the message
                // continue.
                logError(ex);
            }

            return true;
        }
    }

    /**
     * Chosen once in the constructor; the config listener does not refresh it, unlike the two
     * flags.
     */
    final String loginContextName;

    public JaxWsHandler(ServletContext ctx)
            throws BGException {
        super(ctx);

        Logger logger = LogManager.getLogger("com.sun.xml.ws.server.sei.EndpointMethodHandler");
        // Sets that JAX-WS logger to OFF, so nothing it emits is written.
        Configurator.setLevel(logger.getName(), Level.OFF);

        // A JVM-wide system property, so every SAAJ factory lookup in the process uses this meta
        // factory class.
        System.setProperty("jakarta.xml.soap.SAAJMetaFactory", "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");

        // Example: bgsecure.jaas.ldap=1 selects the JAAS context executer_ldap; any other value,
        // or none, selects executer.
        loginContextName = "1".equals(setup.get("bgsecure.jaas.ldap", null)) ? "executer_ldap" : "executer";
        // Any positive value enables the flag and zero or negative disables it. With no setting
        // the default 1 enables both the check and the log.
        requestCheckAuthorization = setup.getInt("bgsecure.check", 1)>0;
        requestLog = setup.getInt("bgsecure.log", 1)>0;

        // Подписываемся на событие изменения настроек параметров модуля
        EventProcessor.getInstance().addListener(
                new EventListener<ModuleConfigModifiedEvent>()
                {
                    @Override
                    public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx)
                            throws BGException
                    {
                        // Re-reads both flags on each module config change; they are volatile, so
                        // request threads see the new values.
                        requestCheckAuthorization = setup.getInt("bgsecure.check", 1)>0;
                        requestLog = setup.getInt("bgsecure.log", 1)>0;
                    }
                }, ModuleConfigModifiedEvent.class);

    }

    @Override
    protected String getUrlPatternName(ModuleKey mid, Class<?> implementorClass) {
        // Example: module inet, moduleId 3, service Foo gives /executer/inet/3/Foo. With moduleId
        // 0 the id segment is dropped, giving /executer/inet/Foo.
        return "/executer/" + mid.module + "/" + ((mid.moduleId > 0)?(mid.moduleId + "/"):"") + mid.service;
    }

    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey) {
        // A setup key dynservice:<module>.<service> names a class loaded through the dynamic class
        // manager. If that load fails, the error is logged and null is returned, with no fallback
        // to the naming conventions.
        String dynservice = Setup.getSetup().get("dynservice:" + moduleKey.module + "." + moduleKey.service);
        if (dynservice != null) {
            getLogger().debug("load dynservice class for /{}/{}: {}...", moduleKey.module, moduleKey.service, dynservice);
            try {
                return DynamicClassManager.getInstance().loadClass(dynservice);
            } catch (Exception ex) {
                logError(String.format("error load dynservice class %s", dynservice), ex);
                return null;
            }
        }

        // Without an override, the .server. package family is tried first and then
        // .server.service.; if neither yields a class, null is returned.
        try {
            return findEndpointClass(".server.", moduleKey.module, moduleKey.service);
        } catch (ClassNotFoundException ex) {
            try {
                return findEndpointClass(".server.service.", moduleKey.module, moduleKey.service);
            } catch (ClassNotFoundException ex2) {
            }
        }

        return null;
    }

    /**
     * Candidates are tried in order. For kernel,
     * ru.seltevo.bgbilling.kernel.base<prefix><service>Impl is tried first, otherwise
     * <module><prefix><service>Impl. After that come ru.seltevo.bgbilling.<module>... and then
     * ru.seltevo.oss.<module>... Only the last ClassNotFoundException propagates.
     */
    private Class<?> findEndpointClass(String prefix, String module, String service)
            throws ClassNotFoundException {
        try {
            try {
                if ("kernel".equals(module)) {
                    return Class.forName("ru.seltevo.bgbilling.kernel.base" + prefix + service + "Impl");
                } else {
                    return Class.forName(module + prefix + service + "Impl");
                }
            } catch (ClassNotFoundException ex) {
                return Class.forName("ru.seltevo.bgbilling." + module + prefix + service + "Impl");
            }
        } catch (ClassNotFoundException ex) {
            return Class.forName("ru.seltevo.oss." + module + prefix + service + "Impl");
        }
    }

    /**
     * Written by the constructor and the config listener, read by request threads.
     */
    volatile boolean requestCheckAuthorization;
    volatile boolean requestLog;

    final PermissionOfRoles permissionChecker = PermissionOfRoles.getInstance();

    /**
     * Выполнить основной вызов метода механизма ws.
     * <p>Включается логика работы по проверки разрешений
     * пользователя на выполнение метода {@link Method}
     * с параметрами {@link Object[]}
     */
    @Override
    protected <T> Object invoke(final String module, final String mid, Integer userId, final InstanceResolver<T> resolver,
                                final Class<T> clazz, final WebServiceContext wsc, final MessageContext mc, final Packet p,
                                final Method m, final Object[] args)
            throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // The session is fetched only if it already exists, never created, so without a session
        // nothing is cached between calls.
        HttpServletRequest httpServletRequest=(HttpServletRequest)mc.get(jakarta.xml.ws.handler.MessageContext.SERVLET_REQUEST);

        HttpSession httpSession = httpServletRequest!=null ? httpServletRequest.getSession(false) : null;
        Subject subject = httpSession != null ? (Subject) httpSession.getAttribute("subject") : null;
        // The userId argument is always overwritten here, with the session value or null.
        userId = httpSession != null ? (Integer)httpSession.getAttribute("user_id") : null;

        // No Subject in the session: credentials come first from the SOAP auth header stored by
        // the inbound handler, then from an HTTP Basic Authorization header.
        if (subject == null) {
            String user = (String) mc.get("user");
            String pswd = (String) mc.get("pswd");

            if (user == null || pswd == null) {
                String authorization = httpServletRequest.getHeader("Authorization");
                if (authorization != null && authorization.startsWith("Basic ")) {
                    // Authorization: Basic base64credentials
                    authorization = authorization.substring(6).trim();

                    String unencoded = Base64.decodeUTF8(authorization);
                    // Example: decoded text admin:pa:ss splits at the first colon into user admin
                    // and password pa:ss. A leading colon or no colon leaves the credentials
                    // unset.
                    int colon = unencoded.indexOf(':');
                    if (colon > 0) {
                        try {
                            user = unencoded.substring(0, colon);
                            user = Utils.charsetConvert(user, "UTF-8");

                            pswd = unencoded.substring(colon + 1);
                            pswd = Utils.charsetConvert(pswd, "UTF-8");
                        } catch (Exception ex) {
                            // A conversion failure clears both values, so the check below rejects
                            // the call.
                            user = null;
                            pswd = null;
                            logError(ex);
                        }
                    }
                }
            }

            if (user == null || pswd == null) {
                // Missing credentials surface as a LoginException wrapped in
                // InvocationTargetException, the checked type this method declares.
                throw new InvocationTargetException(new LoginException());
            }

            // login also stores the Subject and user id in an existing session, so later calls on
            // that session skip this block.
            subject = login(user, pswd, httpSession);
            userId = UserLoginModule.getUser(subject).getId();
        }

        QName serviceName = (QName) mc.get(MessageContext.WSDL_SERVICE);

        try {
            // Ищем в теле запроса идентификатор договора (cid/contractId),
            // чтобы проверить право пользователя на операцию в рамках этого договора

            SOAPMessage soapMessage = (SOAPMessage) mc.get("message");
            // Relies on the inbound handler having stored the request under "message".
            SOAPBody body = soapMessage.getSOAPBody();
            // Lookup order is the text of a cid element, then of a contractId element, then a
            // contractId or cid attribute; the first match anywhere in the body wins. Example:
            // <cid>42</cid> gives 42, and no match gives 0.
            Node nodecid = XMLUtils.selectNode(body, "//cid/text()");
            if (nodecid == null) {
                nodecid = XMLUtils.selectNode(body, "//contractId/text()");
            }
            if(nodecid==null) {
                nodecid = XMLUtils.selectNode(body, "//@contractId|//@cid");
            }
            int contractId = nodecid != null ? Utils.parseInt(nodecid.getNodeValue()) : 0;

            String service = serviceName.getLocalPart();
            String operation = m.getName();

            Map<String, Object> argsMap = null;
            try {
                // Parameter names come from the same-named method on the implementor's @WebService
                // interface. A missing interface or method makes the following calls throw, and
                // that ends up as the BGException below.
                Method mIface = getMethodByName(findInterfaceClass(service, clazz), operation);
                argsMap = getArgsMap(mIface, args);
            } catch (Exception ex) {
                throw new BGException("unknown error process method " + operation + " from ws-impl " + clazz, ex);
            }
            // A one-element array lets the callee replace the id. logRequest reads midRef[0]
            // afterwards, while the permission check below still receives the original mid.
            String[] midRef = new String[]{mid};
            ModuleAction moduleAction = FindAction.find(midRef, service, operation, argsMap);

            // If the check throws, users whose setting shows permit errors get the exception. For
            // all others invoke returns null, and neither the implementation nor the request log
            // runs.
            if (requestCheckAuthorization) {
                try {
                    permissionChecker.checkActionAllow(userId, mid, moduleAction, service, operation, contractId, argsMap);
                } catch (Exception ex) {
                    User user = UserMap.getUser(userId);
                    if (user.isShowActionsPermitErrors()) {
                        throw ex;
                    } else {
                        return null;
                    }
                }
            }
            // Logging happens before the implementation runs, so a call is logged even if the
            // implementation then fails.
            logRequest(httpServletRequest, userId, contractId, midRef, moduleAction, service, operation, body);
        } catch (SOAPException ex) {
            // Every failure in this block, including a rethrown permission error, reaches the
            // caller wrapped in InvocationTargetException.
            throw new InvocationTargetException(ex);
        } catch (Exception ex) {
            throw new InvocationTargetException(ex);
        }

        // Hands the resolved userId and Subject to the superclass overload, which performs the
        // actual call.
        return invoke(module, mid, userId, resolver, clazz, wsc, mc, p, m, args, subject);
    }

    /**
     * Writes one query-log row when logging is enabled and the user's config does not set
     * log.disabled. body may be a SOAPBody, a JsonNode or any other object, and each kind is
     * rendered differently into the query string.
     */
    protected void logRequest(final HttpServletRequest request, Integer userId, final int contractId, String[] midRef, ModuleAction moduleAction, final String service, final String operation, Object body)
            throws BGException
    {
        // Debug output only. When authorization checks are on, a missing action is not reported
        // here.
        if (!requestCheckAuthorization && moduleAction == null) {
            getLogger().debug("Action " + service + ":" + operation + " not found in dictionary for module " + midRef[0]);
        }
        User user = UserMap.getUser(userId);
        if (requestLog && !user.getConfigSetup().getBoolean("log.disabled", false)) {
            StringWriter sw = new StringWriter();
            // Without a known action, a service:operation line is written first, so the entry
            // still names what was called.
            if (moduleAction == null) {
                sw.append(service).append(":").append(operation).append("\n");
            }
            if(body instanceof SOAPBody soapBody) {
                getQueryString(sw, soapBody);
            } else if(body instanceof JsonNode) {
                sw.append(((JsonNode)body).toString());
            } else {
                sw.append(String.valueOf(body));
            }
            Date now = new Date();
            // The table name is derived from the current date, and a connection is taken for that
            // table. try-with-resources closes the connection after the write.
            try (Connection con=setup.getDBTrashOrMasterConnectionFromPool(BGSQueryLogDao.getTableName(now))) {
                // Without an action, the title Не указано and the id "0" are stored.
                boolean moduleActionNotNull = moduleAction!=null;
                BGSQueryLogEntry entry = BGSQueryLogEntry.builder()
                        .setUserId(userId)
                        .setRemoteAddr(ServletUtils.getIpFromHeader(request, setup))
                        .setContractId(contractId)
                        .setActionTitle(moduleActionNotNull ? moduleAction.getTitle() : "Не указано")
                        .setActionId(moduleActionNotNull ? moduleAction.getId() : "0")
                        .setQueryString(sw.toString())
                        .setModuleId(midRef[0])
                        .setContractTitle("")
                        .setUserName("")
                        .setModuleName("")
                        .build();
                new BGSQueryLogDao(con).log(entry, now);
            } catch(Exception ex) {
                // Any failure, including a database error, propagates as BGException, and invoke
                // wraps it, so the service call itself fails.
                throw new BGException(ex);
            }
        }
    }

    /**
     * Renders the children of the body's first child one per line as name => value. A child whose
     * only content is one text node prints that text; one with nested content or with attributes
     * other than a lone xmlns prints as serialized XML. Example: <login>admin</login> gives login
     * => admin.
     */
    protected void getQueryString(final StringWriter sw, final Node body) {
        // Выводим параметры тела запроса построчно в виде "имя => значение"
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // Omitting the declaration keeps each serialized child to its markup alone, without an
            // XML header in every line.
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");

            // If the body has no child, item(0) is null and this throws, so the catch below
            // serializes the whole body instead.
            NodeList nodeList = body.getChildNodes().item(0).getChildNodes();
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++) {
                Node node = nodeList.item(i);
                sw.write(node.getNodeName());
                sw.write(" => ");

                if (node.hasAttributes()) {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() == 1 && "xmlns".equals(attrs.item(0).getNodeName())) {
                        // единственный атрибут - объявление пространства имён, узел обрабатывается как простой
                    } else {
                        transformer.transform(new DOMSource(node), new StreamResult(sw));
                        sw.append('\n');

                        continue;
                    }
                }

                NodeList nodeList2 = node.getChildNodes();
                if (nodeList2.getLength() == 1) {
                    Node node2 = nodeList2.item(0);
                    if (node2.getNodeType() == Node.TEXT_NODE) {
                        sw.write(node2.getNodeValue());
                        sw.append('\n');

                        continue;
                    }
                }
                // Nested or empty elements fall through to full serialization.
                transformer.transform(new DOMSource(node), new StreamResult(sw));
                sw.append('\n');
            }
        } catch (Exception ex) {
            try {
                // On any failure the whole body is serialized in UTF-8, after whatever lines were
                // already written.
                XMLUtils.serialize(body, new StreamResult(sw), "utf-8", false);
            } catch (Exception e1) {
                sw.append("error serialize xml " + e1.toString());
            }
        }
    }

    /**
     * Authenticates against the JAAS context chosen in the constructor. When a session exists, it
     * stores user_id and subject there, the same attributes invoke reads on later calls.
     */
    private Subject login(String userName, String userPswd, HttpSession session) 
            throws InvocationTargetException 
    {
        try {
            Subject subject = UserLoginModule.auth(loginContextName, userName, userPswd);

            User user = UserLoginModule.getUser(subject);
            if (session != null) {
                session.setAttribute("user_id", user.getId());
                session.setAttribute("subject", subject);
            }

            return subject;
        } catch (FailedLoginException ex) {
            // FailedLoginException is mapped to a message for the caller. LDAP authentication and
            // communication causes, and the missing-LDAP-entry message, get fixed texts; other
            // failures keep their own message.
            if (ex.getCause() instanceof AuthenticationException) {
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP. Неправильный пароль?"));
            } else if (ex.getCause() instanceof CommunicationException) {
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP."));
            } else if ("Cannot find user's LDAP entry".equals(ex.getMessage())) {
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP."));
            } else {
                throw new InvocationTargetException(new FailedLoginException(ex.getLocalizedMessage()));
            }
        } catch (LoginException ex) {
            // Any other login failure is also reported as a FailedLoginException, again wrapped in
            // InvocationTargetException.
            throw new InvocationTargetException(new FailedLoginException(ex.getLocalizedMessage()));
        }
    }

    private Map<String, Object> getArgsMap(Method mIface, Object[] args) {
        int length = args.length;
        Map<String, Object> map = new HashMap<String, Object>(length);
        Annotation[][] paramsAnnotations = mIface.getParameterAnnotations();
        for (int i = 0; i < length && paramsAnnotations.length > i; i++) {
            Annotation[] paramAnnotations = paramsAnnotations[i];
            if (paramAnnotations.length == 1 && paramAnnotations[0] instanceof WebParam) {
                WebParam wp = (WebParam) paramAnnotations[0];
                map.put(wp.name(), args[i]);
            }
        }
        return map;
    }

    @Override
    protected void setHandlers(List<Handler> list) {
        // Puts the auth handler at the head of the list, before the superclass adds its own
        // handlers.
        list.add(new ServiceAuthenticationSOAPHandler());
        super.setHandlers(list);
    }

    protected Class<?> findInterfaceClass(String service, Class<?> implementorClass) {
        for (Class<?> iface : implementorClass.getInterfaces()) {
            WebService webService = iface.getAnnotation(WebService.class);
            if(webService!=null) {
                return iface;
            }
        }
        return null;
    }

    protected Method getMethodByName(Class<?> clazz, String name) {
        for (Method mc : clazz.getMethods()) {
            WebMethod webMethod = mc.getAnnotation(WebMethod.class);
            if (webMethod != null) {
                // An excluded method is never matched. A method with an operationName matches only
                // when its Java name equals that operationName and the requested name.
                if (webMethod.exclude()) {
                    continue;
                } else if (Utils.notEmptyString(webMethod.operationName())) {
                    if (mc.getName().equals(webMethod.operationName()) && mc.getName().equals(name)) {
                        return mc;
                    } else {
                        continue;
                    }
                }
            }
            if (mc.getName().equals(name)) {
                return mc;
            }
        }

        return null;
    }

    /**
     * Matches by name and parameter count only. Among overloads with equal counts, whichever
     * getMethods lists first is returned.
     */
    protected Method getMethodImpl(Class<?> clazz, Method ifaceMethod) {
        for (Method method : clazz.getMethods()) {
            if (method.getParameterCount() == ifaceMethod.getParameterCount()) {
                if (method.getName().equals(ifaceMethod.getName())) {
                    return method;
                }
            }
        }
        return null;
    }
}
