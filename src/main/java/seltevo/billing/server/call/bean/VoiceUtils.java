/*
 * Resolves destination codes to titles for a voice module, caching the module's whole id-to-title
 * table on first lookup. The static factory creates the concrete implementation only for module
 * name "voice", binds it to a connection and module id through init, and returns null for any
 * other or missing name. Subclasses implement getDestTitle(int) by naming the table to read
 * through the protected overload.
 */
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Вспомогательный класс.
 */
public abstract class VoiceUtils 
{
    public static VoiceUtils getVoiceUtils(String module, Connection con, int mid, Preferences moduleSetup) throws BGException
    {
        VoiceUtils result = null;
        
        if(module == null)
            System.err.println("Error param in seltevo.billing.server.call.bean.VoiceUtils::getVoiceUtils()");
        else
        {
            if ( module.equals("voice") )
                result = Utils.newInstance("seltevo.billing.server.voice.bean.VoiceUtils", VoiceUtils.class);
            
            if ( result != null )
                result.init( con, mid );
        }
        
        return result;
    }

    private Connection con;
    private int mid;
    private boolean destsInit = false;
    private Hashtable<Integer, String> dests = new Hashtable<Integer, String>();
    
    public void init(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
    }

    /**
     * Reads every row of <table>_<mid>, for example route_4 for table route and module 4, into the
     * cache; errors are printed and keep whatever rows were already loaded.
     */
    public void initDests(String table)
    {
        try
        {
            StringBuilder query = new StringBuilder("SELECT id, title FROM ");
            query.append(table).append("_").append(mid);

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query.toString());
            while(rs.next()){
                dests.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            st.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public abstract String getDestTitle( int code );

    protected String getDestTitle(String table, int code)
    {
        String title = null;
        // The flag is set after the first attempt even if loading failed, so the table is read at
        // most once per instance.
        if(!destsInit)
        {
            initDests(table);
            destsInit = true;
        }
        
        title = dests.get(code);
        
        // Codes missing from the table get a fixed placeholder title instead of null.
        if (title == null)
        title = "<Неизвестное направление>";
        
        return title;
    }
}
