package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст выполнения web-действия: серверный контекст и HTTP запрос, ответ, режим вывода,
 * корневой элемент XML ответа.
 */
public class ActionContext
    extends ServerContext
{
    final HttpServletRequest request;
    final HttpServletResponse response;
    private final ServletContext servletContext;
    private final Object webMode;
    private final Element rootNode;
    private final ActionInfo actionInfo;

    public ActionContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId, HttpServletRequest request,
                          HttpServletResponse response, ServletContext servletContext, Object webMode, Element rootNode,
                          ActionInfo actionInfo )
    {
        super( setup, connectionSet, moduleId, userId );
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        this.webMode = webMode;
        this.rootNode = rootNode;
        this.actionInfo = actionInfo;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Режим вывода результата (тип или его строковое имя), null - неизвестен.
     */
    public Object getWebMode()
    {
        return webMode;
    }

    /**
     * Корневой элемент XML ответа (null, если вывод не в XML).
     */
    public Element getRootNode()
    {
        return rootNode;
    }

    public ActionInfo getActionInfo()
    {
        return actionInfo;
    }
}
