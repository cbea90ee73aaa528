/*
 * Base servlet with helpers that request executors share: finding action classes from a module
 * name, mode and class name, reading credentials, recording error status, reading the module id
 * from the path or a parameter, turning path-style URLs into query parameters, and sending XML
 * that points at an XSLT stylesheet. init loads the Setup and logs the URL mapping. findAction and
 * sendXmlWithXSLTInstuction read that Setup, so init must run before them. Credentials and error
 * details are passed on as request attributes ("userName", "userPswd", "errorStatus") for later
 * handling of the same request, and setErrorStatus looks for the response object under the
 * "response" attribute.
 */
package ru.seltevo.bgbilling.kernel.base.server;

import seltevo.billing.server.ApplicationModule;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

public abstract class CommonExecutor extends HttpServlet
{
    /**
     * Created lazily by getLogger from getClass(), so each subclass logs under its own class name,
     * not CommonExecutor's.
     */
    private Logger logger;

    public static final String TRANSFORMER_PARAMETERS    = "seltevo.billing.server.transformer.parameters";

    /**
     * Assigned in init and null until then, so findAction and sendXmlWithXSLTInstuction depend on
     * init having run.
     */
    protected Setup                                       setup;

    protected ServletContext                              servletContext;

    protected final XSLManager                            xslManager        = XSLManager.getInstance();

    /**
     * Used both for the response content type and for XML serialization, so the declared encoding
     * matches the bytes written.
     */
    protected final String                                CHARSET            = "UTF-8";

    protected CommonExecutor()
    {
    }

    @Override
    public void init() throws ServletException
    {
        // The base init runs first so the servlet configuration is in place before Setup is loaded
        // and the mapping is logged.
        super.init();
        this.setup = Setup.getSetup();

        // Информация о WebServlet аннотации
        for(Annotation annotation : this.getClass().getAnnotations())
        {
            // Only a WebServlet annotation is logged; its URL patterns are joined into a form such
            // as [/a; /b].
            if(annotation.annotationType().equals(WebServlet.class))
            {
                WebServlet webServlet = (WebServlet)annotation;
                StringBuilder urlPatterns = new StringBuilder("[");
                for(String urlPattern : webServlet.urlPatterns())
                {
                    // A length of 1 means only the opening bracket has been written, so no
                    // separator goes before the first pattern.
                    if (urlPatterns.length() > 1)
                    {
                        urlPatterns.append("; ");
                    }
                    urlPatterns.append(urlPattern);
                }
                urlPatterns.append("]");
                getLogger().info("Add mapping: " + this.getClass().getName() + " to " + urlPatterns.toString());
            }
        }
    }

