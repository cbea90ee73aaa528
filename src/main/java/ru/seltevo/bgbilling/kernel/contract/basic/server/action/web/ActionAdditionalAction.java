/*
 * Shows the contract's extra actions page and runs one of those actions through the event system.
 * execute sets the page title and JSP and can forward straight to the body view. list asks the
 * event processor for the actions available to this contract and request, then renders them.
 * doAction fetches the same list again to check that the chosen action is allowed, then sends an
 * AdditionalActionEvent and shows its report in a popup.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.common.Utils;

/**
 * Дополнительные действия пользователя.
 */
@WebAction(title = "Дополнительные действия")
public class ActionAdditionalAction
    extends AbstractAction
{
    public ActionAdditionalAction()
    {
        super( "contract" );
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
        throws Exception
    {
        setResultParam("pageTitle", getPageTitle(10, moduleName));
        setResultParam("jspPage", "contract/additional_action.jsp");
        
        // The body view is forwarded only when the request sets getBody to true; otherwise only
        // the page title and JSP path are returned.
        if (req.getBoolean("getBody", false))
            requestDispatcher(moduleName, "../contract/additional_action");
    }

    @WebOperation(title = "Список действий")
    public void list()
        throws Exception
    {
        setResultParam("actionList", getGetAdditionalWebActionListEvent().getActionList());

        requestDispatcher(moduleName, "additional_action_list");
    }

    @WebOperation(title = "Выполнить действие")
    public void doAction()
        throws Exception
    {
        // The message starts as "not found" and keeps that text when action_id is missing or zero
        // or less.
        ActionMessage message = new ActionMessage("additionalActionRoot", "list", "additionalActionQuery", "Действие не найдено");

        int actionId = req.getInt("action_id", 0);

        if (actionId > 0)
        {
            // Permission is checked against a fresh list on every call, so an action id typed into
            // the request is refused unless that list allows it.
            if (!getGetAdditionalWebActionListEvent().actionAllowed(actionId))
            {
                message.setText("Действие не разрешено!");
            }
            else
            {
                AdditionalActionEvent eventAction = new AdditionalActionEvent(contractId, actionId, -1);
                eventAction.setRequest(context.getRequest());
                // request returns the processed event, and the variable is reassigned so the
                // report is read from what the handlers produced.
                eventAction = EventProcessor.getInstance().request(eventAction);

                String reportText = eventAction.getReport();

                // An empty or missing report becomes a generic success text; a non-empty report is
                // shown as is.
                message.setText(Utils.isEmptyString(reportText) ? "Действие выполнено" : reportText);
            }
        }

        setResultParam("message", message);
        requestDispatcher("include", "popup_message");
    }

    private GetAdditionalWebActionListEvent getGetAdditionalWebActionListEvent()
        throws BGException
    {
        return EventProcessor.getInstance().request(new GetAdditionalWebActionListEvent(contractId, context.getRequest()));
    }
}
