/*
 * Assigns tariff plans to contracts from tab-separated lines holding a contract title, a tariff
 * name and a start date in yyyy-MM-dd form. A tariff name is first looked up in the config's
 * tariffMap, and when that gives 0 or no entry it is matched against the titles of all tariff
 * plans, which are loaded once per call. Each valid line adds an open-ended contract tariff
 * starting at its date; rejected lines are reported in the returned text, which ends with the
 * number of lines read.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Связывание контрактов с тарифами.
 */
public class LoaderLinkContractToTariff
        extends LoaderBase
{
    @Override
    public String execute(final String newData, final String config)
        throws BGException
    {
        JSONObject configJson = new JSONObject(config);

        // When set, every tariff of a found contract is deleted before the line's tariff and date
        // are checked, so a line rejected later still leaves that contract with its tariffs
        // removed.
        final boolean deleteContractTariff = configJson.optBoolean("deleteContractTariff");

        Map<String, Integer> tariffMaps = new HashMap<>();
        JSONArray array = configJson.optJSONArray("tariffMap");
        if (array != null)
        {
            for (int index = 0; index < array.length(); index++)
            {
                JSONObject mapJson = array.getJSONObject(index);

                // A missing or non-numeric to gives 0, which sends that name to the title lookup
                // instead; for a repeated from, the last entry wins.
                tariffMaps.put(mapJson.optString("from"), mapJson.optInt("to"));
            }
        }

        int count = 0;
        // Collects one message per rejected line and is returned even when nothing was rejected.
        StringBuffer error = new StringBuffer();
        try (ContractDao contractDao = new ContractDao(con, 0);
                TariffPlanDao tariffPlanDao = new TariffPlanDao(con))
        {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);

            List<IdTitle> tariffTitles = tariffPlanDao.list().stream().map(IdTitle::toIdTitle).toList();

            // With null data nothing is read, and an empty string is returned without the count
            // line.
            if (newData != null)
            {
                int tariffId;
                LocalDate dateFrom;
                for (String line : newData.split("\n")) {
                    // The count also includes lines skipped for having other than three fields,
                    // which add no error message.
                    count++;

                    String[] parts = line.split("\t");
                    if (parts.length != 3) {
                        continue;
                    }
                    Contract contract = contractDao.getByTitle(parts[0]);

                    if (deleteContractTariff && contract != null) {
                        contractTariffDao.deleteContractTariffs(contract.getId());
                    }

                    tariffId = tariffMaps.getOrDefault(parts[1], 0);
                    if (tariffId == 0) {
                       // The match is exact and case-sensitive, and among plans with the same
                       // title the first in the list wins. Example: a tariffMap entry from Basic
                       // to 7 gives 7 with no title search, while an unmapped Basic resolves to
                       // the id of a plan titled Basic, or to 0.
                       tariffId = tariffTitles.stream()
                               .filter(tariffTitle -> tariffTitle.getTitle().equals(parts[1]))
                               .findFirst().map(Id::getId).orElse(0);
                    }

                    dateFrom = TimeUtils.parseLocalDate(parts[2], "yyyy-MM-dd");

                    // A missing contract, an unresolved tariff or a null date each reject the
                    // line; the message shows 0 in place of a missing contract id.
                    if (contract == null || tariffId <= 0 || dateFrom == null) {
                        error.append(String.format(
                                "ERROR in LINE: %s [contractId=%s, tariffId=%s, fromDate=%s]\n",
                                line,
                                contract != null ? contract.getId() : 0,
                                tariffId,
                                dateFrom));
                        continue;
                    }

                    // A null end leaves the period open.
                    ContractTariff contractTariff = ContractTariff.builder()
                            .setContractId(contract.getId())
                            .setTariffPlanId(tariffId)
                            .setComment("")
                            .setPeriod(new Period(dateFrom, null))
                            .build();

                    contractTariffDao.update(contractTariff);
                }
                error.append("\nОбработано строк: ").append(count);

            }
        }
        catch (SQLException ex)
        {
            // Only SQLException is wrapped, and it ends processing of the remaining lines.
            throw new BGException(ex);
        }

        return error.toString();
    }
}
