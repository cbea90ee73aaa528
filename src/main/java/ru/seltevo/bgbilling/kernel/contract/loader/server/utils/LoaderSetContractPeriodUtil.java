/*
 * Sets the start date, and optionally the end date, of contracts listed in tab-separated input
 * lines: contract title, start date, then an optional end date. For each line the field count is
 * checked, the contract is found by title and the dates are parsed before anything is saved. A bad
 * line is reported and skipped without stopping the run. The returned report starts with the
 * number of saved contracts, followed by one line per problem.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.text.DateFormat;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.TimeUtils;

public class LoaderSetContractPeriodUtil extends LoaderBase
{

    @Override
    public String execute(String data, String config) throws Exception
    {
        StringBuffer result = new StringBuffer();

        try(ContractDao contractDao = new ContractDao(con, 0))
        {
            int count = 0;
            DateFormat dateFormat = TimeUtils.getDateFormat("dd.MM.yyyy");
            for(String line : data.split("\n"))
            {
                String lineData[] = line.split("\t");
                // split drops trailing empty fields, so a line ending in a tab counts as two
                // fields and keeps the current end date. A single field, or four or more, is
                // reported as a parse error.
                if(lineData.length < 2 || lineData.length > 3)
                {
                    result.append("Ошибка при разборе строки => " + line + "\n");
                    continue;
                }

                Contract contract = contractDao.getByTitle(lineData[0]);
                if(contract == null)
                {
                    result.append("Ошибка в строке => " + line + " => Договор \"" + lineData[0] + "\" не найден" + "\n");
                    continue;
                }

                Date date = TimeUtils.parseDate(lineData[1], dateFormat);
                if(date == null)
                {
                    result.append("Ошибка в строке => " + line + " => Дата \"" + lineData[1] + "\" некорректная" + "\n");
                    continue;
                }

                // The start date is set only on the loaded object. If the end date then fails to
                // parse, continue skips the update, so neither date is saved.
                contract.setDateFrom(date);

                if(lineData.length == 3)
                {
                    date = TimeUtils.parseDate(lineData[2], dateFormat);
                    if(date == null)
                    {
                        result.append("Ошибка в строке => " + line + " => Дата \"" + lineData[2] + "\" некорректная" + "\n");
                        continue;
                    }
                    contract.setDateTo(date);
                }

                contractDao.update(contract);

                count++;
            }

            // The count is inserted at the front after the loop, so it heads the report above the
            // error lines.
            result.insert(0, "Импортировано записей -> " + count + "\n\n");
        }

        return result.toString();
    }

}
