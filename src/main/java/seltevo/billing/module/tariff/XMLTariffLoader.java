/*
 * Loads, saves and merges the children of the tariff tree node _node through an XML file. doAction
 * picks one of three private routines by action code and returns a text report that stays empty
 * unless an exception was caught. Load and merge both parse the file through readRoot. Load
 * removes the current children and then loads the file's nodes, while merge adds the file's nodes
 * beside the existing ones. Save wraps the children in a "nodes" root element and writes them as
 * UTF-8.
 */
package seltevo.billing.module.tariff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;

import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffNodeMenuItem;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.XMLUtils;

/**
 * Модуль загрузки набора тарифов из XML файла
 */
public class XMLTariffLoader
	extends TariffNodeMenuItem {

	/**
	 * Action codes for doAction. doAction compares against the literals 1 and 2, so every other
	 * value, 3 included, runs addload.
	 */
	final static public int LOAD_ACTION		= 1;
	final static public int UPLOAD_ACTION	= 2;
	final static public int ADDLOAD_ACTION	= 3;

	public XMLTariffLoader() {
	}

	public JDialog getDialog() {
		return new XMLTariffLoadDialog(BGClientBase.getFrame(), this);
	}

	public String doAction(int actionCode, File file) {
		StringBuffer report = new StringBuffer();
		switch (actionCode) {
			case 1:
				load(report, file);
				break;
			case 2:
				upload(report, file);
				break;
			default:  //ADDLOAD_ACTION
				addload(report, file);
		}

		return report.toString();

	}

	private void upload(StringBuffer report, File file) {

		try {
			Document doc = XMLUtils.newDocument();
			Element root = doc.createElement("nodes");
			doc.appendChild(root);
			// The children are written under the new root, so the saved file's root element is
			// always "nodes".
			_node.serializeChildsToXML(root);

			FileOutputStream fos = new FileOutputStream(file);
			XMLUtils.serialize(doc, fos, "UTF-8");
			fos.close();

		}
		catch (Exception ex) {
			// The same message goes into the returned report and is also shown in an error dialog.
			report.append("Ошибка: " + ex.getMessage());
			ClientUtils.showErrorMessageDialog(ex);
		}

	}

	private void addload(StringBuffer report, File file) {

		try {
			_node.loadChildsFromXML(readRoot(file));

		}
		catch (Exception ex) {
			report.append("Ошибка: " + ex.getMessage());
			ClientUtils.showErrorMessageDialog(ex);
		}

	}

	/**
	 * Reads the file into a byte array sized by available(), decodes it as UTF-8 and returns the
	 * parsed document's root element. I/O and parse errors propagate to the caller's catch.
	 */
	private Element readRoot(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		byte [] data = new byte[fis.available()];
		fis.read(data);
		fis.close();

		String xml = new String(data, "UTF-8");
		Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	private void load(StringBuffer report, File file) {

		try {
			Element root = readRoot(file);

			List<TariffTreeNode> nodes = _node.getChilds();

			// The loop ends only if deleteAction removes the node from this same list. Children
			// are removed only after the file has been read and parsed.
			while (nodes.size() > 0) {
				nodes.get(0).deleteAction();
			}

			// Errors from reading, parsing or loading land in this report.
			_node.loadChildsFromXML(root);

		}
		catch (Exception ex) {
			report.append("Ошибка: " + ex.getMessage());
			ClientUtils.showErrorMessageDialog(ex);
		}

	}

}
