/*
 * Holds one shared set of client settings loaded from a URL, with a per-user settings file laid
 * over it: values from that file win in get and sub. initSetup must run first, because getInstance
 * returns null until then. Under a lock, initSetup creates the instance, reads the user file, and
 * if that file's local.config.id is positive, reads the matching local_NNN.config without its
 * first line and hands the text to loadData. The user settings are edited through getUserConfig
 * and written back in key order by saveUserConfig, with e-mail lists kept as comma-joined strings
 * per key. The module and plugin parameter maps come from their setters and must be set before any
 * of their lookups run.
 */
package ru.seltevo.bgbilling.client.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Данный класс расширяет класс {@link Preferences} файлом с пользовательскими настройками.
 * 
 * В методе {@link ClientSetup#get(String, String)} 
 * используется метод {@link ClientSetup#get(String, String)} класса {@link Preferences}.
 * 
 * ВНИМАНИЕ! Файл должен иметь кодировку UTF-8.
 */
public class ClientSetup
    extends Preferences
{
    /**
     * The single instance, set once by initSetup.
     */
    private static ClientSetup setup = null;
    /**
     * Lock object that guards the one-time creation in initSetup.
     */
    private static Object mutex = new Object();

    /**
     * Stays 0 until setUserId is called.
     */
    private int userId = 0;
    /**
     * User overlay that get and sub check before the base values; loadUserConfig replaces it as a
     * whole.
     */
    protected Preferences userProperties = new Preferences();
    
    /**
     * Keyed by the module id as a decimal string. It is null until setModulesParametrs runs, so
     * the module lookups need that setter called first.
     */
    private Map<String, Preferences> modulesParametrs;
    private Map<String, Preferences> pluginsParametrs;

    /**
     * Only the first call builds the instance; later calls do nothing, even when given another
     * URL. The user config has to be loaded before local.config.id is read, because that id comes
     * from the user file.
     */
    public static void initSetup( URL url)
    {
        synchronized( mutex)
        {
            if( setup == null)
            {
                setup = new ClientSetup( url);
                setup.loadUserConfig();
                
                // For example, id 5 selects local_005.config, while 0 or a missing key loads
                // nothing.
                int configId = setup.getUserConfig().getInt("local.config.id", 0);
                if( configId > 0)
                {
                    String config = getLocalConfig( configId);
                    try
                    {
                        // A failure is shown in a dialog and not rethrown, so the instance stays
                        // in place with only the base values.
                        setup.loadData( config, "\n");
                    }
                    catch( Exception ex)
                    {   
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        }
    }

    public static ClientSetup getInstance()
    {
        return setup;
    }

    private ClientSetup( URL url)
    {
        super( url);
    }
    
    /**
     * The user overlay is checked first, and the base Preferences and the default are used only
     * when the overlay has no value.
     */
    @Override
    public String get( String key, String def)
    {
        if( userProperties != null)
        {
            // A null default is passed so that a missing key can be told apart from a stored
            // value; a stored empty string still wins.
            String result = userProperties.get( key, null);
            if( result != null)
                return result;
        }
        return super.get( key, def);
    }

    /**
     * Метод загрузки настроечного файла.
     */
    public void loadUserConfig()
    {
        // Lines are collected into a new map that is installed at the end. With no file the
        // overlay becomes empty, and on a read error the lines read so far are still installed.
        Preferences properties = new Preferences();
        File file = BGClientRunnerUtil.getLocalSettingsFile();
        if( file != null)
        {
            try
            {
                BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream(file),"UTF-8"));
                String line = null;
                while( (line = reader.readLine()) != null)
                {
                    // The line is split at the first '=' only, so "a=b=c" gives key "a" and value
                    // "b=c". Lines with no '=' are skipped.
                    int pos = line.indexOf('=');
                    if( pos < 0 || pos >= line.length())
                        continue;
                    String key = line.substring( 0, pos);
                    String value = line.substring(pos+1);
                    properties.set( key, value);
                }
                reader.close();
            }
            catch( Exception ex)
            {
                ex.printStackTrace();
            }
        }
        userProperties = properties;
    }

    /**
     * Метод записи настроечного файла.
     */
    public void saveUserConfig()
    {
        // Only the user overlay is written; base values never reach the file.
        Preferences properties = getUserConfig();
        try
        {
            File file = BGClientRunnerUtil.getLocalSettingsFile();
            // Nothing is written when the file is missing or read-only, and the caller gets no
            // error.
            if( file != null && file.canWrite())
            {
                OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                if( properties != null)
                {
                    List<String> keys = new ArrayList<String>();
                    for( Map.Entry<String, String> e : properties.entrySet())
                        keys.add( e.getKey());
                    // Keys are sorted so the file has a stable order between saves.
                    Collections.sort(keys);
                    for( String key : keys)
                    {
                        fileWriter.write(key);
                        fileWriter.write("=");
                        // Uses the same one key=value per line layout that loadUserConfig reads.
                        fileWriter.write(properties.get(key));
                        fileWriter.write("\n");
                    }
                }
                fileWriter.flush();
                fileWriter.close();
            }
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void putAll( Map<String, String> map)
    {
        // Writes into the base data, not the overlay, so get still returns a user value for the
        // same key.
        data.putAll(map);
    }

    /**
     * Удаляет все параметры, имена которых начинаются с указанного префикса
     */
    public void removeAllWithPrefix( String prefix)
    {
        // Iterator.remove lets entries be deleted during the loop without a
        // ConcurrentModificationException. Only base data is affected.
        Iterator<String> iter = data.keySet().iterator();
        while( iter.hasNext())
        {
            if( iter.next().startsWith(prefix))
                iter.remove();
        }
    }

    public void removeAllWithPrefixFromUserConfig( String prefix)
    {
        // Changes the overlay in memory only; the file is updated on the next saveUserConfig.
        Preferences props = getUserConfig();
        Iterator<Map.Entry<String, String>> it = props.entrySet().iterator();
        while( it.hasNext())
        {
            if( it.next().getKey().startsWith(prefix))
                it.remove();
        }
    }
    
    /**
     * Возвращается {@link Preferences} со всеми параметрами из файла с 
     * пользовательскими настройками.
     */
    public Preferences getUserConfig()
    {
        return userProperties;
    }

    public List<String> getUserEmail( String key)
    {
        // Both keys are read through get, so a user value takes priority over a base value.
        String userEmailOther = get(key + ".email", "");
        String userEmail = get( "user.email", null);
        
        List<String> emailList = new ArrayList<String>();
        List<String> list = null;
        // Returns user.email first, then the key's own addresses with user.email left out. For
        // example, user.email "a" and a key list [b, a] give [a, b]; with no user.email the key
        // list is returned as it is.
        if( Utils.notBlankString(userEmailOther))
            list = Utils.toList(userEmailOther);
        if( Utils.notBlankString(userEmail))
        {
            emailList.add(userEmail);
            if( list != null && list.size() > 0)
            {
                for( String email : list)
                {
                    if( email.equals(userEmail))
                        continue;
                    emailList.add(email);
                }
            }
        }
        else if( list != null && list.size() > 0)
        {
            emailList.addAll(list);
        }
        
        return emailList;
    }
    
    /**
     * Сохраняет список участвтвующих в отправке емэйлов.
     * 
     * @param key идентификатор набора параметров: идентификатор набора настроек (например для обратной связи feedback) 
     * @param emailList список
     */
    public void saveUserEmail( String key, List<String> emailList)
    {
        // user.email is left out so it is not stored twice, and getUserEmail adds it back first.
        // For example, [a, b, c] with user.email b is stored as "a,c".
        String userEmail = get( "user.email", null);
        
        StringBuilder sb = new StringBuilder();
        
        for( String email : emailList)
        {
            if( email.equals(userEmail))
                continue;
            // Addresses are appended separated by commas.
            if( sb.length() > 0)
                sb.append(",");
            sb.append(email);
        }
        
        // Changes the overlay and saves the whole user file at once.
        getUserConfig().set( key + ".email", sb.toString());
        saveUserConfig();
    }

    @Override
    public ParameterMap sub(String prefix)
    {
        // Base entries go in first, so user entries with the same suffix overwrite them.
        Map<String, String> result = new HashMap<String, String>(); // create a map with entries from the super class
        
        for( Map.Entry<String, String> e : super.sub(prefix).entrySet())
        {
            result.put( e.getKey(), e.getValue());
        }

        // add entries from the user's configuration
        for( Map.Entry<String, String> e : userProperties.entrySet())
        {
            String param_name = e.getKey();
            if( param_name.startsWith(prefix))
            {
                String param_value = e.getValue();
                // The prefix is removed, so prefix "mod." and user key "mod.x" give key "x".
                String suffix = param_name.substring( prefix.length(), param_name.length());
                result.put( suffix, param_value);
            }
        }
        return new ParameterMap.DefaultParameterMap( result);
    }
    
    public void setModulesParametrs(Map<String, Preferences> modulesParametrs) {
        this.modulesParametrs = modulesParametrs;
    }  
    
    public void setPluginsParametrs(Map<String, Preferences> pluginsParametrs) {
        this.pluginsParametrs = pluginsParametrs;
    }
    
    public Preferences getModuleParameterPreferences(int mid) {
        // The int id is turned into a string to match the map keys. An unknown id gives null.
        return modulesParametrs.get(String.valueOf(mid));
    }

    public Preferences getPluginParameterPreferences(String mid) {
        return pluginsParametrs.get(mid);
    }
    

    public String getModuleParameterValue(int mid, String key) {
        Preferences moduleParameters = modulesParametrs.get(String.valueOf(mid));
        // Returns null when there are no parameters for the module, instead of looking up the key.
        return moduleParameters == null ? null : moduleParameters.get(key);
    }

    public String getPluginParameterValue(String mid, String key) {
        Preferences pluginParameters = pluginsParametrs.get(mid);
        return pluginParameters == null ? null : pluginParameters.get(key);
    }
    
    
    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }
    
    public static File getLocalConfigFile(int id)
    {
        // The "000" pattern pads to at least three digits: 7 gives local_007.config, and 1234
        // stays local_1234.config.
        DecimalFormat decimalFormat = new DecimalFormat("000");
        File configDir = ClientUtils.getLocalSettingFolder();
        return new File(configDir, "local_"+decimalFormat.format(id)+".config");
    }
    
    public static String getLocalConfig(int id)
    {
        // Returns the file body without its first line, with every line ending in "\n". On an
        // error a dialog is shown and whatever was read before it is returned, which may be empty.
        StringBuffer config = new StringBuffer();

        File file = getLocalConfigFile(id);
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream(file),"UTF-8"));
            // the first line is skipped
            String line = reader.readLine();
            while( (line = reader.readLine()) != null)
            {
                config.append(line).append("\n");
            }
            reader.close();
        }
        catch( Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        
        return config.toString();
    }
}
