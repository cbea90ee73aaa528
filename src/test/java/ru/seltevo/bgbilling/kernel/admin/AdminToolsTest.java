package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.ServerTestBase;

/**
 * Certificates (CertificateManagerPanel), mail templates (MailLetterPanel), table layouts
 * (BGUTable with TableService), the web cabinet menu (WebMenuEditor), plugins (EditorPlugin) and the
 * contract dialogs of a module (DialogConfigPanel), through their services.
 */
public class AdminToolsTest
	extends ServerTestBase
{
	private static <T> T port( Class<T> iface, String login, String password )
	{
		Preferences params = new Preferences();
		params.set( "system.username", login );
		params.set( "system.password", password );
		return new WSClient( params, false ).getPort( EXECUTER_URL, iface, 0 );
	}

	private static String unique( String prefix )
	{
		return prefix + Long.toString( System.nanoTime() % 100_000_000L, 36 );
	}

	private static String pem( String type, byte[] data )
	{
		return "-----BEGIN " + type + "-----\n"
			+ Base64.getMimeEncoder( 64, "\n".getBytes( StandardCharsets.US_ASCII ) ).encodeToString( data )
			+ "\n-----END " + type + "-----\n";
	}

	@Test
	public void certificateWithKeyIsKeptInTheServerKeystore()
		throws Exception
	{
		File keystore = new File( "data", "keystore.p12" );
		// a keystore of the installation is not touched
		Assume.assumeFalse( keystore.exists() );

		// a key pair with a self-signed certificate, as an administrator makes one with keytool
		File p12 = File.createTempFile( "cert", ".p12" );
		p12.delete();
		Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(),
			"-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=billing.test",
			"-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret1" )
			.redirectErrorStream( true ).start();
		assertTrue( keytool.waitFor( 60, TimeUnit.SECONDS ) );
		assertEquals( 0, keytool.exitValue() );
		KeyStore source = KeyStore.getInstance( "PKCS12" );
		try( FileInputStream in = new FileInputStream( p12 ) )
		{
			source.load( in, "secret1".toCharArray() );
		}
		Key key = source.getKey( "srv", "secret1".toCharArray() );
		Certificate certificate = source.getCertificate( "srv" );
		p12.delete();

		CertificateService service = port( CertificateService.class, "admin", "admin" );
		try
		{
			assertFalse( service.checkKeystore() );
			assertTrue( service.createKeystore() );
			assertTrue( service.checkKeystore() );
			try
			{
				service.createKeystore();
				fail( "a second keystore over the first" );
			}
			catch( Exception expected )
			{
				assertTrue( expected.getMessage(), expected.getMessage().contains( "Файл keystore.p12 уже существует" ) );
			}

			service.certificateSet( "srv", "X.509", pem( "PRIVATE KEY", key.getEncoded() ), pem( "CERTIFICATE", certificate.getEncoded() ) );
			List<AliasEntry> entries = service.aliasEntryList();
			assertEquals( 1, entries.size() );
			assertEquals( "srv", entries.get( 0 ).getAlias() );
			assertEquals( AliasEntry.EntryType.KEY, entries.get( 0 ).getEntryType() );
			assertEquals( pem( "PRIVATE KEY", key.getEncoded() ), service.keyGet( "srv" ) );

			// a certificate without a key is a trusted entry
			service.certificateSet( "ca", null, null, pem( "CERTIFICATE", certificate.getEncoded() ) );
			assertEquals( AliasEntry.EntryType.CERTIFICATE, service.aliasEntryList().get( 0 ).getEntryType() );

			service.aliasEntryDelete( "srv" );
			service.aliasEntryDelete( "ca" );
			assertTrue( service.aliasEntryList().isEmpty() );
			try
			{
				service.aliasEntryDelete( "srv" );
				fail( "a deleted alias deleted again" );
			}
			catch( Exception expected )
			{
				assertTrue( expected.getMessage(), expected.getMessage().contains( "Алиас не найден: srv" ) );
			}
		}
		finally
		{
			Files.deleteIfExists( keystore.toPath() );
		}
	}

	@Test
	public void mailTemplateOfALetterIsStoredPerKey()
		throws Exception
	{
		MailService service = port( MailService.class, "admin", "admin" );
		assertTrue( service.mailList( "kernel" ).stream().anyMatch( m -> "contract.password.reset".equals( m.getKey() ) ) );

		String key = unique( "test.letter." );
		MailConfig config = service.mailConfigGet( "kernel", 0, key );
		// not configured: the default subject, no pattern, no handler
		assertEquals( MailConfig.SubjectMode.DEFAULT, config.getSubjectMode() );
		assertEquals( MailConfig.PatternMode.OFF, config.getPatternMode() );

		config.setSubjectMode( MailConfig.SubjectMode.CUSTOM );
		config.setSubjectCustom( "Тема письма" );
		config.setPatternMode( MailConfig.PatternMode.CUSTOM );
		config.setPatternCustom( "Здравствуйте!\n${text}" );
		service.mailConfigUpdate( config );

		MailConfig saved = service.mailConfigGet( "kernel", 0, key );
		assertEquals( MailConfig.SubjectMode.CUSTOM, saved.getSubjectMode() );
		assertEquals( "Тема письма", saved.getSubjectCustom() );
		assertEquals( "Здравствуйте!\n${text}", saved.getPatternCustom() );
		// other letters keep their own settings
		assertEquals( MailConfig.PatternMode.OFF, service.mailConfigGet( "kernel", 0, key + ".other" ).getPatternMode() );
	}

	@Test
	public void tableLayoutIsKeptPerUserAndResetToDefault()
		throws Exception
	{
		String login = unique( "t" );
		User user = new User();
		user.setLogin( login );
		user.setName( "Таблицы" );
		user.setDescription( "" );
		user.setEmail( "" );
		user.setPasswordPlainText( "pw" );
		port( UserService.class, "admin", "admin" ).updateUser( user, new ArrayList<>() );

		String tableId = unique( "table" );
		TableService admin = port( TableService.class, "admin", "admin" );
		TableService other = port( TableService.class, login, "pw" );

		admin.userTableSet( false, new BGUserTable().setModule( "kernel" ).setTableId( tableId ).setWidths( "10,20,30" ).setPositions( "2,0,1" ).setHiddens( "" ) );
		admin.userTableSet( true, new BGUserTable().setModule( "kernel" ).setTableId( tableId ).setWidths( "5,5,5" ).setPositions( "0,1,2" ).setHiddens( "" ) );

		assertEquals( "10,20,30", admin.userTableGet( false, "kernel", tableId ).getWidths() );
		assertEquals( "2,0,1", admin.userTableGet( false, "kernel", tableId ).getPositions() );
		// another user does not get the layout of the administrator, only the default one
		assertNull( other.userTableGet( false, "kernel", tableId ) );
		assertEquals( "5,5,5", other.userTableGet( true, "kernel", tableId ).getWidths() );

		assertTrue( admin.userTableReset( false, "kernel", tableId ) );
		assertNull( admin.userTableGet( false, "kernel", tableId ) );
		assertFalse( admin.userTableReset( false, "kernel", tableId ) );
		assertNotNull( admin.userTableGet( true, "kernel", tableId ) );
		assertTrue( admin.userTableReset( true, "kernel", tableId ) );
	}

	@Test
	public void webCabinetMenuIsSavedWithItsData()
		throws Exception
	{
		BGWebService service = port( BGWebService.class, "admin", "admin" );
		WebMenuItem item = new WebMenuItem();
		item.setTitle( unique( "Кабинет " ) );
		item = service.webMenuInfoUpdate( item );
		assertTrue( item.getId() > 0 );

		String data = "<menu><item title=\"Баланс\" action=\"balance\"/></menu>";
		service.webMenuDataUpdate( item.getId(), data );
		assertEquals( data, service.webMenuDataGet( item.getId() ) );
		int id = item.getId();
		String title = item.getTitle();
		assertTrue( service.webMenuList( true ).stream().anyMatch( m -> m.getId() == id && m.getTitle().equals( title ) ) );

		service.webMenuDataDelete( id );
		assertFalse( service.webMenuList( true ).stream().anyMatch( m -> m.getId() == id ) );
	}

	@Test
	public void pluginConfigIsSavedAndTheInstalledPluginSwitchedOn()
		throws Exception
	{
		// an installed plugin component as its installation leaves it: a row of installed_modules, switched off
		String name = unique( "plugin" );
		int id;
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			PreparedStatement ps = con.prepareStatement( "INSERT INTO installed_modules (name, title, type, enabled) VALUES (?, ?, 'plugin', 0)",
				Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, name );
			ps.setString( 2, "Плагин" );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			id = rs.getInt( 1 );
		}
		PlugincfgService service = port( PlugincfgService.class, "admin", "admin" );
		try
		{
			assertTrue( service.getPlugins().stream().anyMatch( p -> name.equals( p.getName() ) && !p.isEnabled() && p.getConfig().isEmpty() ) );
			PluginItem item = service.getPlugin( id );
			item.setEnabled( true );
			item.setConfig( "key=value" );
			service.updatePlugin( item );
			item = service.getPlugin( id );
			assertTrue( item.isEnabled() );
			assertEquals( "key=value", item.getConfig() );

			item.setConfig( null );
			try
			{
				service.updatePlugin( item );
				fail( "a plugin saved without its config" );
			}
			catch( Exception expected )
			{
				assertTrue( expected.getMessage(), expected.getMessage().contains( "Неверные параметры запроса" ) );
			}
		}
		finally
		{
			try( Connection con = Setup.getSetup().getDBConnectionFromPool();
				PreparedStatement ps = con.prepareStatement( "DELETE im, pc FROM installed_modules im LEFT JOIN plugin_config pc ON pc.pid=im.id WHERE im.id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
	}

	@Test
	public void contractDialogOfAModuleIsKeptInTheServerHome()
		throws Exception
	{
		// DialogConfigPanel of the dial-up module (mid 1): the edited dialog goes to conf/editor/<module name>
		DialogConfigService service = port( DialogConfigService.class, "admin", "admin" );
		String key = unique( "dialog" );
		File file = new File( "conf/editor/call", key + ".json" );
		try
		{
			service.dialogConfigUpdate( 1, key, "{\"title\":\"Договор\"}" );
			assertTrue( file.exists() );
			assertEquals( "{\"title\":\"Договор\"}", service.dialogConfigGet( 1, key, false ) );
			try
			{
				service.dialogConfigUpdate( 1, "../" + key, "{}" );
				fail( "a dialog written outside the folder of the module" );
			}
			catch( Exception expected )
			{
				assertTrue( expected.getMessage(), expected.getMessage().contains( "Invalid config key: ../" + key ) );
			}
		}
		finally
		{
			Files.deleteIfExists( file.toPath() );
			// folders left empty
			file.getParentFile().delete();
			file.getParentFile().getParentFile().delete();
		}
	}
}
