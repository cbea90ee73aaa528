package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionExecuteRadiusCommand extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		Element response = createElement(rootNode, "response");
		String command = getParameter("command");

		if (command != null && command.length() > 0)
		{
			String hostAndPort = moduleSetup.get("radius.location", "127.0.0.1:1855");
			StringTokenizer st = new StringTokenizer(hostAndPort, ":");

			if (st.countTokens() == 2)
			{
				final String host = st.nextToken();
				final String port = st.nextToken();

				try
				{
					// send the command to the configured radius host and port
					DatagramSocket ds = new DatagramSocket();
					DatagramPacket dp = new DatagramPacket(command.getBytes(), command.getBytes().length, InetAddress.getByName(host), Utils.parseInt(port,0));
					ds.send(dp);

					ds.setSoTimeout(3000);
					ds.send(dp);

					byte[] bytes = new byte[10000];
					dp = new DatagramPacket(bytes, bytes.length);
					ds.receive(dp);

					byte[] out = new byte[dp.getLength()];
					System.arraycopy(bytes, 0, out, 0, out.length);
					StringTokenizer stLines = new StringTokenizer(new String(out), "\n");
					Element line;

					while (stLines.hasMoreTokens())
					{
						line = createElement(response, "line");
						line.setAttribute("text", stLines.nextToken());
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					throw new BGException(ex.getMessage());
				}
			}
		}
	}
}
