/*
 * Reads a parsed module.xml into the fields the installer uses: attributes of /module/information,
 * a title picked by the default locale's language, and the class/param pairs under
 * /module/resources/call. Construction sets an error flag when name, version, pack_server,
 * pack_client or type is missing, or when the version is not the supported one. For a valid file
 * it then looks in installed_modules to print whether this is a fresh install or a reinstall.
 * pluginId stays 0 until the installer sets it.
 */
package ru.seltevo.bgbilling.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public class ModuleInf
{
	/**
	 * Any other version value is printed as unsupported and nulled, which sets errors.
	 */
	private static final String supportedModuleVersion = "3.5";
		
	private String name;
	private String packServer;
	private String packClient;
	private String version;
	private String title;
	private String type;

	private int pluginId; 
	private String libType;
	private String libsRemove;
	
	private boolean errors = false;

	private List<String[]> calls = new ArrayList<String[]>();

	public ModuleInf(Document moduleInf)
		throws Exception
	{
			Element informationElement =  XMLUtils.selectElement(moduleInf, "/module/information");		
			
			if(informationElement != null)
			{
				this.type = XMLUtils.getAttribute(informationElement, "type");
				this.name = XMLUtils.getAttribute(informationElement, "name");
				// Falls back to the title without a lang attribute; a missing title does not set
				// errors.
				this.title = getAttributeByLang(moduleInf, "/module/information/title");				
				this.libType = XMLUtils.getAttribute(informationElement, "lib_type");
				this.libsRemove = XMLUtils.getAttribute(informationElement, "lib_remove");
				this.packServer = XMLUtils.getAttribute(informationElement, "pack_server");
				this.packClient = XMLUtils.getAttribute(informationElement, "pack_client");
				this.version = XMLUtils.getAttribute(informationElement, "version");
				
				if(version != null && !version.equals(supportedModuleVersion))
				{
					System.err.println("Error: modules(plagin) version " + version + " is not supported.");					
					version = null;
				}
			}
				
			for(Element callElement : XMLUtils.selectElements(moduleInf, "/module/resources/call"))
			{
				String callClass = XMLUtils.getAttribute(callElement, "class");
				String callParam = XMLUtils.getAttribute(callElement, "param");

				// A call lacking either attribute is dropped silently.
				if(callClass != null && callParam != null)
					calls.add(new String[]{callClass, callParam});					
			}
		
		// lib_type, lib_remove and title are optional and never set errors.
		errors = name == null || version == null || packServer == null
			|| packClient == null || type == null;
			
		if(!errors)
		{			
			compareModules();
		}
		else
			System.err.println("Error: not all params was found in module.xml");
	}							
	
	private static String getAttributeByLang(Document document, String name) throws Exception 
	{
	    String attributeValue = null;
	    
	    String lang = Locale.getDefault().getLanguage(); 	    	    
	    
	    attributeValue = XMLUtils.selectText(document, name + "[@lang='" + lang + "']");
	    
	    if ( attributeValue == null ) 
	    	attributeValue = XMLUtils.selectText(document, name + "[not(@lang)]");

	    return attributeValue;
	}
	
	/**
	 * Only prints a message; nothing is changed. A row counts as installed when both name and
	 * pack_server match. Without a connection, or after an exception, it reports a fresh install
	 * or just the error.
	 */
	private void compareModules()
	{		
		if(packServer != null)
		{
			try
			{
				boolean allreadyInstalled = false;
				
				Setup sd = Setup.getSetup();
				Connection con = sd.getDBConnectionFromPool();
				
				if(con != null)
				{
					String query = "SELECT version FROM installed_modules WHERE name=? AND pack_server=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setString(1, name);
					ps.setString(2, packServer);
					ResultSet rs = ps.executeQuery();		
					
					allreadyInstalled = rs.next();
					
					rs.close();
					ps.close();
				}
				
				if(allreadyInstalled)
					System.out.println("Module/plugin " + name + " already installed. Reinstalling....");
				else
					System.out.println("Installing module/plugin: " + name + "...");

				ServerUtils.closeConnection(con);				
			}
			catch(Exception ex)
			{
				System.err.println(ex.getLocalizedMessage());
			}
		}
	}
	
	public boolean hasErrors()
	{
		return errors;
	}
	
	public String getPackageServer()
	{
		return packServer;
	}
	
	public String getPackageClient()
	{
		return packClient;
	}

	public String getName()
	{
		return name;
	}
	
	public String getTitle()
	{
		return title;
	}

	public String getType()
	{
		return type;
	}
	
	public List<String[]> getCalls()
	{
		return calls;
	}

	public int getPluginId()
	{
		return pluginId;
	}

	public void setPluginId(int plugin)
	{
		this.pluginId = plugin;
	}

	public String getLibType()
	{
		return libType;
	}

	public String getLibsRemove()
	{
		return libsRemove;
	}
	
	public void setLibsRemove(String libsRemove)
	{
		this.libsRemove = libsRemove;
	}
}
