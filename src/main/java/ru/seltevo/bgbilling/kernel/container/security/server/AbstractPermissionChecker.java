/*
 * Base for permission checkers: it holds the server Setup and a ModulePluginMap obtained from its
 * database connection. Its static helpers decode rule strings into read and write access levels.
 * Each rule is an object id followed by one letter from CODES, and the letter's position packs a
 * 2-bit write level and a 2-bit read level.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public abstract class AbstractPermissionChecker extends BGLogger
{
    protected Setup setup;
    protected ModulePluginMap modulePluginMap;

    protected AbstractPermissionChecker( Setup setup)
    {
        this.setup = setup;
        this.modulePluginMap = ModulePluginMap.getInstance( setup.getDBConnection());
    }

    /**
     * Only user id 1 counts as administrator; no other id or role is checked.
     */
    public static boolean isAdmin( int userId)
    {
        return userId == 1;
    }

    /**
     * Keeps only the first value of each request parameter, so a repeated parameter such as
     * a=1&a=2 maps to "1".
     */
    protected Map<String, String> getRequestMap(HttpServletRequest httpServletRequest) {
        Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();
        Map<String, String> keyValueMap = new HashMap<String, String>();
        for (String key: parameterMap.keySet()) {
            keyValueMap.put(key, parameterMap.get(key)[0]);
        }
        return keyValueMap;
    }

    /**
     * Возвращает рул на запись в объект pid 
     */
    public static int getWriteRule( List<String> rules, int pid)
    {
        int result = 0;
        
        if( rules == null)
        {
            return result;
        }
        
        // определяем права
        for( String rule : rules)
        {
            // Everything but the last character is the object id, and the last character is the
            // code letter; "12G" gives id 12 and letter G.
            int rulePid = Utils.parseInt( rule.substring( 0, rule.length() - 1));
            
            if( rulePid == pid)
            {
                // определение бит по букве закодированных прав
                char code = rule.charAt( rule.length() - 1  );
                for( int index = 0; index < CODES.length; index++)
                {
                    if( CODES[index] == code )
                    {
                        // The two low bits of the letter's index in CODES hold the write level: G
                        // is index 6, binary 0110, so write is 6 & 3 = 2.
                        result = index & 0x03;
                        break;
                    }
                }
                // Only the first rule whose id matches is used, and a letter outside CODES leaves
                // the result at 0.
                break;
            }
        }
        
        return result;
    }

    /**
     * Возвращает рул на чтение в объект pid 
     */
    public static int getReadRule( List<String> rules, int pid)
    {
        int result = 0;
        
        if( rules == null)
        {
            return result;
        }
        
        // определяем права
        for( String rule : rules)
        {
            int rulePid = Utils.parseInt( rule.substring( 0, rule.length() - 1));
            
            if( rulePid == pid)
            {
                // определение бит по букве закодированных прав
                char code = rule.charAt( rule.length() - 1 );
                for( int index = 0; index < CODES.length; index++)
                {
                    if( CODES[index] == code )
                    {
                        // Bits 2 and 3 of the index hold the read level: for G, index 6, (6 & 12)
                        // >> 2 = 1, and P, index 15, gives 3 for both read and write.
                        result = (index & 0x0C) >> 2 ;
                        break;
                    }
                }
                break;
            }
        }

        return result;
    }
    
    /**
     * Sixteen letters, one per combination of the two 2-bit levels, so A means read 0 and write 0.
     */
    private static final char[] CODES =
    {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P'
    };
    
}
