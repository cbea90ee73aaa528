/*
 * Reports custom address entries. It reads per-parameter counts from ContractParameterManager,
 * matches them against the address-type contract parameters, and mails one line per matching
 * parameter to mail.to. No mail is sent when mail.to is unset or empty, or when no parameter line
 * was added.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskCheckNewAddressCustom;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

public class TaskChekNewAddressCustom
    extends TaskBase
{

    /**
     * Nothing to prepare; every setting is read in executeTask on each run.
     */
    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        // The pooled connection is closed by try-with-resources after each run.
        try (Connection con = setup.getDBConnectionFromPool())
        {
            ContractParameterPrefDao dao = new ContractParameterPrefDao(con);
            StringBuilder report = new StringBuilder();
            report.append("Имеются новые необработанные адреса. \n");
            // length of the header alone, to tell whether any parameter lines were added
            int headerLength = report.length();

            ContractParameterManager contractParameterManager = new ContractParameterManager(con);
            // Keyed by parameter id with a count as value, as used below.
            Map<Integer, Integer> addressCustomMap = contractParameterManager.getAddressCustomParam();

            if (addressCustomMap.size() > 0)
            {
                List<ContractParameterPref> list = dao.getContractParameterPrefList(ContractParameterPrefType.TYPE_ADDRESS);
                // Only address-type parameters found in the map get a line; map ids with no
                // matching parameter are ignored.
                for (ContractParameterPref p : list)
                {
                    if (addressCustomMap.get(p.getId()) != null)
                    {
                        report.append("Параметр \"" + p.getTitle() + "\" имеет пользовательских записей - "
                            + String.valueOf(addressCustomMap.get(p.getId())) + "\n");
                    }
                }
            }

            String email = taskSetup.get("mail.to", null);
            // mail.subject is optional and has a default.
            if (email != null && !email.isEmpty() && report.length() > headerLength)
            {
                new MailMsg(setup).sendMessage(
                        new MailTaskCheckNewAddressCustom().setRecipients(email)
                            .setSubject(taskSetup.get("mail.subject", "Имеются новые необработанные адреса"))
                            .addTextPart("text", report.toString()));
            }

        }
        catch (Exception ex)
        {
            // On failure no mail is sent; the exception is logged and kept as the run's error.
            logError(ex);
            error = ex;
        }
    }

    @Override
    public String getDescription()
    {
        return null;
    }

}
