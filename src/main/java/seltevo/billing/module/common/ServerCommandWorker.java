package seltevo.billing.module.common;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;

/**
 * Получение и выполнение задач, поставленных клиенту на сервере (admin/ShellTaskGet).
 * Задача "openContract:&lt;id&gt;" (или "contract:&lt;id&gt;") открывает договор, любая другая задача
 * показывается пользователю как сообщение.
 */
public class ServerCommandWorker
	extends SwingWorker<String, Void>
{
	private static final AtomicBoolean running = new AtomicBoolean( false );
	private static final Pattern OPEN_CONTRACT = Pattern.compile( "^(?:openContract|contract)\\s*[:= ]\\s*(\\d+)$" );

	private final JFrame frame;

	private ServerCommandWorker( JFrame frame )
	{
		this.frame = frame;
	}

	/**
	 * Запрос задач с активного сервера в фоне, без блокировки интерфейса.
	 */
	public static void doCommands( JFrame frame, DBInfoManager manager )
	{
		if( manager == null )
		{
			return;
		}
		DBInfo dbInfo = manager.getActiveDBInfo();
		if( dbInfo == null || !manager.isAutorized( dbInfo ) )
		{
			return;
		}
		if( running.compareAndSet( false, true ) )
		{
			new ServerCommandWorker( frame ).execute();
		}
	}

	@Override
	protected String doInBackground()
		throws Exception
	{
		Request request = new Request();
		request.setModule( "admin" );
		request.setAction( "ShellTaskGet" );
		Document doc = TransferManager.getDocument( request );
		if( doc == null )
		{
			return null;
		}
		Element data = doc.getDocumentElement();
		if( data == null || !"ok".equals( data.getAttribute( "status" ) ) )
		{
			return null;
		}
		String task = data.getAttribute( "task" );
		return Utils.isBlankString( task ) ? null : task.trim();
	}

	@Override
	protected void done()
	{
		try
		{
			String task = get();
			if( task != null )
			{
				runTask( task );
			}
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		finally
		{
			running.set( false );
		}
	}

	private void runTask( String task )
	{
		Matcher m = OPEN_CONTRACT.matcher( task );
		if( m.matches() )
		{
			ClientUtils.openContract( Utils.parseInt( m.group( 1 ) ) );
		}
		else
		{
			JOptionPane.showMessageDialog( frame, task, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
		}
	}
}
