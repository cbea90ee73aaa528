/*
 * Imports contracts from delimited text in which the first line names the columns and each later
 * line becomes a map from column name to value. Each row is turned into a contract created from a
 * pattern, or found by title when creation gives no id, and then gets its mapped parameters
 * written. The JSON config is read once per call into instance fields that doImport reads for
 * every row, so execute must set them before the first row. The steps run in a fixed order:
 * optional removal of labelled contracts, then resolution of parameter entries whose value is -1
 * into text parameter ids, then row import. Per-row failures inside doImport are logged rather
 * than thrown, so one bad row does not stop the rest; among row problems, only a column-count
 * mismatch aborts the call.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class LoaderImportContractUtil
        extends LoaderBase
{
    /**
     * Separator that parse honours outside quotes; each execute call replaces it with the first
     * character of the fieldSeparator setting.
     */
    private char fieldSeparator = ',';

    /**
     * A value above zero applies to every row; otherwise doImport reads the id from each row's
     * contractPatternId column and passes this value to Utils.parseInt as the default. It keeps
     * its previous value when the config has no contractPattern object.
     */
    private int contractPatternId = -1;
    /**
     * These hold column names, not values, plus the date pattern; each is null when its config
     * path is missing, and doImport then uses no title, the current time, a generated password and
     * dd.MM.yyyy respectively.
     */
    private String contractTitleField = null;
    private String contractDateField = null;
    private String contractPasswordField = null;
    private String contractPatternDateField = null;

    @Override
    public String execute(String newData, String config)
            throws Exception
    {
        // Each occurrence of this marker followed by a newline becomes a literal backslash-n, so
        // the split on newlines below does not cut a row at that point.
        newData = newData.replace("_x000D_\n", "\\n");

        JSONObject configJsonObject = new JSONObject(config);

        // Cleaning happens only when contractClear.value is true, before any row is imported;
        // doClean logs its own failures, so the import still runs.
        JSONObject contractClearJsonObject = configJsonObject.optJSONObject("contractClear");
        if (contractClearJsonObject != null)
        {
            if (contractClearJsonObject.optBoolean("value", false))
            {
                doClean();
            }
        }

        JSONObject contractPatternJsonObject = configJsonObject.optJSONObject("contractPattern");
        if (contractPatternJsonObject != null)
        {
            // optInt gives 0 for a missing key; an id below 1 is forced to -1 only when
            // fieldContractPatternId is set, and in either case doImport then takes the pattern
            // from the row.
            contractPatternId = contractPatternJsonObject.optInt("contractPatternId");

            if (contractPatternId < 1)
            {
                if (contractPatternJsonObject.optBoolean("fieldContractPatternId"))
                {
                    contractPatternId = -1;
                }
            }
        }

        // Only the first character counts, with a comma as the default; an empty string here makes
        // charAt throw.
        fieldSeparator = configJsonObject.optString("fieldSeparator", ",").charAt(0);

        // optQuery evaluates a JSON pointer and returns null for a missing path; a non-string
        // value at the path fails the cast.
        contractTitleField = (String) configJsonObject.optQuery("/contractTitle/field");
        contractDateField = (String) configJsonObject.optQuery("/contractDate/field");
        contractPasswordField = (String) configJsonObject.optQuery("/contractPassword/field");
        contractPatternDateField = (String) configJsonObject.optQuery("/contractDate/fieldPattern");

        JSONArray contractParamsJsonArray = configJsonObject.optJSONArray("contractParams");

        //Заполним словарь полей и им соответствующих параметров группы договора
        createContractParameters(contractParamsJsonArray);

        // createContractParameters edited this array's entries in place, replacing -1 values with
        // real ids; putting it back under the same key lets doImport read the resolved ids from
        // the config object.
        configJsonObject.put("contractParams", contractParamsJsonArray);

        int importCounter = 0;
        if (Utils.notBlankString(newData))
        {
            boolean header = true;

            List<String> headers = new ArrayList<>();
            List<String> values = new ArrayList<>();

            // Lines are split only on \n, so a carriage return before it stays in the last field
            // of that line; empty lines after the last data line are dropped by split.
            for (String line : newData.split("\n"))
            {
                if (header)
                {
                    parse(line.toCharArray(), headers);
                    header = false;
                }
                else
                {
                    values.clear();
                    parse(line.toCharArray(), values);

                    // A mismatch aborts the whole call and reports the offending line, while rows
                    // before it are already imported. An empty line in the middle parses to no
                    // values and fails here unless the header is empty too.
                    if (headers.size() != values.size())
                    {
                        throw new BGException(
                                "Не совпадают количество столбцов в заголовке и в строке с данными\n[" + line + "]");
                    }

                    // With duplicate header names the rightmost column wins. Example: header
                    // title,kind with row A1,x gives {title=A1, kind=x}.
                    Map<String, String> valuesMap = new HashMap<>();
                    for (int index = 0; index < headers.size(); index++)
                    {
                        valuesMap.put(headers.get(index), values.get(index));
                    }

                    doImport(valuesMap, configJsonObject, con, setup);
                    // Every row handed to doImport is counted, including rows whose contract could
                    // neither be created nor found, because doImport logs its failures instead of
                    // throwing.
                    importCounter++;
                }
            }
        }

        return "Обработано  записей -> " + importCounter ;
    }

    /**
     * Removes, one at a time, each contract in the list returned by a search on the label ids from
     * the loader.import.contract.clean.label.ids setting, leaving out closed, hidden and
     * sub-contracts. A non-empty error string from the remover is logged and the loop goes on,
     * while an exception stops the remaining removals and is logged without being rethrown.
     */
    private void doClean()
    {
        try (ContractRemover contractRemover = new ContractRemover(con, "/"))
        {
            ContractSearchParam contractSearchParam = new ContractSearchParam()
                    .setContractId(0)
                    .setFaceType(-1)
                    .setContractLabelsIds(Utils.toIntegerSet(
                            Setup.getSetup().get(
                                    "loader.import.contract.clean.label.ids",
                                    "-1")))
                    .setShowClosed(false)
                    .setShowHidden(false)
                    .setShowSubContracts(false)
                    .setPage(new Page(1, -1))
                    .setInAllLabels(false);

            for (ContractSearchDto contract : getContractService().searchContractList(contractSearchParam).getList())
            {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Удаление договора #" + contract.getContractId() + " [" + contract.getContractTitle() + "]");
                }

                List<Integer> contractIds = new ArrayList<>();
                contractIds.add(contract.getContractId());

                String error = contractRemover.removeContracts(contractIds, false);
                if (error != null && error.length() > 0)
                {
                    getLogger().error(error);
                }
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }
    }

    /**
     * Imports one row: it builds the contract from the configured columns, falls back to a title
     * lookup when creation yields no id, then writes each configured parameter with a positive id,
     * taking the value from the row column named by the entry's name. Errors are logged step by
     * step, so a failed creation still allows the title lookup and a failed parameter write still
     * allows the next parameter.
     */
    private void doImport(Map<String, String> values, JSONObject configJsonObject, Connection con,
            Setup setup)
    {
        try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(con);
                ContractDao contractDao = new ContractDao(con, 0))
        {
            String title = contractTitleField != null ? values.get(contractTitleField) : null;
            String pattern = contractPatternDateField != null ? contractPatternDateField : "dd.MM.yyyy";
            // Only the start date uses the configurable pattern; date parameters below are always
            // parsed as dd.MM.yyyy.
            Calendar date = contractDateField != null ? TimeUtils.parseCalendar(
                    values.get(contractDateField),
                    pattern) : new GregorianCalendar();
            String passwd = contractPasswordField != null ? values.get(contractPasswordField) : PswdGen
                    .generatePassword(setup);
            // Example: with contractPatternId 0 from the config and a row column contractPatternId
            // of 5, the contract is created from pattern 5; with a config id of 3 the column is
            // ignored.
            int patternId = contractPatternId > 0 ? contractPatternId : Utils.parseInt(values.get("contractPatternId"),
                    contractPatternId);

            int contractId = 0;
            try
            {
                // Создаем договор со всеми услугами и параметрами
                ContractCreateData data = ContractCreateData.builder()
                        .setPatternId(patternId)
                        .setTitle(title)
                        .setDateFrom(date.getTime())
                        .setPassword(passwd)
                        .build();

                Contract contract = contractDao.createFromPattern(data, true);
                if (contract != null)
                {
                    contractId = contract.getId();
                }
            }
            catch (Exception ex)
            {
                logError(ex);
            }

            // Если договор не создался пытаемся его найти по названию
            if (contractId < 1)
            {
                if (Utils.notBlankString(title))
                {
                    try
                    {
                        Contract contractByTitle = contractDao.getByTitle(title);
                        if (contractByTitle != null)
                        {
                            contractId = contractByTitle.getId();
                        }
                    }
                    catch (Exception ex)
                    {
                        logError(ex);
                    }
                }
            }

            // Parameters are written whenever an id was obtained, whether the contract is new or
            // was found by title, so an existing contract with the same title gets its parameters
            // updated from the row.
            if (contractId > 0)
            {
                JSONArray contractParamsJsonArray = configJsonObject.optJSONArray("contractParams");
                for (int index = 0; contractParamsJsonArray != null && index < contractParamsJsonArray.length(); index++)
                {
                    JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject(index);
                    // Entries at zero or below are skipped; createContractParameters has already
                    // replaced every -1 before the first row was read.
                    int paramId = paramJsonObject.getInt("value");

                    if (paramId > 0)
                    {
                        EntityAttr entityAttr = null;
                        String name = paramJsonObject.getString("name");

                        ContractParameterGroupAttr attr = contractParameterGroupAttrDao.get(paramId);
                        if (attr != null)
                        {
                            // The value object is chosen by the parameter's type name;
                            // Boolean.valueOf gives true only for true in any letter case, so yes,
                            // 1 or an empty cell store false.
                            switch (attr.getTypeName())
                            {
                                case "text":
                                    entityAttr = new EntityAttrText(contractId, paramId, values.get(name));
                                    break;

                                case "date":
                                    entityAttr = new EntityAttrDate(contractId, paramId, TimeUtils.parseDate(values.get(name), "dd.MM.yyyy"));
                                    break;

                                case "boolean":
                                    entityAttr = new EntityAttrBoolean(contractId, paramId, Boolean.valueOf(values.get(name)));
                                    break;

                                case "email":
                                    entityAttr = EntityAttrEmail.parse(contractId, paramId,
                                            values.get(name));
                                    break;

                                case "address":
                                    entityAttr = new EntityAttrAddress(contractId, paramId, values.get(name));
                                    break;
                            }

                            // A BGException for one parameter is logged and the loop moves on; any
                            // other exception leaves the row's remaining parameters unwritten and
                            // is caught at the end of the method.
                            try
                            {
                                contractDao.updateContractParameter(contractId, entityAttr);
                            }
                            catch (BGException ex)
                            {
                                logError(ex);
                            }
                        }
                    }
                }
            }

            // Runs for every row after the parameters, with whatever id was obtained above.
            new CommentPatternManager(con).updateContractComment(contractId);
        }
        catch (Exception ex)
        {
            logError(ex);
        }
    }

    /**
     * Splits one CSV line into fields: quotes enclose a field, a doubled quote inside it stands
     * for one quote, and the separator ends a field outside quotes. For a,"b""c", it yields a, b"c
     * and an empty last field; an empty field is added between separators and after a trailing
     * separator.
     */
    private void parse(char[] data, List<String> values)
    {
        char c;
        int pos1 = 0;
        int pos2 = 0;
        // pos1 marks where the current field starts and pos2 scans to its end; after each field,
        // pos2 steps over the separator.
        while (pos2 < data.length)
        {
            c = data[pos2];
            if (c == '"')
            {
                // Inside quotes a separator is an ordinary character; a doubled quote is skipped
                // as a pair, and a single quote ends the field with pos2 just past it.
                pos2++;
                while (pos2 < data.length)
                {
                    c = data[pos2];
                    if (c == '"')
                    {
                        if (pos2 != data.length - 1)
                        {
                            c = data[pos2 + 1];
                            if (c == '"')
                            {
                                pos2 = pos2 + 2;
                            }
                            else
                            {
                                pos2++;
                                break;
                            }
                        }
                        else
                        {
                            // A quote as the very last character closes the field at the end of
                            // the line.
                            pos2++;
                        }
                    }
                    else
                    {
                        pos2++;
                    }
                }
            }
            else
            {
                while (pos2 < data.length)
                {
                    c = data[pos2];
                    if (c == fieldSeparator)
                    {
                        break;
                    }
                    else
                    {
                        pos2++;
                    }
                }
            }

            // Equal positions mean the field is empty, as for the middle field of x,,y, which
            // yields x, an empty string and y.
            if (pos1 == pos2)
            {
                values.add("");
            }
            else
            {
                // One leading and one trailing quote are cut off before doubled quotes collapse,
                // so "b""c" becomes b"c.
                values.add(
                        new String(
                                Arrays.copyOfRange(data, data[pos1] == '"' ? pos1 + 1 : pos1,
                                        data[pos2 - 1] == '"' ? pos2 - 1 : pos2)).replace("\"\"",
                                "\""));
            }
            pos2++;
            pos1 = pos2;
        }

        // A trailing separator leaves pos1 at the end of the data and adds the last empty field,
        // so a line holding only a separator yields two empty fields; an empty line yields none.
        if (data.length > 0 && pos1 == data.length)
        {
            values.add("");
        }
    }

    /**
     * Resolves each contractParams entry whose value is -1. The entry's name, minus its first nine
     * characters, is matched by exact title against existing text contract parameters, and the
     * first match's id is stored; otherwise a new text parameter with that title is saved, added
     * to the directory from context, and its id is stored. Entries with other values are left as
     * they are, and a name shorter than nine characters makes substring throw.
     */
    private void createContractParameters(JSONArray contractParamsJsonArray)
            throws Exception
    {
        if (contractParamsJsonArray != null)
        {
            // Обработка параметров договора
            params:
            for (int index = 0; index < contractParamsJsonArray.length(); index++)
            {
                JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject(index);

                int value = paramJsonObject.getInt("value");
                if (value == -1)
                {
                    String name = paramJsonObject.getString("name").substring(9);
                    for (ContractParameterGroupAttr attr : getContractParameterService().contractParameterGroupAttrList())
                    {
                        // A matching text parameter is reused and no new parameter is created.
                        if (attr.getType() == EntitySpecAttrType.TEXT.getCode() && attr.getTitle().equals(name))
                        {
                            //Параметр найден, но не найден в заполненном ранее справочнике
                            paramJsonObject.put("value", attr.getId());
                            continue params;
                        }
                    }

                    //Создадим параметр типа текст для заполнения
                    try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(
                            con))
                    {
                        ContractParameterGroupAttr contractParameterGroupAttr = new ContractParameterGroupAttr();
                        contractParameterGroupAttr.setTitle(name);
                        contractParameterGroupAttr.setType(EntitySpecAttrType.TEXT.getCode());

                        contractParameterGroupAttrDao.update(contractParameterGroupAttr);

                        context.getDirectory(ContractParameterGroupAttr.class, 0)
                                .update(contractParameterGroupAttr);

                        paramJsonObject.put("value", contractParameterGroupAttr.getId());
                    }
                }
            }
        }
    }
}
