/*
 * Runs public actions and renders their result. doGet first tries path-based redirects and the two
 * "l" shortcuts, then falls through to doPost. doPost builds a DOM whose root "data" element
 * starts with status ok, stores it and the setup in request attributes, and calls doModule.
 * doModule finds and runs the action class chosen by the action and module parameters. The
 * contentType request attribute, which an action may change, then picks XML, JSP, JSON or HTML
 * output.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import seltevo.billing.server.Action;
import seltevo.billing.server.ActionResultContentType;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.CommonExecutor;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.pc.server.BGPCServlet;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Сервлет выполнения публичных действий
 */
@BGPCServlet
@WebServlet(name="pubexecuter", urlPatterns = {"/pubexecuter/*"})
public class PublicExecuter extends CommonExecutor {

     @Override
    public void init() {
        // Assigns the inherited setup field once; every request reads the same instance.
        setup = Setup.getSetup();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String l = request.getParameter("l");

        // Path-based redirects are tried before the "l" shortcuts.
        if (redirectByPath(request, response)) {
            return;
        }

        // Both shortcuts redirect to the same servlet with fixed action and module parameters, so
        // the action then runs through a fresh GET.
        if ("DoTransaction".equals(l)) {
            response.sendRedirect("pubexecuter?action=DoTransaction&module=contract.function");
            return;
        }

        if ("AccessRestore".equals(l)) {
            response.sendRedirect("pubexecuter?action=AccessRestore&module=contract.function");
            return;
        }

        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setAttribute("setup", setup);
        // The response and the current year are made available to the JSP pages as request
        // attributes.
        request.setAttribute("response", response);
        request.setAttribute("contextPath", setup.get("context.path", "/bgbilling"));

        GregorianCalendar gc = new GregorianCalendar();
        request.setAttribute("year", gc.get(Calendar.YEAR));

        rememberBackUrl(request);

        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element rootNode = doc.createElement("data");
            rootNode.setAttribute("status", "ok");
            rootNode.setAttribute("contextPath", setup.get("context.path",
            "/bgbilling"));

            doc.appendChild(rootNode);
            request.setAttribute("rootNode", rootNode);

            // jsp is passed as the default, together with the two parameter names contentType and
            // ct.
            String contentType = getRequestParameters(ActionResultContentType.jsp.toString(), request, "contentType", "ct");
            request.setAttribute("contentType", contentType);

            // Вызов работы действия
            doModule(request, response, rootNode);

            // Определить тип вывода данных
            contentType = (String) request.getAttribute("contentType");

            // Any value of debug, even an empty one, prints the whole document to standard output.
            if (request.getParameter("debug") != null) {
                System.out.println(XMLUtils.serializeToString(doc, false));
            }

            // The xslt attribute may have been set on the root by the action.
            if ("xml".equals(contentType)) {
                sendXmlWithXSLTInstuction(request, response, doc, rootNode.getAttribute("xslt"));
            } else if ("jsp".equals(contentType)) {
                // An action may choose the page; otherwise pubcontent.jsp under /WEB-INF/jspf is
                // used.
                String page = (String) request.getAttribute("page");
                request.getRequestDispatcher(
                        "/WEB-INF/jspf/" + (page != null ? page : "pubcontent.jsp")
                ).forward(request, response);
            } else if ("json".equals(contentType)) {
                try {
                    response.setContentType("application/json; charset=UTF-8");
                    // Expects the action to leave a JSONObject in the json attribute; if it is
                    // missing or of another type, the exception is only logged.
                    response.getWriter().print(((JSONObject) request.getAttribute("json")).toString());
                } catch (Exception ex) {
                    logError(ex);
                }
            } else if ("html".equals(contentType)) {
                String xslt = rootNode.getAttribute("xslt");
                // Without a stylesheet, a fixed HTML error text is written instead of the
                // transformed document.
                if (Utils.isEmptyString(xslt)) {
                    PrintWriter out = response.getWriter();
                    try {
                        out.write("<html>Error: XSLT file - not specified.</html>");
                    } finally {
                        out.flush();
                        out.close();
                    }
                } else {
                    // The year is added to the root so the stylesheet can read it.
                    rootNode.setAttribute("year", String.valueOf(new GregorianCalendar().get(Calendar.YEAR)));
                    xslManager.transformToResponse(response, xslt, new DOMSource(doc),
                            null, "text/html", null, false);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged here; any content type other than these four leaves the body
            // empty.
            logError(ex);
        }
    }

    protected void doModule(HttpServletRequest request, HttpServletResponse response, Element rootNode) throws Exception {
        String action = request.getParameter("action");
        // An empty or missing action falls back to Navigation.
        if (Utils.isEmptyString(action)) {
            action = "Navigation";
        }

        String module = request.getParameter("module");
        // A missing module falls back to admin.navigation but marks the result as an error, with
        // the text "module=null" in the root.
        if (module == null) {
            module = "admin.navigation";
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode("module=null"));
        }

        // Получение класса действия
        String className = "Action" + action.substring(0, 1).toUpperCase() + action.substring(1);
        // The "pub." argument is passed to findAction along with the module and class name.
        Class<?> actionClazz = findAction(module, "pub.", className);

        Action actionInstance = null;
        if (actionClazz == null) {
            // When no class is found, only the jspPage attribute is set; the root status stays as
            // it is.
            request.setAttribute("jspPage", "include/error.jsp");
        } else {

            if (Action.class.isAssignableFrom(actionClazz)) {
                try {
                    // Needs a public no-argument constructor; if construction fails, the catch
                    // below ends the method without changing the status.
                    actionInstance = actionClazz.asSubclass(Action.class).getConstructor().newInstance();
                    if (actionInstance != null) {
                        try {
                            actionInstance.init(setup, rootNode, request, response, servletContext);
                            actionInstance.doAction();
                        } catch (Exception ex) {
                            // Stores the error in the root and the request, then continues to the
                            // commit below.
                            setErrorStatus(request, rootNode, ex.getLocalizedMessage());
                            logError(ex);
                        } finally {
                            // Runs even when the action fails, so the work is committed and the
                            // connection is released; a failed commit is reported as an error.
                            try {
                                actionInstance.commit();
                            } catch (Exception ex) {
                                setErrorStatus(request, rootNode, ex.getLocalizedMessage());
                                logError(ex);
                            } finally {
                                actionInstance.freeConnection();
                            }
                        }

                        // Skips the log line after the action has run, commit and freeConnection
                        // included.
                        return;
                    } else {
                        getLogger().warn("Action NOT FOUND ! module:" + module + " class: " + className);
                    }
                } catch (Exception e) {
                }
            } else if (AbstractAction.class.isAssignableFrom(actionClazz)) {
                // webMode is null, and that same value is given both as the mode and to the
                // isEquals check that decides whether rootNode is passed.
                Object webMode = null;
                new ActionHandler().handle(actionClazz.asSubclass(AbstractAction.class), null, setup, webMode,
                        ActionResultContentType.jsp.isEquals(webMode) ? null : rootNode, request, response, servletContext,
                        0, -1);
            }
        }
    }
}
