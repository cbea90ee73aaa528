/*
 * Writes the date from ClosedDateChecker.getClosePeriodDate for typeId, which defaults to 1, as
 * the date attribute of a closed element, formatted by TimeUtils.formatDate.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

public class ActionGetClosedDate
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element closed = createElement(rootNode, "closed");
        closed.setAttribute( "date", TimeUtils.formatDate( ClosedDateChecker.getInstance().getClosePeriodDate( getIntParameter( "typeId", 1 ) ) ) );
    }
}
