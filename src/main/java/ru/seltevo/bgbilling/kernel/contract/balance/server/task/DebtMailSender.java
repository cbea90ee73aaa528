/*
 * Scheduled task that emails contracts whose balance would fall below their limit once a pending
 * limit-change task is applied. initTask reads the contract parameter id holding the address and
 * an optional subject, and refuses to run without a positive id. executeTask walks every
 * limit-change task, compares the current balance with the resulting limit, and passes qualifying
 * contracts to sendEmail. sendEmail builds a small XML document and sends it through an XSL
 * template.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class DebtMailSender
    extends TaskBase
{
    /**
     * Contract parameter id for the e-mail address; it stays 0 until initTask reads "email.pid".
     */
    private int pid = 0;
    /**
     * Default subject, replaced by "email.subject" if set; taskParameters also reports it as the
     * default.
     */
    private String subject = "Сообщение о задолженности";

    public String getDescription()
    {
        return defaultDescription + "Задача отправки сообщений должникам.";
    }

    @Override
    protected boolean initTask()
    {
        boolean result = true;
        pid = taskSetup.getInt("email.pid", -1);
        // A missing or non-positive "email.pid" makes initTask return false and logs an error.
        if (pid <= 0)
        {
            result = false;
            getLogger().error("Param pid not found!");
        }

        subject = taskSetup.get("email.subject", subject);

        return result;
    }

    @Override
    protected void executeTask()
    {
        // Writes and the balance lookup use the primary connection, while contract and task reads
        // go to the slave. All four resources are closed by try-with-resources.
        try (Connection con = setup.getDBConnectionFromPool();
            Connection conSlave = setup.getDBSlaveConnectionFromPool();
            BalanceUtils bu = new BalanceUtils(con);
            ContractDao contractDao = new ContractDao(con,0) )
        {
            ContractManager cm = new ContractManager(conSlave);
            LimitManager moveTaskManager = new LimitManager(conSlave);
            List<LimitChangeTask> tasks = moveTaskManager.getFullTaskList();
            for (LimitChangeTask task : tasks)
            {
                final Contract contract = cm.getContractById(task.getContractId());
                if(contract == null)
                {
                    getLogger().error("Contract " + task.getId() + " not found!");
                    continue;
                }
                // Example: a balance limit of -500 and a task delta of -200 give -500 - (-200) =
                // -300. A balance of -400 is below that, so the contract is emailed.
                BigDecimal limitAfterTaskDo = contract.getBalanceLimit().subtract(task.getDeltaSum());
                BigDecimal balance = bu.getBalance(getOperatingTime().getTime(), contract.getId());
                if (balance.compareTo(limitAfterTaskDo) < 0)
                {
                    // The text-type parameter is tried first and the e-mail-type parameter is the
                    // fallback. A null or blank result only logs at debug level.
                    final String email = contractDao.optContractParameterTextAsString(contract.getId(), pid).orElse(contractDao.optContractParameterEmailAsString(contract.getId(), pid).orElse(null));
                    if (Utils.notBlankString(email))
                    {
                        getLogger().info("Sending " + contract.getTitle() + " on " + email);
                        sendEmail(contract, balance, task, email);
                    }
                    else
                        getLogger().debug("Contract " + contract.getTitle() + " not email found");
                }
            }
        }
        catch(Exception ex)
        {
            logError(ex);
            this.error = ex;
        }

    }

    private void sendEmail(final Contract contract, final BigDecimal balance, final LimitChangeTask task, final String email) throws BGException
    {
        try
        {
            Document doc = XMLUtils.newDocument();
            // The template receives <data> holding a <contract> element with title and formatted
            // balance, and a <task> element with the task's date.
            Element data = doc.createElement("data");
            doc.appendChild(data);
            Element contractEl = XMLUtils.createElement(data, "contract");
            contractEl.setAttribute("title", contract.getTitle());
            contractEl.setAttribute("balance", Utils.formatBigDecimalSumm(balance));

            Element taskEl = XMLUtils.createElement(data, "task");
            taskEl.setAttribute("date", TimeUtils.formatDate(task.getDate()));

            // Newlines in the parameter value become semicolons, so a multi-line value addresses
            // several recipients.
            XSLManager.getInstance().transformAndSend("debt_mail.xsl", new DOMSource(doc), null, "text/html", null, false, email.replaceAll("\n", ";"), subject);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    public List<TaskParameter> taskParameters()
    {
        // The base parameters are extended with the two keys this task reads in initTask.
        final List<TaskParameter> taskParameters = super.taskParameters();

        taskParameters.add(new TaskParameter().setKey("email.pid").setTitle("email.pid").setDefaultValue("-1"));

        taskParameters.add(new TaskParameter().setKey("email.subject").setTitle("email.subject").setDefaultValue(subject));

        return taskParameters;
    }
}
