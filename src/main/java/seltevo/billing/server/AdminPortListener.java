/*
 * Listens on a UDP loopback port for short text admin commands and answers each one to the
 * sender's address. The port comes from the constructor argument, then the system property, then
 * setup's "port.admin" (default 2005); with none of these, it stays 0 and the socket binds an
 * ephemeral port. The constructor exits the JVM with code 1 if binding fails and code 2 if a
 * required class is missing, then starts the listener thread itself. "stop" registers a shutdown
 * reply and exits; "status" and "conpool" are answered locally, and anything else goes to
 * Application.executeCommonCommand.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

public class AdminPortListener extends BGLogger implements Runnable
{
	private Setup setup;
	private DatagramSocket socket;

	public AdminPortListener(Setup setup, int port)
	{
		this.setup = setup;

		if(port <= 0)
		{
			port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
		}
		if(port <= 0 && setup != null)
		{
			port = setup.getInt("port.admin", 2005);
		}

		getLogger().info("Starting listen admin port {}", port);

		try
		{
			socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		}
		catch(Exception ex)
		{
			getLogger().error("Port {} is busy! [{}]", port, ex.toString());
			System.exit(1);
		}
		try
		{
			// проверка загружаемых классов для запуска
			Class.forName("seltevo.billing.common.VersionInfo");
			Class.forName("ru.seltevo.bgbilling.kernel.application.server.Application");
			Class.forName("seltevo.billing.server.Server");
			Class.forName("ru.seltevo.common.TimeUtils");
			Class.forName(OnStopShutdown.class.getName());
		}
		catch(ClassNotFoundException ex)
		{
			getLogger().error("Error classpath? not found class: {}", ex.toString());
			System.exit(2);
		}
		start();
	}

	public void setSetupData(Setup setup)
	{
		this.setup = setup;
	}

	public void run()
	{
		// The buffer is reused for every datagram and holds 100 bytes, so longer commands are cut
		// to their first 100 bytes.
		byte[] buffer = new byte[100];
		DatagramPacket packet;

		byte[] data = null;
		String command;
		String result;

		// Each failure is logged and the loop keeps listening; the loop ends only when the JVM
		// exits.
		while(true)
		{
			try
			{
				packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				data = packet.getData();
				command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();
				getLogger().info("Admin command: " + command);

				if(command.equals("stop"))
				{
					try
					{
						// The "OK stopping" reply is sent from the shutdown hook, so it goes out
						// while System.exit(0) runs; a registration failure is printed and exit
						// still happens.
						Shutdown.addOnShutdown(new OnStopShutdown(this, packet));
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					System.exit(0);
				}
				else if(command.equals("status"))
				{
					sendResponse(getStatus(), packet);
				}
				else if(command.equals("conpool"))
				{
					sendResponse(setup.getPoolStackTrace(), packet);
				}
				else
				{
					result = Application.executeCommonCommand(command);
					if(result != null)
					{
						sendResponse(result, packet);
					}
					else
					{
						sendResponse("Unknown admin command: " + command, packet);
					}
				}
			}
			catch(Exception ex)
			{
				getLogger().error("AdminPortListener error", ex);
			}
		}
	}

	private static class OnStopShutdown implements Shutdown.OnShutdown
	{
		private AdminPortListener adminPortListener;
		private DatagramPacket packet;

		public OnStopShutdown(AdminPortListener adminPortListener, DatagramPacket packet)
		{
			this.adminPortListener = adminPortListener;
			this.packet = packet;
		}

		@Override
		public void onShutdown()
		{
			try
			{
				adminPortListener.sendResponse("OK stopping", packet);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception
	{
		// ISO-8859-1 encodes one byte per character, so trimming to 65533 characters keeps the
		// datagram within 65533 bytes; characters outside that charset are sent as '?'.
		final int MAX_SIZE = 65533;

		if(responseStr.length() > MAX_SIZE)
		{
			responseStr = responseStr.substring(0, MAX_SIZE);
		}

		byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
		DatagramPacket response =
			new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());
		socket.send(response);
	}

	/**
	 * Lines are version, uptime, memory and, when setup is present, connection pool status,
	 * separated by newlines.
	 */
	private String getStatus()
	{
		StringBuffer status = new StringBuffer();

		VersionInfo vi = VersionInfo.getVersionInfo("kernel");
		status.append("BGBillingServer v ");
		status.append(vi.getVersionString());
		status.append("\n");
		status.append(ServerUtils.uptimeStatus(Server.START_TIME));
		status.append("\n");
		status.append(Utils.memoryStatus());
		if(setup != null)
		{
			status.append("\n");
			status.append(setup.getPoolStatus());
		}

		return status.toString();
	}

	public void start()
	{
		new Thread (this, "AdminPortListener").start();
	}
}
