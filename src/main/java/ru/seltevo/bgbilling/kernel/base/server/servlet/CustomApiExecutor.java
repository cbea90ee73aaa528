package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.CommonExecutor;
import ru.seltevo.bgbilling.server.api.CustomApiWsHandler;
import ru.seltevo.bgbilling.server.api.rest.CustomRestApiHandler;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.common.Utils;

/**
 * Сервлет для обработки запросов к пользовательским SOAP и REST API
 */
@WebServlet(name="customApiExecuter", urlPatterns = {"/api/*"})
public class CustomApiExecutor extends CommonExecutor {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(CustomApiExecutor.class);

    private CustomApiWsHandler wsHandler = null;
    private CustomRestApiHandler restApiHandler = null;

    @Override
    public void init() throws ServletException {
        // The REST handler is built only if the SOAP handler was built without error.
        try {
            wsHandler = new CustomApiWsHandler(getServletContext());
            restApiHandler = new CustomRestApiHandler(getServletContext());
        } catch (BGException ex) {
            logError(ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // With no path after /api, neither handler runs, and the response has an empty body.
        if (Utils.notBlankString(req.getPathInfo())) {

            // The leading slash makes the first element empty; "/rest/orders" splits into "",
            // "rest", "orders", so path[1] is "rest", while "/restx" goes to SOAP.
            String path[] = req.getPathInfo().split("/");
            if (path.length >= 2 && "rest".equals(path[1])) {
                restApiHandler.handle(req, resp);
            } else {

                wsHandler.handle(req, resp);
            }
        }
    }
}
