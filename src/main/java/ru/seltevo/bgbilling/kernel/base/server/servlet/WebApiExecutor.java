/*
 * Runs a web API call chosen by the request path and writes the collected result as XML or JSON.
 * One path segment calls a public no-argument method on the kernel WebApi by name; two segments
 * pick a module by numeric id, load that module's own WebApi class and call the named method on
 * it. Errors are reported through the WebApi setError call or written directly into the result
 * map. The result map is shared through a request attribute, and is then serialized by the servlet
 * path: XML through objectToXml, JSON after replaceCDATAToString.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.CDATA;
import ru.seltevo.bgbilling.kernel.base.server.CommonExecutor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.api.webapi.WebApi;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@WebServlet(name="webApiEexecuter", urlPatterns = {"/jsonWebApi/*", "/xmlWebApi/*"})
public class WebApiExecutor extends CommonExecutor
{
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET requests get exactly the same handling as POST.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The feature flag is checked before anything else and defaults to false, so the API
        // answers 403 unless the setting is present and true.
        if (!setup.getBoolean("web.api.enable", false))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "web.api.enable=false");
            return;
        }

        Map<String, Object> dataMap = new LinkedHashMap<>();
        // The map is stored on the request before any WebApi is built from that request, so code
        // holding the request can reach the same map that is serialized below.
        request.setAttribute("dataMap", dataMap);

        dataMap.put("status", "Ok");

        String pathInfo = request.getPathInfo();
        String servletPath = request.getServletPath();
        // без пути после сервлета - ошибка синтаксиса вызова
        String[] pathInfoParts = pathInfo != null ? pathInfo.substring(1).split("/") : new String[0];
        if (pathInfoParts.length == 1)
        {
            WebApi webApi = new WebApi(request);
            try
            {
                // getMethod only finds public methods that take no arguments, so the path segment
                // must name exactly such a method, inherited ones included.
                WebApi.class.getMethod(pathInfoParts[0]).invoke(webApi);
            }
            catch (NoSuchMethodException | SecurityException | IllegalAccessException e)
            {
                webApi.setError(4, "Mетод '{1}' не найден".replace("{1}", pathInfoParts[0]));
            }
            catch (IllegalArgumentException ex)
            {
                logError(ex);
                webApi.setError(4, ex.getMessage());
            }
            catch (InvocationTargetException ex)
            {
                // An exception thrown inside the called method arrives wrapped here and is
                // reported with error code 4.
                logError(ex);
                webApi.setError(4, ex.getMessage());
            }
        }
        else if (pathInfoParts.length == 2)
        {
            int moduleId = Utils.parseInt(pathInfoParts[0]);
            // Utils.parseInt turns the first segment into the module id, and only a positive id is
            // looked up in the cache.
            if (moduleId > 0)
            {
                BGModule module = ModuleCache.getInstance().getModule(moduleId);
                if (module != null)
                {
                    try
                    {
                        // Each module is expected to provide a class named WebApi in the ".api"
                        // subpackage of its server package, with a constructor taking the request
                        // and the module id.
                        Class<?> clazz = Class.forName(module.getInstalledModule().getPackageServer() + ".api.WebApi");
                        Object webApi = clazz.getConstructor(HttpServletRequest.class, int.class).newInstance(request, moduleId);
                        clazz.getMethod(pathInfoParts[1]).invoke(webApi);
                    }
                    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException exception)
                    {
                        new WebApi(request).setError(4, exception.getMessage());
                    }
                    catch (NoSuchMethodException noSuchMethodException)
                    {
                        // A missing constructor also lands here, so it is reported as if the
                        // method were missing.
                        new WebApi(request).setError(4, "Mетод '{1}' не найден".replace("{1}", pathInfoParts[1]));
                    }
                }
                else
                {
                    new WebApi(request).setError(6, "Модуль с кодом '{1}' не найден".replace("{1}", String.valueOf(moduleId)));
                }
            }

        }
        else
        {
            dataMap.put("status", "Error");
            dataMap.put("errorCode", 5);
            dataMap.put("errorMessage", "Неправильный синтаксис вызова метода");
        }

        // The servlet mappings make the path end in either "/xmlWebApi" or "/jsonWebApi"; any
        // other path gets no body.
        if (servletPath.endsWith("/xmlWebApi"))
        {
            response.setContentType("text/xml; charset=UTF-8");

            try (PrintWriter out = response.getWriter())
            {
                Document doc = XMLUtils.newDocument();
                Element responseNode = doc.createElement("response");
                doc.appendChild(responseNode);

                for (String key : dataMap.keySet())
                    objectToXml(dataMap.get(key), XMLUtils.createElement(responseNode, key));

                XMLUtils.serialize(doc.getDocumentElement(), new StreamResult(out), "UTF-8", true);

                out.flush();
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
        else if (servletPath.endsWith("/jsonWebApi"))
        {
            String type = request.getHeader("Content-Type");
            // Multipart form requests get a text/plain content type, while all other requests get
            // application/json; the body is the same JSON in both cases.
            boolean isMultipart = type != null ? type.startsWith("multipart/form-data") : false;

            response.setContentType((isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8");

            replaceCDATAToString(dataMap);
            PrintWriter out = response.getWriter();
            out.print(new JSONObject(dataMap));
            out.flush();
            out.close();
        }
    }

    /** Заменяет значения CDATA строками перед выводом в JSON */
    @SuppressWarnings("unchecked")
    private void replaceCDATAToString(Map<String, Object> map)
    {
        // Replacing values through entry.setValue does not change the map's structure, so it is
        // allowed while iterating.
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            if (entry.getValue() instanceof Map)
                replaceCDATAToString((Map<String, Object>) entry.getValue());
            else if (entry.getValue() instanceof ArrayList)
            {
                // Only ArrayList values are searched, and only Map items inside them are handled;
                // other list items are left as they are.
                ArrayList list = (ArrayList) entry.getValue();
                for (Object arrayItem : list)
                    if (arrayItem instanceof Map)
                        replaceCDATAToString((Map<String, Object>) arrayItem);
            }
            else if (entry.getValue() instanceof CDATA)
            {
                CDATA cdata = (CDATA) entry.getValue();
                entry.setValue(cdata.toString());
            }
        }
    }

    // Builds XML under the given element: map keys become child elements, list items become
    // repeated children, CDATA values become CDATA sections and all other values become text. A
    // null value leaves the element empty.
    protected void objectToXml(Object obj, Element element)
    {
        if (obj == null)
            return;
        if (obj instanceof Map<?, ?> objectMap)
        {
            for (Object key : objectMap.keySet())
            {
                // Map keys are cast to String, so they must be strings.
                Element keyElement = XMLUtils.createElement(element, (String) key);
                objectToXml(objectMap.get(key), keyElement);
            }
        }
        else if (obj instanceof List)
        {
            for (Object item : (List<?>) obj)
            {
                String listItemName = element.getNodeName();
                // A plural element name is made singular for its items, so "users" holds "user"
                // elements, while "data" holds "item" elements.
                listItemName = listItemName.endsWith("s") ? listItemName.substring(0, listItemName.length() - 1) : "item";
                Element keyElement = XMLUtils.createElement(element, listItemName);
                objectToXml(item, keyElement);
            }
        }
        else if (obj instanceof CDATA)
        {
            element.appendChild(element.getOwnerDocument().createCDATASection(obj.toString()));
        }
        else
        {
            XMLUtils.createTextNode(element, obj.toString());
        }
    }

}
