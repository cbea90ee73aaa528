/*
 * Applies component packages found under ./components to the installed_modules table. The
 * constructor first rewrites existing rows with fixed SQL, then walks each component directory.
 * Only for directories whose "update" file reads true does it read init, uninstall and module.xml,
 * insert or update the row keyed by component name, and then reinitialize modules or plugins or
 * run kernel SQL scripts. One pooled connection and three prepared statements are shared by all
 * directories, while kernel SQL runs on a separate connection. Afterwards the update flag is
 * rewritten to false so the directory is skipped on the next run.
 */
package ru.seltevo.bgbilling.server.installer.server;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * All work happens in the constructor; BGLogger supplies getLogger and logError.
 */
public class ComponentUpdate
	extends BGLogger
{
	public ComponentUpdate( Setup setup ) 
	{
		try
		{
			// This connection serves every directory and is closed at the end through
			// ServerUtils.closeConnection.
			Connection connection = setup.getDBConnectionFromPool();
			
			try (Statement st = connection.createStatement())
			{
				// Strips the 7-character ".action" suffix, e.g. "a.b.action" (10 chars) becomes
				// LEFT(...,3) = "a.b".
				st.executeUpdate( "UPDATE installed_modules SET pack_server=LEFT(pack_server,LENGTH(pack_server)-7) WHERE pack_server LIKE '%.action'" );
				// Same idea for ".register", which is 9 characters long.
				st.executeUpdate( "UPDATE installed_modules SET pack_server=LEFT(pack_server,LENGTH(pack_server)-9) WHERE pack_server LIKE '%.register'" );
				st.executeUpdate( "UPDATE module SET title='Yoomoney', name='yoomoney' WHERE name='yamoney'" );
				// REPLACE changes every occurrence of yamoney inside both package names, and the
				// WHERE matches the old name before SET renames it.
				st.executeUpdate( "UPDATE installed_modules SET pack_server=REPLACE(pack_server, 'yamoney', 'yoomoney'), pack_client=REPLACE(pack_client, 'yamoney', 'yoomoney'), name='yoomoney', title='Yoomoney' WHERE name='yamoney'" );
			}
			
			// Insert and update bind the same seven parameters in this order; update adds the id
			// as an eighth.
			String querySet = " SET `name`=?, `title`=?, `pack_server`=?, `pack_client`=?, `type`=?, `init`=?, `uninstall`=?";
			PreparedStatement psSelect = connection.prepareStatement( "SELECT id FROM installed_modules WHERE name=?" );
			// Generated keys are requested so ServerUtils.lastInsertId can read the new row id.
			PreparedStatement psInsert = connection.prepareStatement( "INSERT INTO installed_modules" + querySet, Statement.RETURN_GENERATED_KEYS );
			PreparedStatement psUpdate = connection.prepareStatement( "UPDATE installed_modules" + querySet + " WHERE id=?" );
			
			try
			{
				Path path = Paths.get( "./components" );
				getLogger().debug( "Component path => {}", path );
				
				// A missing components directory means there is nothing to apply.
				if( Files.exists( path ) )
				{
					DirectoryStream<Path> pathStream = Files.newDirectoryStream( path );
					// Errors are caught per directory inside the lambda, so one failing component
					// does not stop the rest.
					pathStream.forEach( componentDir -> 
					{
						getLogger().debug( "Found component directory => {}", componentDir );
						try
						{
							boolean update = false;
							Path updatePath = Paths.get( componentDir.toString(), "update" );
							getLogger().debug( "Component updatePath => {}", updatePath );
							// Boolean.valueOf is true only for "true" in any case, so "TRUE\n"
							// trimmed gives true, while a missing file or any other text leaves
							// false.
							if( Files.exists( updatePath ) && Files.isRegularFile( updatePath ) )
								update = Boolean.valueOf( Files.readString( updatePath ).trim() );
							
							getLogger().debug( "Component update flag => {}", update );
							if( update )
							{
								// Missing init or uninstall files are stored as empty strings, not
								// null.
								String init = "";
								Path initPath = Paths.get( componentDir.toString(), "init" );
								getLogger().debug( "Component initPath => {}", initPath );
								if( Files.exists( initPath ) && Files.isRegularFile( initPath ) )
									init = Files.readString( initPath );
								getLogger().debug( "Component init:\n{}", init );
								
								String uninstall = "";
								Path uninstallPath = Paths.get( componentDir.toString(), "uninstall" );
								getLogger().debug( "Component uninstallPath => {}", uninstallPath );
								if( Files.exists( uninstallPath ) && Files.isRegularFile( uninstallPath ) )
									uninstall = Files.readString( uninstallPath );
								getLogger().debug( "Component uninstall:\n{}", uninstall );
								
								Path moduleXmlPath = Paths.get( componentDir.toString(), "module.xml" );
								getLogger().debug( "Component moduleXmlPath => {}", moduleXmlPath );
								if( Files.exists( moduleXmlPath ) && Files.isRegularFile( moduleXmlPath ) )
								{
									// The file is read once for the log and again as bytes for
									// parsing.
									getLogger().debug( "Component module.xml:\n{}", Files.readString( moduleXmlPath ) );
									Document document = XMLUtils.parseDocument( Files.readAllBytes( moduleXmlPath ) );
									Element informationElement = XMLUtils.selectElement( document, "/module/information" );
									// Without an information element no row changes, but the
									// update flag is still reset below.
									if( informationElement != null )
									{
										String componentName = XMLUtils.getAttribute( informationElement, "name" );
										String componentType = XMLUtils.getAttribute( informationElement, "type" );
										String componentTitle = XMLUtils.selectText( informationElement, "title" );
										String clientPackage = XMLUtils.getAttribute( informationElement, "pack_client" );
										String serverPackage = XMLUtils.getAttribute( informationElement, "pack_server" );
										
										if( getLogger().isDebugEnabled() )
										{
											getLogger().debug( "componentName = " + componentName );
											getLogger().debug( "componentType = " + componentType );
											getLogger().debug( "componentTitle = " + componentTitle );
											getLogger().debug( "clientPackage = " + clientPackage );
											getLogger().debug( "serverPackage = " + serverPackage );
										}
										
										// Zero means no row with this name; if several rows match,
										// the last id read wins.
										int componentId = 0;
										psSelect.setString( 1, componentName );
										try (ResultSet rs = psSelect.executeQuery())
										{
											while( rs.next() )
												componentId = rs.getInt( 1 );
										}
									
										// An existing row is overwritten in place, so its id stays
										// stable for module references.
										if( componentId > 0 )
										{
											int parameterIndex = 1;
											psUpdate.setString( parameterIndex++, componentName );
											psUpdate.setString( parameterIndex++, componentTitle );
											psUpdate.setString( parameterIndex++, serverPackage );
											psUpdate.setString( parameterIndex++, clientPackage );
											psUpdate.setString( parameterIndex++, componentType );
											psUpdate.setString( parameterIndex++, init );
											psUpdate.setString( parameterIndex++, uninstall );
											psUpdate.setInt( parameterIndex++, componentId );
											if( getLogger().isDebugEnabled() )
												getLogger().debug( psUpdate.toString() );
											psUpdate.executeUpdate();
										}
										else
										{
											int parameterIndex = 1;
											psInsert.setString( parameterIndex++, componentName );
											psInsert.setString( parameterIndex++, componentTitle );
											psInsert.setString( parameterIndex++, serverPackage );
											psInsert.setString( parameterIndex++, clientPackage );
											psInsert.setString( parameterIndex++, componentType );
											psInsert.setString( parameterIndex++, init );
											psInsert.setString( parameterIndex++, uninstall );
											psInsert.executeUpdate();
											if( getLogger().isDebugEnabled() )
												getLogger().debug( psInsert.toString() );
											// The new id is needed below when a plugin is
											// reinitialized.
											componentId = ServerUtils.lastInsertId( psInsert );
										}
										
										
										// Types other than module, plugin and update only store
										// the row.
										if( componentType.equals( "module" ) )
										{
											// делаем реинициализацию модулей
											getLogger().debug( "Reinit module instanses" );
											
											ModuleManager mm = new ModuleManager( connection );
											
											// Every module instance registered under this name is
											// reinitialized with its own id.
											for( BGModule module : mm.getModules( componentName ) )
											{
												getLogger().debug( "ReInit module => {}", module.getId() );
												InstallerModule.initModule( connection, componentName, module.getId() );
											}
										}
										else if( componentType.equals( "plugin" ) )
										{
											// делаем реинициализацию плагина
											getLogger().debug( "ReInit plugin id={}", componentId );
											// A plugin is reinitialized with its installed_modules
											// id rather than a module instance id.
											InstallerModule.initModule( connection, componentName, componentId );
										}
										else if( componentType.equals( "update" ) )
										{
											getLogger().debug( "Update kernel..." );
											// Only calls with class ExecuteSQL are handled; param
											// is a file path relative to the component directory.
											for( Element element : XMLUtils.selectElements( document, "/module/resources/call" ) )
											{
												String clazz = element.getAttribute( "class" );
												String param = element.getAttribute( "param" );
												if( "ExecuteSQL".equals( clazz ) )
												{
													if( getLogger().isDebugEnabled() )
														getLogger().debug( "ExecuteSQL: class = " + clazz + "; param = " + param );
										
													String query = null;
													
													Path sqlPath = Paths.get( componentDir.toString(), param );
													if( Files.exists( sqlPath ) && Files.isRegularFile( sqlPath ) )
														query = Files.readString( sqlPath );
													else
														getLogger().error( sqlPath + " не найден" );
													
													if( query != null )
													{
														Connection con = null;
														try
														{
															con = setup.getDBConnection();
															// Splitting on a semicolon followed by optional
															// whitespace and a newline leaves semicolons inside
															// a line intact, e.g. "A;\nB;\n" yields "A" and "B".
															InstallerModule.executeSqlComands( con, query.split( ";\\s*\n" ), "0" );
															getLogger().info( "Executing database update... OK" );
														}
														finally
														{
															// Runs in finally so the separate connection is
															// released even when a statement fails.
															ServerUtils.closeConnection( con );
														}
													}
												}
											}
										}
									}
								}
								
								// Reached only when no exception occurred above, so a failed
								// component keeps its true flag and is retried next time.
								Files.writeString( updatePath, "false" );
							}	
						}
						catch( Exception ex ) 
						{
							logError( ex );
						}
					});
				}
			}
			catch( IOException ex ) 
			{
				// Covers failure to open the components directory listing.
				logError( ex );
			}
			
			// Statements are closed before the connection they belong to.
			psSelect.close();
			psInsert.close();
			psUpdate.close();
			
			ServerUtils.closeConnection( connection );
		}
		catch( SQLException ex )
		{
			// A failure to obtain the connection or prepare statements ends the whole update
			// before any directory is read.
			logError( ex );
		}
	}
}
