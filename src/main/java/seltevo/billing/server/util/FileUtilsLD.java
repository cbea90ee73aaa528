package seltevo.billing.server.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Данные файла лицензии: номер, версия, владелец и сроки модулей.
 */
public final class FileUtilsLD
{
    private String number = null;
    private String version = null;
    private String name = null;
    private boolean keysOK = false;
    private final Set<String> modulesNumbers = new HashSet<>();
    private final Map<String, FileUtilsCFL> modules = new HashMap<>();

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isKeysOK()
    {
        return keysOK;
    }

    public void setKeysOK(boolean keysOK)
    {
        this.keysOK = keysOK;
    }

    /**
     * Номера уже прочитанных записей модулей.
     */
    public Set<String> getModulesNumbers()
    {
        return modulesNumbers;
    }

    public void add(String moduleNumber)
    {
        modulesNumbers.add(moduleNumber);
    }

    /**
     * Сроки лицензии по имени модуля.
     */
    public Map<String, FileUtilsCFL> getModules()
    {
        return modules;
    }

    public void put(String moduleName, FileUtilsCFL terms)
    {
        modules.put(moduleName, terms);
    }
}
