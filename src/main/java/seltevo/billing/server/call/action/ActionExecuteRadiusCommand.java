/*
 * Sends a text command to the radius server's admin port and returns every reply line as a "line"
 * element under "response". The address is read from radius.location as host:port, with a local
 * default. An empty command, or an address that does not split into exactly two parts, produces an
 * empty response.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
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
			String hostAndPort = moduleSetup.get("radius.location", "127.0.0.1:1899");
			StringTokenizer st = new StringTokenizer(hostAndPort, ":");

			if (st.countTokens() == 2)
			{
				final String host = st.nextToken();
				final String port = st.nextToken();

				// send the command to the admin port of the radius server (TCP, one line in, lines out)
				try (Socket socket = new Socket(InetAddress.getByName(host), Utils.parseInt(port,0)))
				{
					// Each read waits at most three seconds. A timeout or connection error is
					// rethrown below as a BGException with its message, and lines already added
					// stay in the response.
					socket.setSoTimeout(3000);
					ServerUtils.getSocketOut(socket).println(command);
					BufferedReader in = ServerUtils.getSocketIn(socket);
					String text;
					Element line;

					// Reading ends when the server closes the connection and readLine returns
					// null.
					while ((text = in.readLine()) != null)
					{
						line = createElement(response, "line");
						line.setAttribute("text", text);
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
