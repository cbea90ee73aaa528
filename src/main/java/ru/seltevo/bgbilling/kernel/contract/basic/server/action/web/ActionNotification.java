/*
 * Pages for a contract's notifications: a list for the current contract, viewing a single
 * notification (which marks it read), and deleting one followed by a refreshed list. Before
 * viewing or deleting, each operation checks that the notification's contract id equals
 * contractId.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification;
import ru.seltevo.bgbilling.plugins.notification.server.bean.ContractNotificationDao;

public class ActionNotification extends AbstractAction {

    public ActionNotification() {
        super("contract");
    }

    @Override
    public void execute() throws Exception {

        setResultParam("pageTitle", getPageTitle(2, this.moduleName));
        setResultParam("jspPage", "contract/notification.jsp");
    }

    public void list() throws Exception {

        setResultParam("notificationList", new ContractNotificationDao(con).list(contractId));
        requestDispatcher(moduleName, "notification_list");
    }

    public void notification() throws Exception {

        // An id of -1 means no id was given; the DAO is then not queried and notification_item
        // receives no contractNotification parameter.
        int id = req.getInt("id", -1);
        ContractNotificationDao contractNotificationDao = new ContractNotificationDao(con);
        if (id != -1) {
            ContractNotification contractNotification = contractNotificationDao.get(id);
            // The raw id is set first so the view still receives it when the lookup fails or the
            // notification belongs to another contract. On a match it is overwritten with the
            // notification object.
            setResultParam("contractNotification", id);
            if (contractNotification != null && contractNotification.getContractId() == contractId) {
                setResultParam("contractNotification", contractNotification);
                // The read flag is written to the database only on the first view; later views of
                // an already read notification do no update.
                if (!contractNotification.isRead()) {
                    contractNotification.setRead(true);
                    contractNotificationDao.update(contractNotification);
                }
            }
        }
        requestDispatcher(moduleName, "notification_item");
    }

    public void delete() throws Exception {

        ContractNotificationDao contractNotificationDao = new ContractNotificationDao(con);
        int id = req.getInt("id", -1);
        ContractNotification contractNotification = contractNotificationDao.get(id);
        // Only a notification of the current contract is deleted; any other id is ignored without
        // an error. In both cases list() refills notificationList and dispatches to
        // notification_list, so the response is the updated list.
        if (contractNotification != null && contractNotification.getContractId() == contractId) {
            contractNotificationDao.delete(id);
        }
        list();
    }
}
