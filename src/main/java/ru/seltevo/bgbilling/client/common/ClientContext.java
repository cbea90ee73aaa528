/*
 * Holds the module, contract and customer state for calls to the billing server, and builds
 * requests, SOAP ports, cached web services and directories from that state. A per-thread stack,
 * driven by push, get and pop, lets nested code find the context it runs in. Ports come from the
 * inherited getPort at the active database's server URL and are cached per instance in
 * webServiceMap, while service objects go in a static map shared by every instance. Services using
 * newHandlerResolver get an inner handler that adds an auth header to outgoing messages and shows
 * server errors and messages from responses as dialogs on the Swing event thread.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.DBInfoManager;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.PortInfo;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSLinkedClient;
import ru.seltevo.bgbilling.kernel.directory.api.client.ClientDirectoryFactory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.TruncableDebugOutputStream;
import ru.seltevo.common.model.ContractIdable;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Result;

/**
 * Клиентский контекст выполнения веб-сервисов клиента.
 */
public class ClientContext
    extends WSClient
    implements WSLinkedClient, Cloneable, ContractIdable
{
    /**
     * Not final because the Package-based constructor replaces it with the module.id value from
     * the resource bundle.
     */
    private String module;
    private final int moduleId;
    private final int contractId;
    private String rb_name;
    private Document moduleDoc;
    private int objectId;

    // данные лицевого счета
    private int customerId;
    /**
     * The customer fields are copied only by the constructor that takes another context, or set
     * through the setters; the other constructors and clone leave them at 0 or null.
     */
    private long customerAccount;
    private JSONObject customer;

    /**
     * Per-instance cache of ports from getWebService, keyed by interface name, or by interface
     * name plus "_" and module id; clone starts with a new empty map.
     */
    private Map<String, Object> webServiceMap = new HashMap<>();

    private static final boolean debug;
    static
    {
        // Read once when the class loads, and only the exact string "true" turns on SOAP traffic
        // logging to System.err.
        debug = System.getProperty("bgbilling.transfer.debug", "false").equals("true");
    }

    /**
     * Each thread gets its own deque, and push, pop and get all work on its tail, so it acts as a
     * stack of nested contexts; a push left without a matching pop on the same thread stays on
     * that thread's deque.
     */
    static final ThreadLocal<Deque<ClientContext>> nestedContext = new ThreadLocal<Deque<ClientContext>>()
    {
        protected Deque<ClientContext> initialValue()
        {
            return new LinkedList<ClientContext>();
        }
    };

    public static void push(final ClientContext name)
    {
        nestedContext.get().offer(name);
    }

    public static void pop()
    {
        // On an empty deque pollLast returns null, so an unmatched pop does nothing.
        nestedContext.get().pollLast();
    }

    public static ClientContext get()
    {
        // Returns null when nothing has been pushed on the current thread.
        return nestedContext.get().peekLast();
    }

    /**
     * Возвращает контекст ядра.
     */
    public static ClientContext getKernelContext()
    {
        // A new instance on each call, with module "kernel", module id 0, and contract and object
        // ids of -1.
        return new ClientContext("kernel", 0, -1, -1, "");
    }

   /**
    * Создает контекст на основании предыдущего.
    * @param clientContext
    * @param module
    * @param moduleId
    * @param resourceBundleName
    */
    public ClientContext(ClientContext clientContext, String module, int moduleId, String resourceBundleName)
    {
        // The contract id, object id and customer data come from the given context; the module
        // document is looked up only when a resource bundle name is given, otherwise it stays
        // null.
        super(true);
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = clientContext.getContractId();
        this.rb_name = resourceBundleName;
        if(rb_name != null)
        {
            this.moduleDoc = (Document)ClientSetup.getInstance().getObject(rb_name);
        }
        this.objectId = clientContext.getObjectId();

        this.customer       = clientContext.getCustomer();
        this.customerId = clientContext.getCustomerId();
        this.customerAccount    = clientContext.getCustomerAccount();
    }
    /**
     * Создает контекст выполнения веб-сервисов клиента.
     * Документ модуля берется из настроек клиента по имени rb_name.
     * @param module
     * @param moduleId
     * @param contractId
     * @param objectId
     * @param rb_name
     */
    public ClientContext(String module, int moduleId, int contractId, int objectId, String rb_name)
    {
        super(true);
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.rb_name = rb_name;
        // Unlike the constructor above, this looks the document up in ClientSetup without checking
        // the name for null.
        this.moduleDoc = (Document)ClientSetup.getInstance().getObject(rb_name);
        this.objectId = objectId;
    }

    /**
     * Создает контекст выполнения веб-сервисов клиента с заданным документом модуля.
     * @param module
     * @param moduleId
     * @param contractId
     * @param rb_name
     * @param moduleDoc
     */
    public ClientContext(String module, int moduleId, int contractId, String rb_name, Document moduleDoc)
    {
        super(true);
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.rb_name = rb_name;
        this.moduleDoc = moduleDoc;
    }

    /**
     * Создает контекст выполнения веб-сервисов клиента.
     * Документ модуля загружается по имени rb_name.
     * @param module
     * @param moduleId
     * @param contractId
     * @param rb_name
     */
    public ClientContext(String module, int moduleId, int contractId, String rb_name)
    {
        super(true);
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.rb_name = rb_name;
        // Loads the document through ClientUtils.getModuleDoc instead of reading it from
        // ClientSetup.
        this.moduleDoc = ClientUtils.getModuleDoc(rb_name);
    }

    /**
     * Создает контекст выполнения веб-сервисов клиента.
     * Имя ресурса строится как имя пакета с суффиксом ".setup", из него берутся
     * идентификатор модуля (module.id) и документ модуля.
     * @param module
     * @param moduleId
     * @param contractId
     * @param objectId
     * @param pkg  - Java пакет модуля
     */
    public ClientContext(String module, int moduleId, int contractId, int objectId, Package pkg)
    {
        super(true);
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        // For package "a.b" the name is "a.b.setup". Any exception in the block is swallowed:
        // rb_name is already set, module keeps the passed value if the module.id lookup fails, and
        // moduleDoc stays null if its load fails.
        String rb_name = pkg.getName() + ".setup";
        if(rb_name != null)
        {
            try
            {
                this.rb_name = rb_name;
                this.module = ClientUtils.getValueFromResourceBundle(rb_name, "module.id");
                this.moduleDoc = ClientUtils.getModuleDoc(rb_name);
            }
            catch(Exception e)
            {
            }
        }
    }

    public String getModule()
    {
        return module;
    }
    public int getModuleId()
    {
        return moduleId;
    }

    public int getContractId()
    {
        return contractId;
    }
    public String getResourceBundleName()
    {
        return rb_name;
    }
    public Document getModuleDoc()
    {
        return moduleDoc;
    }
    /**
     * Copies only module, ids, bundle name and the same document reference; objectId and customer
     * data go back to defaults, and the port cache is not shared.
     */
    public ClientContext clone()
    {
        return new ClientContext(module, moduleId, contractId, rb_name, moduleDoc);
    }

    /**
     * Pre-fills module, module id, action and contract id from this context, so callers add only
     * action-specific parameters.
     */
    public Request newRequest(String action)
    {
        Request req = new Request();
        req.setModule(module);
        req.setModuleId(moduleId);
        req.setAction(action);
        req.setContractId(contractId);
        return req;
    }

    public Document getDocument(Request req)
    {
        return TransferManager.getDocument(req);
    }

    public InputStream getInputStream(Request req)
    {
        return TransferManager.getInputStream(req);
    }

    /**
     * Выполняет запрос на сервер и возвращает разобранную стандартную часть ответа с результами,
     * используя соответствующие Result аннотации.
     * @param req
     * @param clazz
     */
    public <K> Result<K> getResponseResult(Request req, Class<K> clazz)
    {
        try
        {
            Document doc = TransferManager.getDocument(req);
            if (!ClientUtils.checkStatus(doc))
                return null;
            try
            {
                Element node = XMLUtils.selectElement(doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']");
                if(node == null)
                {
                    return null;
                }
                Unmarshaller unmarshaller = JAXBContext.newInstance(clazz, Result.class).createUnmarshaller();
                JAXBElement<Result> res = unmarshaller.unmarshal(new DOMSource(node), Result.class);
                return res.getValue();
            }
            catch (JAXBException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
                return null;
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
            return null;
        }
    }

    protected void status(String status, String message)
    {
        // Only "error" and "message" produce a dialog; any other status is ignored.
        if (status.equals("error"))
            ClientUtils.showErrorMessageDialog(message);
        else if (status.equals("message"))
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
    }

    public <T> T getPort(Class<T> iface)
    {
        // Uses the URL of the currently active database and this context's module id; the
        // two-argument overload differs only in taking the module id as a parameter.
        return getPort(DBInfoManager.getManager().getActiveDBInfo().getDbServerURL(), iface, null, moduleId);
    }

    @Override
    public <T> T getPort(Class<T> iface, int moduleId)
    {
        return getPort(DBInfoManager.getManager().getActiveDBInfo().getDbServerURL(), iface, null, moduleId);
    }

    /**
     * Получает реализацию указанного веб-сервиса. Если ранее получали данный сервис, то возвращается ранее полученная реализация сервиса.
     * @param clazz интерфейс сервиса
     * @param moduleId идентификатор модуля
     * @return реализация веб-сервиса
     */
    public <T> T getWebService(Class<T> clazz,  int moduleId)
    {
        // For interface com.x.Foo and module 3 the key is "com.x.Foo_3", so it never clashes with
        // the bare-name key of the one-argument overload. A null port is stored but still fails
        // the null check next time, so getPort is called again.
        String key = clazz.getName() + "_" + moduleId;
        T webService = (T)webServiceMap.get(key);
        if (webService == null)
        {
            webService = getPort(clazz, moduleId);
            webServiceMap.put(key, webService);
        }
        return webService;
    }

    /**
     * Получает реализацию указанного веб-сервиса. Если ранее получали данный сервис, то возвращается ранее полученная реализация сервиса.
     * @param clazz интерфейс сервиса
     * @return реализация веб-сервиса
     */
    public <T> T getWebService(Class<T> clazz)
    {
        // Keyed by the bare interface name, so ports for this context's own module id are cached
        // apart from those from the two-argument overload.
        T webService = (T)webServiceMap.get(clazz.getName());
        if (webService == null)
        {
            webService = getPort(clazz);
            webServiceMap.put(clazz.getName(), webService);
        }
        return webService;
    }

    public HandlerResolver newHandlerResolver(final Service webService)
    {
        return new HandlerResolver()
        {
            @Override
            public List<Handler> getHandlerChain(PortInfo portInfo)
            {
                // Builds a new list on each call, holding one authentication handler bound to the
                // given service.
                List<Handler> result = new ArrayList<Handler>();
                result.add(new ServiceAuthenticationSOAPHandler(webService));
                return result;
            }
        };
    }

    /**
     * SOAP handler that signs each outgoing message with the active database's credentials, logs
     * traffic when debug is on, and turns server errors and messages in responses into dialogs.
     */
    class ServiceAuthenticationSOAPHandler
        implements SOAPHandler<SOAPMessageContext>
    {
        private final Service service;
        ServiceAuthenticationSOAPHandler(Service service)
        {
            this.service = service;
        }

        @Override
        public Set<QName> getHeaders()
        {
            return null;
        }
        @Override
        public void close(MessageContext context)
        {

        }
        @Override
        public boolean handleFault(SOAPMessageContext context)
        {
            // Dumps the whole fault message to System.err, and returns true so fault processing
            // goes on to the other handlers.
            try
            {
                context.getMessage().writeTo(System.err);
                System.err.println();
            }
            catch (SOAPException | IOException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return true;
        }

        @Override
        public boolean handleMessage(SOAPMessageContext context)
        {
            try
            {
                // True when the message is a request being sent, false when it is a response being
                // received.
                boolean outbound = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
                if (outbound)
                {
                    QName operation = (QName) context.get(MessageContext.WSDL_OPERATION);
                    if(debug)
                    {
                        System.err.println();
                        System.err.println(service.getWSDLDocumentLocation() + " -> " + context.get(MessageContext.WSDL_SERVICE) + (operation != null ? ":" + operation.getLocalPart() : ""));
                        // сообщения с вложениями и вызовы файловых методов не логируются
                        if (context.getMessage().countAttachments() == 0 && (operation == null || !operation.getLocalPart().contains("File")))
                        {
                            int debugMessageMaxLength = Utils.parseInt(System.getProperty("debug.message.max.length", "1500"), 1500);
                            TruncableDebugOutputStream os = new TruncableDebugOutputStream(debugMessageMaxLength);
                            context.getMessage().writeTo(os);

                            System.err.print("-> [l=" + os.getTotalLength() + "] ");
                            System.err.print(os.getString());

                            if(os.getTotalLength() > debugMessageMaxLength)
                            {
                                System.err.print("...");
                            }
                            System.err.println();

                            // The start time is stored only when the body is logged; otherwise the
                            // response log shows a time of 0.
                            context.put("_reqStartTime", Long.valueOf(System.currentTimeMillis()));
                        }
                    }

                    // This runs for every outgoing message, whether or not debug is on.
                    DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();

                    SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
                    SOAPHeader sh = se.getHeader();
                    // Some envelopes have no header, so one is created before the auth element is
                    // added.
                    if (sh == null)
                        sh = se.addHeader();

                    SOAPFactory soapFactory = SOAPFactory.newInstance();

                    // The element carries the user and pswd attributes of the database that is
                    // active when the message is sent, not when the port was created.
                    SOAPElement auth = soapFactory.createElement("auth", "", "http://ws.base.kernel.bgbilling.seltevo.ru/");
                    auth.setAttribute("user", dbInfo.getDbServerLogin());
                    auth.setAttribute("pswd", dbInfo.getDbServerPassword());
                    sh.addChildElement(auth);
                }
                else
                {
                    if(debug)
                    {
                        if (context.getMessage().countAttachments() == 0)
                        {
                            Long reqStartTime = (Long)context.get("_reqStartTime");
                            // Elapsed seconds, e.g. a start 2350 ms earlier prints t=2.35.
                            long reqElapsedTime = reqStartTime != null ? System.currentTimeMillis() - reqStartTime.longValue() : 0;

                            int debugMessageMaxLength = Utils.parseInt(System.getProperty("debug.message.max.length", "1500"), 1500);
                            TruncableDebugOutputStream os = new TruncableDebugOutputStream(debugMessageMaxLength);
                            context.getMessage().writeTo(os);
                            System.err.print("<- [l=" + os.getTotalLength() + ",t=" + (reqElapsedTime/1000.0) + "] ");
                            System.err.print(os.getString());

                            if(os.getTotalLength() > debugMessageMaxLength)
                            {
                                System.err.print("...");
                            }
                            System.err.println();
                        }
                    }

                    // The server can send errors and messages in the bgbilling-error and
                    // bgbilling-message HTTP headers, each as a list of values.
                    Map<?,?> map = (Map<?,?>)context.get(MessageContext.HTTP_RESPONSE_HEADERS);
                    Object message = map.get("bgbilling-error");
                    if(message != null)
                    {
                        List<?> messageList = (List<?>)message;
                        // The handler may run on a non-Swing thread, so dialogs are scheduled on
                        // the event thread; each value gets its own dialog.
                        SwingUtilities.invokeLater( () -> {
                            for(Object m : messageList)
                            {
                                ClientUtils.showErrorMessageDialog(String.valueOf(m));
                            }
                        });
                    }

                    message = map.get("bgbilling-message");
                    if(message != null)
                    {
                        List<?> messageList = (List<?>)message;
                        SwingUtilities.invokeLater( () -> {
                            for(Object m : messageList)
                            {
                                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), String.valueOf(m), "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }

                    SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
                    SOAPHeader sh = se.getHeader();

                    // Each child element of the SOAP header whose node name is exactly "message"
                    // is shown as an information dialog with its text.
                    if(sh != null)
                    {
                        NodeList nodes = sh.getChildNodes();
                        int size = nodes.getLength();
                        for(int i = 0; i < size; i++)
                        {
                            Node node = nodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE)
                            {
                                if ("message".equals(node.getNodeName()))
                                {
                                    // Copied into a local for the lambda, so the value does not
                                    // depend on the DOM node after the handler returns.
                                    String msg  = String.valueOf(node.getTextContent());
                                    SwingUtilities.invokeLater( () -> {
                                        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                                    });
                                }
                            }
                        }
                    }
                }
            }
            catch(SOAPException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            catch(IOException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            // Returns true even after a SOAP or I/O error, so an error in the handler only shows a
            // dialog and the message goes on through the chain.
            return true;
        }
    }

    public <K extends Id> Directory<K> getDirectory(Class<K> clazz, int moduleId) throws BGException
    {
        return ClientDirectoryFactory.newDirectory(this, clazz, moduleId , true);
    }

    public <K extends Id> Directory<K> getDirectory(Class<K> clazz) throws BGException
    {
        // Uses this context's module id; the overload above takes it as an argument.
        return ClientDirectoryFactory.newDirectory(this, clazz, moduleId , true);
    }

    /**
     * Получает порт веб-сервиса в фоновом потоке.
     * @param clazz интерфейс сервиса
     */
    public <T> Future<T> getPortFuture(final Class<T> clazz)
    {
        // getPort runs on a SwingWorker background thread, and the worker is returned as the
        // Future, so get() blocks until the port is ready and wraps any failure in an
        // ExecutionException. This path does not use or fill webServiceMap.
        SwingWorker<T, Void> worker = new SwingWorker<T, Void>()
        {
            @Override
            protected T doInBackground() throws Exception
            {
                return getPort(clazz);
            }

            @Override
            protected void done()
            {
            }
        };
        worker.execute();
        return worker;
    }

    public int getCustomerId()
    {
        return customerId;
    }
    public void setCustomerId( int customerId )
    {
        this.customerId = customerId;
    }
    public long getCustomerAccount()
    {
        return customerAccount;
    }
    public void setCustomerAccount( long customerAccount )
    {
        this.customerAccount = customerAccount;
    }
    public JSONObject getCustomer()
    {
        return customer;
    }
    public void setCustomer( JSONObject customer )
    {
        this.customer = customer;
    }
    public int getObjectId()
    {
        return objectId;
    }
    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
    }

    /**
     * Map contains web services by key, shared by all contexts.
     */
    private static Map<WSKey, WSService> serviceMap = new ConcurrentHashMap<WSKey, WSService>();
    /**
     * Both methods use the static serviceMap, so a service stored by one context is seen by every
     * other in the JVM; get returns null for an unknown key, and put replaces any entry with the
     * same key.
     */
    protected WSService getService(WSKey key)
    {
        return serviceMap.get(key);
    }
    protected void putService(WSKey key, WSService service)
    {
        serviceMap.put(key, service);
    }
}
