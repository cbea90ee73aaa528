/*
 * Builds a modal-capable about window whose background image doubles as a canvas: jbInit lays out
 * the panels, loads the image, installs it as the panel's border and keeps a Graphics2D onto it.
 * The about method then draws the product caption onto that image and, when a database connection
 * is active, fetches a JSON description from the license service. That JSON feeds makeVersionText,
 * which fills the scrollable report and, through the popup menu and actionPerformed, the clipboard
 * copy. Order matters: about relies on gTop and the report components that jbInit creates.
 */
package ru.seltevo.bgbilling.client.about.client;

import seltevo.billing.module.common.DBInfoManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;

public class AboutDialog
	extends BGDialog
	implements ActionListener
{
	/**
	 * Classpath resource for the background; if it is absent, jbInit substitutes a blank BGIMG_W x
	 * BGIMG_H image.
	 */
	private static final String BGIMG = "/img/about.gif";
	private static final Color BGCOLOR = Color.WHITE;

	private static final Color BGIMG_FG_COLOR = Color.BLACK;
	private static final int BGIMG_W = 400;
	private static final int BGIMG_H = 205;

	/**
	 * Paints the shared image at the component origin with zero insets, so any text later drawn
	 * into that image through gTop appears behind the panel's children.
	 */
	public class BackgroundBorder
		implements Border
	{
		private final BufferedImage image;

		public BackgroundBorder(BufferedImage image)
		{
			this.image = image;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			g.drawImage(image, 0, 0, null);
		}

		@Override
		public Insets getBorderInsets(Component c)
		{
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque()
		{
			return true;
		}
	}

	/**
	 * Graphics of the background image, created in jbInit and drawn on by about; because the
	 * border holds the same image, drawing here changes what is painted.
	 */
	private Graphics2D gTop;
	private JPanel panel;
	private int imgheight;
	private int imgwidth;

	/**
	 * Parsed server reply; it stays null when no database is active or the request fails, and
	 * actionPerformed reads it for the copy.
	 */
	private JSONObject doc = null;

	private static final int MODULE_REPORT_SCROLL_HEIGHT = 200;
	/**
	 * The report is made transparent in jbInit so the white background shows through; the paint
	 * override turns on text antialiasing before normal painting.
	 */
	private JTextArea modulesReport = new JTextArea()
	{
		@Override
		public void paint(Graphics g)
		{
			( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			super.paint(g);
		}
	};
	private JScrollPane moduleReportScroll = new JScrollPane(modulesReport);

	/**
	 * Any failure while building or filling the window is reported in an error dialog, yet the
	 * window is still sized, centred and shown.
	 */
	public AboutDialog(boolean modal)
	{
		try
		{
			// Must run first: it creates gTop and the report components that about uses.
			jbInit();
			about();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		setModal(modal);
		repaint();
		// pack runs before centring so that the centring uses the final size.
		pack();
		moveWindowToCenterScreen();
		setVisible(true);
	}

	private void jbInit()
		throws Exception
	{
		setResizable(false);
		getContentPane().setBackground(BGCOLOR);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("О программе");
		getContentPane().setLayout(new GridBagLayout());

		panel = new JPanel(new GridBagLayout());
		getContentPane().add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JPanel bottomPanel = new JPanel(new GridBagLayout());
		panel.setBackground(BGCOLOR);
		panel.add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		JLabel copyLabel = new JLabel("© ООО \"Пример\", 2002—" + (new GregorianCalendar()).get(GregorianCalendar.YEAR) + ".")
		{
			@Override
			public void paint(Graphics g)
			{
				( (Graphics2D)g ).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				super.paint(g);
			}
		};

		copyLabel.setFont(new Font("Dialog", Font.BOLD, 11));

		JLabel site1Label = new JLabel("https://billing.example");
		site1Label.setFont(new Font("Dialog", Font.BOLD, 11));
		site1Label.setForeground(new Color(0, 0, 69));
		site1Label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		site1Label.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					ClientUtils.openBrowser(new URI("https://billing.example"));
				}
				catch (Exception ex)
				{
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		});

		bottomPanel.setOpaque(false);

		bottomPanel.add(moduleReportScroll, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 5, 0, 5), 0, 0));

		bottomPanel.add(copyLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(5, 5, 5, 0), 0, 0));
		bottomPanel.add(site1Label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 5, 5, 0), 0, 0));

		bottomPanel.setBackground(BGCOLOR);

		modulesReport.setOpaque(false);
		moduleReportScroll.setOpaque(false);
		moduleReportScroll.getViewport().setOpaque(false);
		modulesReport.setEditable(false);
		modulesReport.setFont(new Font("Dialog", Font.PLAIN, 9));
		// Fixes the scroll area at 200 pixels high; about later reserves extra panel height for
		// it.
		moduleReportScroll.setMinimumSize(new Dimension(0, MODULE_REPORT_SCROLL_HEIGHT));
		moduleReportScroll.setPreferredSize(new Dimension(0, MODULE_REPORT_SCROLL_HEIGHT));
		modulesReport.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

		BufferedImage image;
		URL url = AboutDialog.class.getResource(BGIMG);
		if (url != null)
		{
			image = ImageIO.read(url);
		}
		else
		{
			// Blank 400x205 replacement so the border and gTop still have an image to work with.
			image = new BufferedImage(BGIMG_W, BGIMG_H, BufferedImage.TYPE_3BYTE_BGR);
			image.getGraphics().setColor(BGCOLOR);
			image.getGraphics().fillRect(0, 0, BGIMG_W, BGIMG_H);
		}

		panel.setBorder(new BackgroundBorder(image));

		// Stored so that about can size the panel to the image.
		imgheight = image.getHeight();
		imgwidth = image.getWidth();
		gTop = (Graphics2D)image.getGraphics();
		gTop.setBackground(BGCOLOR);
		gTop.setColor(BGIMG_FG_COLOR);

		gTop.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		modulesReport.addMouseListener(new MouseAdapter()
		{
			// Invoked on both press and release because, depending on the platform, either event
			// may be the popup trigger.
			public void mouse(final MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = new JMenuItem("Скопировать всё");

					// The single menu item sends the "copyinfo" command to actionPerformed.
					item.addActionListener(AboutDialog.this);
					item.setActionCommand("copyinfo");
					menu.add(item);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			@Override
			public void mousePressed(final MouseEvent e)
			{
				mouse(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e)
			{
				mouse(e);
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Puts the version text on the system clipboard in its copy form, which leaves out the
		// third-party credits.
		if ("copyinfo".equals(e.getActionCommand()))
		{
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection stringSelection = new StringSelection(makeVersionText(doc, true));

			clpbrd.setContents( stringSelection, null);
		}
	}

	/**
	 * Prefixes each piece that Utils.toList yields for the newline separator and ends it with a
	 * newline; for example, prefix "    " with "a\nb" gives "    a\n    b\n".
	 */
	private static String aptel(String prefix, String lines)
	{
		StringBuilder sb = new StringBuilder(50);

		for (String line : Utils.toList(lines, "\n"))
		{
			sb.append(prefix + line + "\n");
		}

		return sb.toString();
	}

	/**
	 * When Utils.notEmptyString rejects tzid, returns "?"; otherwise formats the current time in
	 * that zone, including its zone name and numeric offset, and appends the id in parentheses.
	 */
	private static String getClientTime(String tzid)
	{
		if (Utils.notEmptyString(tzid))
		{
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm z Z");

			df.setTimeZone(TimeZone.getTimeZone(tzid));

			return df.format(new Date()) + " (" + tzid + ")";
		}

		return "?";
	}

	private void about()
	{
		// The two caption lines are drawn straight into the background image at x 10, y 115 and
		// 130.
		gTop.setFont(new Font("Dialog", Font.ITALIC, 13));
		gTop.drawString("\"BGBilling\" — универсальная", 10, 115);
		gTop.drawString(" биллинговая система", 10, 130);

		// The server is queried only when an active database is known; otherwise doc stays null
		// and the fallback branch runs.
		if (DBInfoManager.getManager().getActiveDBInfo() != null)
		{
			try
			{
				doc = new JSONObject(getContext().getPort(LicenseService.class).aboutGet());
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		if (doc != null)
		{
			moduleReportScroll.setVisible(true);
			modulesReport.setText( makeVersionText(doc, false));
			modulesReport.setCaretPosition(0);
		}
		else
		{
			// Without server data the report is hidden and the OS and Java version is drawn onto
			// the image at y 160 instead.
			moduleReportScroll.setVisible(false);

			gTop.setFont(new Font("Dialog", Font.BOLD, 11));

			gTop.setFont(new Font("Dialog", Font.ITALIC, 9));
			gTop.drawString(Utils.getOsJavaVersion(false), 20, 160);
		}

		// The panel keeps the image width and adds 155 pixels of height when the report is shown;
		// a 400x205 image gives 400x360, or 400x205 without the report.
		panel.setPreferredSize( new Dimension(imgwidth, imgheight + ( moduleReportScroll.isVisible() ? 155 : 0 )));

		// A second pack is needed because the preferred size and the report's visibility have just
		// changed.
		pack();
	}

	/**
	 * Builds the report in fixed sections: versions, module list, client environment, server
	 * environment and, only for display, third-party credits.
	 */
	private static String makeVersionText(JSONObject doc, boolean isForCopy)
	{
		StringBuilder sb = new StringBuilder(50);

		sb.append("Информация о версии:\n\n");

		JSONObject client = doc.optJSONObject("client");
		JSONObject server = doc.optJSONObject("server");

		// The client and server version lines are written only when a server object is present,
		// and the client version line also needs a client object.
		if (server != null)
		{
			if (client != null)
			{
				String clientServerVersionstring = client.optString("versionstring");

				sb.append("  Клиент: " + clientServerVersionstring + "\n");
			}

			sb.append("    " + Utils.getOsJavaVersion(false) + "\n");

			try
			{
				// When the Java check fails, every line of its message is added with a warning
				// prefix rather than aborting the report.
				Utils.checkJava();
			}
			catch (BGException e)
			{
				sb.append(aptel("    ВНИМАНИЕ: ", e.getMessage()));
			}

			sb.append("  Сервер: " + server.optString("versionstring") + "\n");
			sb.append("    " + server.optString("server") + "\n\n");
		}

		JSONArray modules = doc.optJSONArray("modules");

		// Adds one "name: versionstring" line for each module entry, in array order.
		for(int index = 0; index < modules.length(); index++)
		{
			JSONObject module = modules.getJSONObject(index);

			String serName = module.optString("name");
			String versionstring = module.optString("versionstring");

			sb.append(String.format("  %s: %s\n", serName, versionstring));
		}

		sb.append("\nОкружение:\n\n");
		sb.append("  Клиент:\n");
		sb.append(aptel("    ", Utils.getOsJavaVersion(true)));
		sb.append("    memory (use/total/max): " + Utils.memoryStatusShort() + "\n");
		sb.append("    default tz: " + getClientTime(TimeZone.getDefault().getID()) + "\n");
		// Shows the user.timezone system property next to the JVM default zone, so the two can be
		// compared.
		sb.append("    user tz: " + getClientTime(System.getProperty("user.timezone")) + "\n");
		sb.append("    locale: " + Locale.getDefault().toString() + "\n");
		sb.append("    charset jvm: " + Charset.defaultCharset().toString() + "\n");

		sb.append("  Сервер:\n");
		sb.append(aptel("    ", server.optString("serverfull")));
		sb.append("    default tz: " + server.optString("servertime") + "\n");
		sb.append("    memory (use/total/max): " + server.optString("memory") + "\n");
		sb.append("    db time: " + server.optString("serverdbtime") + "\n");
		sb.append("    db charset: " + server.optString("serverdbcharset") + "\n");
		sb.append("    locale: " + server.optString("serverlocale") + "\n");
		sb.append("    charset jvm: " + server.optString("servercharset") + "\n");
		sb.append("    uptime: " + server.optString("uptimestatus") + "\n");

		// The uptime warning line is added only when the server sends that key.
		if (server.has("uptimestatus_warning"))
		{
			sb.append("    ВНИМАНИЕ: " + server.optString("uptimestatus_warning") + "\n");
		}

		// The credits are added only for the on-screen report, not for the copied text.
		if (!isForCopy)
		{
			sb.append("\nТретьи стороны:\n\n");
			sb.append("  Fugue Icons. Copyright © 2011 Yusuke Kamiyamane. All rights reserved.\n");
			sb.append("    http://p.yusukekamiyamane.com/\n");
			sb.append("  Silk icon set. Copyright © Mark James. All rights reserved.\n");
			sb.append("    http://www.famfamfam.com/lab/icons/silk/");
		}

		return sb.toString();
	}
}