    /**
     * Returns the first class found for mode + className, or null if none is found; any exception
     * in the lookup is logged and also gives null. For module inet, mode "" and className Foo, a
     * setup key "dynaction:inet.Foo" wins outright and its class is loaded through
     * DynamicClassManager. Without that key, candidate packages are tried in a fixed order.
     */
    protected Class<?> findAction(String module, String mode, String className)
    {
        Class<?> action = null;
        try
        {
            String dynaction = setup.get("dynaction:" + module + "." + mode + className);
            if(dynaction != null)
            {
                getLogger().info(String.format("load dynaction class for /%s/%s/%s: %s...", module, mode, className,
                        dynaction));
                action = DynamicClassManager.getInstance().loadClass(dynaction);
            }
            else
            {
                // The servlet context attribute installed_modules_map maps a module name to its
                // server package prefix.
                @SuppressWarnings("unchecked")
                Map<String, String> modulesMap = (Map<String, String>)getServletContext().getAttribute("installed_modules_map");

                String modulePackServer = modulesMap.get(module);

                // Plugins are looked up only when the module has no entry in the installed-modules
                // map.
                if(modulePackServer == null)
                {
                    BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(module);
                    if(plugin != null)
                    {
                        modulePackServer = plugin.getPackServer();
                    }
                    // Both plugin lookups run, so a plugin registered under the fully qualified
                    // "ru.seltevo.bgbilling.plugins." name replaces the package found by the short
                    // name.
                    plugin = BGPluginManagerServer.getManager().getPlugin("ru.seltevo.bgbilling.plugins." + module);
                    if(plugin != null)
                    {
                        modulePackServer = plugin.getPackServer();
                    }
                }

                // Each Class.forName failure is swallowed so that the next candidate package is
                // tried; the first class that loads ends the search.
                if(modulePackServer != null)
                {
                    try
                    {
                        // Example: package prefix p, mode "" and className Foo give p.action.Foo.
                        action = Class.forName(modulePackServer + ".action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                // The fallbacks run in this order: seltevo.billing.server.<module>.action,
                // ru.seltevo.bgbilling.modules.<module>.server.action, then .api.server.action,
                // then <module>.server.action, then
                // ru.seltevo.bgbilling.kernel.<module>.server.action.
                if(action == null)
                {
                    try
                    {
                        action = Class.forName("seltevo.billing.server." + module + ".action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                if(action == null)
                {
                    try
                    {
                        action = Class.forName("ru.seltevo.bgbilling.modules." + module + ".server.action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                if(action == null)
                {
                    try
                    {
                        action = Class.forName("ru.seltevo.bgbilling.modules." + module + ".api.server.action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                if(action == null)
                {
                    try
                    {
                        action = Class.forName(module + ".server.action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                if(action == null)
                {
                    try
                    {
                        action = Class.forName("ru.seltevo.bgbilling.kernel." + module + ".server.action." + mode + className);
                    }
                    catch (Exception e)
                    {}
                }

                // As a last resort, <package>.Module is instantiated as an ApplicationModule and
                // each package it declares is tried in turn; a null package array skips this step.
                if(action == null && modulePackServer != null)
                {
                    ApplicationModule am = Utils.newInstance(modulePackServer + ".Module", ApplicationModule.class);
                    String[] packs = am.getServerPackages();
                    if(packs != null)
                    {
                        for (String pack : packs)
                        {
                            try
                            {
                                action = Class.forName(pack + ".action." + mode + className);
                                // Reached only when forName succeeded, since a failure jumps to
                                // the catch and the loop goes on to the next package.
                                break;
                            }
                            catch (Exception e)
                            {}
                        }
                    }

                }
            }
        }
        catch(Exception ex)
        {
            // Errors are logged rather than thrown, so callers see only a null result.
            logError(ex);
        }

        return action;
    }

    /**
     * Попытаться определить имя пользователя и пароль.
     * Если на уровне аутентификации веб сервера не требуется каждый раз вводить логин-пароль (например Basic), то его можно указать в запросе в параметре "user" и "pswd"
     * @param request
     */
    protected void getLoginAndPassword(HttpServletRequest request)
    {
        String userName = null;
        String userPswd = null;

        String authorization = request.getHeader("Authorization");
        if(authorization != null && authorization.startsWith("Basic "))
        {
            // Strips the 6-character "Basic " prefix; what remains is Base64 of name:password and
            // is decoded as UTF-8.
            authorization = authorization.substring(6).trim();
            String unencoded = Base64.decodeUTF8(authorization);
            int colon = unencoded.indexOf(':');
            // colon > 0 requires a non-empty name, and everything after the first colon is the
            // password: "bob:a:b" gives name bob and password a:b, and "bob:" gives an empty
            // password.
            if(colon > 0)
            {
                try
                {
                    userName = unencoded.substring(0, colon);
                    userPswd = unencoded.substring(colon + 1);
                }
                catch(Exception ex)
                {
                    userName = null;
                    userPswd = null;
                    logError(ex);
                }
            }
        }

        // User
        if(userName == null)
        {
            String value = request.getParameter("user");
            if(value != null)
            {
                userName = value;
            }
        }

        if(userPswd == null)
        {
            String value = request.getParameter("pswd");
            if(value != null)
            {
                userPswd = value;
            }
        }

        if(userName != null)
        {
            request.setAttribute("userName", userName);
        }

        if(userPswd != null)
        {
            request.setAttribute("userPswd", userPswd);
        }
    }

    /**
     * Marks the XML root as an error and records the message for the rest of the request. The
     * errorStatus attribute holds {errcode, msg}, and a response stored under the "response"
     * attribute gets the message, Base64-encoded as UTF-8, in the bgbilling-error header.
     */
    protected static void setErrorStatus(HttpServletRequest request, Element rootNode, String msg)
    {
        if (msg == null)
        {
            msg = "Неизвестная ошибка ...";
        }

        // Masking with 0xFFFFFFFFL reads the hash as unsigned, so the code is never negative: a
        // hash of -1 becomes 4294967295. Equal messages always give the same code.
        String errcode = String.valueOf(msg.hashCode() & 0xFFFFFFFFL);

        rootNode.setAttribute("status", "error");
        rootNode.setAttribute("errcode", errcode);
        XMLUtils.createTextNode(rootNode, msg);

        request.setAttribute("errorStatus", new Object[] {errcode, msg});

        // Failures while setting the header are ignored, so the XML error status is still
        // delivered.
        try
        {
            HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
            if(response != null)
            {
                response.setHeader("bgbilling-error", Base64.encodeUTF8(msg));
            }
        }
        catch (Exception ex)
        {}
    }

    /**
     * A blank or missing backUrl leaves any stored value as it is; getSession creates a session if
     * none exists.
     */
    protected static void rememberBackUrl(HttpServletRequest request)
    {
        String backUrl = request.getParameter("backUrl");
        if (!Utils.isEmptyString(backUrl))
        {
            request.getSession().setAttribute("backUrl", backUrl);
        }
    }

    /**
     * Получить параметр запроса, проверить наличие через запрос во всех параметрах из списка
     * params
     * @return значение первого найденного параметра или defaultStr
     */
    protected static String getRequestParameters(String defaultStr, HttpServletRequest request, String... params)
    {
        // Names are checked in order and the first non-null value wins, even an empty string. For
        // the names cid and contractId, with only contractId=7 sent, the result is 7.
        String result = null;
        for(String param : params)
        {
            if((result = request.getParameter(param)) != null)
            {
                break;
            }
        }
        return result == null ? defaultStr : result;
    }

    /**
     * Builds one "name => value" line per parameter for logging. Only the first value of a
     * multi-valued parameter appears, and user and pswd are left out unless logUserPassword is
     * true.
     */
    protected static String getQueryString(HttpServletRequest request, boolean logUserPassword)
    {
        StringBuffer txt = new StringBuffer();
        for(Enumeration<?> en = request.getParameterNames(); en.hasMoreElements();)
        {
            String name = (String) en.nextElement();
            if(!logUserPassword && ("user".equals(name) || "pswd".equals(name)))
            {
                continue;
            }
            txt.append(name).append(" => ").append(request.getParameter(name)).append("\n");
        }

        return txt.toString();
    }

    protected void sendXmlWithXSLTInstuction(HttpServletRequest request, HttpServletResponse response, Document doc,
            String xsltFile) throws Exception
    {
        StringBuilder xslt = new StringBuilder(60);
        // Secure requests use web.xslt.https, falling back to web.xslt and then the built-in
        // address. The file name is appended directly, so the configured base is expected to end
        // with a slash, as the default does.
        if(request.isSecure())
        {
            xslt.append(setup.getPathProperty("web.xslt.https", setup.getPathProperty("web.xslt",
                    "http://127.0.0.1:8080/bgbilling/xsl/")));
        }
        else
        {
            xslt.append(setup.getPathProperty("web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/"));
        }
        xslt.append(xsltFile);
        response.setContentType("text/xml; charset=" + CHARSET);

        PrintWriter out = response.getWriter();

        // The xml-stylesheet processing instruction must come before the root element for the
        // client to apply the stylesheet.
        doc.insertBefore(
                doc.createProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + xslt + "\""),
                doc.getDocumentElement());
        XMLUtils.serialize(doc, new StreamResult(out), CHARSET, true);

        out.flush();
        // Closing the writer ends the response body, so nothing can be written to it after this
        // call.
        out.close();
    }

    /**
     * Tries the second path segment first, then the module looked up by servlet path name, then
     * the mid parameter if the id is still 0. A final value of 0 or below throws
     * BGMessageException.
     */
    protected static int getModuleId(HttpServletRequest request) throws BGMessageException
    {
        int moduleId = 0;

        String pathInfo = request.getPathInfo();
        if(pathInfo != null)
        {
            // The leading slash gives an empty first element, so /5/list splits to "", "5", "list"
            // and params[1] is 5; "/" splits to no elements and gives 0.
            String[] params = Pattern.compile("/").split(pathInfo);

            switch (params.length)
            {
            case 0:
            case 1:
            {
                moduleId = 0;
                break;
            }
            default:
            {
                moduleId = Utils.parseInt(params[1], 0);
            }
            }
        }
        else
        {
            // With no path info, the servlet path without its leading slash is taken as the module
            // name: /inet gives inet.
            moduleId = ModuleManager.getModuleIdByName(request.getServletPath().substring(1));
        }

        if(moduleId == 0)
        {
            moduleId = Utils.parseInt(request.getParameter("mid"));
        }
        if(moduleId <= 0)
        {
            throw new BGMessageException("Invalid URL: 'moduleId' missing! [pathInfo = " + pathInfo
                    + "]");
        }

        return moduleId;
    }

    /**
     * Перенаправляет запрос вида /module/mid/action/operation/contractId на URL с параметрами запроса.
     * 
     * @return true, если выполнено перенаправление
     * @throws IOException
     */
    protected boolean redirectByPath(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String pathInfo = request.getPathInfo();
        if(pathInfo != null)
        {
            String[] paths = pathInfo.split("/");

            // A first segment of one letter from m, p, b, d or u, optionally followed by digits
            // (such as m5), is left to the caller: there is no redirect and the method returns
            // false.
            if(paths != null && paths.length > 1 && paths[1].matches("^[mpbdu]\\d*$"))
            {
                return false;
            }

            StringBuilder path = new StringBuilder(request.getServletContext().getContextPath()
                    + request.getServletPath());
            buildPath(path, 1, "?module=", paths);
            buildPath(path, 2, "&mid=", paths);
            buildPath(path, 3, "&action=", paths);
            buildPath(path, 4, "&operation=", paths);
            buildPath(path, 5, "&contractId=", paths);

            if(request.getQueryString() != null)
            {
                path.append("&").append(request.getQueryString());
            }

            response.sendRedirect(path.toString());
            return true;
        }
        return false;
    }

    /**
     * Appends the name and the segment only when that segment exists, so a shorter path just gives
     * fewer parameters.
     */
    protected void buildPath(StringBuilder path, int index, String name, String[] paths)
    {
        if(paths.length > index)
        {
            path.append(name).append(paths[index]);
        }
    }

    protected Logger getLogger()
    {
        if(logger == null)
        {
            logger = LoggerFactory.getLogger(getClass());
        }
        return logger;
    }

    /**
     * Logs the exception message together with its stack trace at error level.
     */
    protected void logError(Exception ex)
    {
        getLogger().error(ex.getMessage(), ex);
    }
}
