/*
 * Borrows a pooled database connection, runs ConfigDAO.list(0, false) on it and discards the
 * returned value. The method returns an empty string when that call succeeds, and the stack trace
 * text when anything throws, so the caller gets the error as the unit's result instead of an
 * exception.
 */
package ru.seltevo.bgbilling.kernel.update.server.unit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.update.server.bean.UpdaterUnit;
import ru.seltevo.bgbilling.server.util.Setup;

public class LimitContractGroupParameterUpdate implements UpdaterUnit
{
    @Override
    public String doUpdate()
    {
        StringWriter result = new StringWriter();

        Setup setup = Setup.getSetup();
        // try-with-resources closes the connection on both the normal path and the exception path.
        try(Connection con = setup.getDBConnectionFromPool())
        {
            new ConfigDAO(con).list(0, false);
        }
        catch(Exception ex)
        {
            // стектрейс ошибки возвращается как результат обновления
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(byteArrayOutputStream));

            try
            {
                result.write(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
            }
            catch(Exception ex2)
            {
                // If decoding the trace fails, only the message of that second exception is
                // written.
                result.write(ex2.getLocalizedMessage());
            }
        }

        return result.toString();
    }

    @Override
    public String getUuid()
    {
        return "11707c2e-021f-4e85-96c4-dbc7403d6196";
    }

    @Override
    public String getTitle()
    {
        return "Замена параметра contract.limit.<n>.groups= на contract.limit.<n>.label.ids=";
    }
}
