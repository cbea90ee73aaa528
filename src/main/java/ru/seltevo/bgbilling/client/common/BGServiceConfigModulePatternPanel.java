/*
 * Shows a module's key=value configuration text as a filterable three-column table, driven by an
 * XML template fetched from the server. setDataPatternTable parses the text into a map and walks
 * the template's key elements, taking each value from the map or from the template default. It
 * expands dynamic keys into their sub-keys and appends any leftover map entries as rows with no
 * template element. Double-clicking a row opens an editor chosen by the row's type, writes the
 * result back into configString, then rebuilds the table. Each caret move in the search field
 * rebuilds and re-filters the table as well.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigBooleanEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigDynamicEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigListEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigMultiDynamicEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigNumberEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigStringEditor;
import ru.seltevo.bgbilling.client.common.pattern.editors.ConfigTitle;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.io.Base64;

public class BGServiceConfigModulePatternPanel extends BGPanel
{	
	/**
	 * Table model, created in the constructor after patternTable; the renderer reads it as a field
	 * when it paints, so it is already set by then.
	 */
	private BGTableModel<ConfigTitle> patternModel;
	/**
	 * Built here with a still-null model and replaced in the constructor by the customised table.
	 */
	private BGUTable patternTable = new BGUTable(patternModel);
	/**
	 * HTML pane that shows help for the selected row; the selection listener fills it.
	 */
	private JEditorPane patternHelp = new JEditorPane();
	private BGSplitPane patternSplitPane;
	
	/**
	 * Editor instances; the double-click handler replaces each with a fresh one before every
	 * dialog, and setDataPatternTable also calls dynamicEditor.getValues to split dynamic values.
	 */
	private ConfigStringEditor stringEditor = new ConfigStringEditor();
	private ConfigNumberEditor numberEditor = new ConfigNumberEditor();
	private ConfigDynamicEditor dynamicEditor = new ConfigDynamicEditor();
	private ConfigMultiDynamicEditor multiDynamicEditor = new ConfigMultiDynamicEditor();
	private ConfigListEditor listEditor = new ConfigListEditor();
	private ConfigBooleanEditor booleanEditor = new ConfigBooleanEditor();
	
	/**
	 * Current configuration text; editConfig and resetParam rewrite it, and getTextConfig returns
	 * it.
	 */
	private String configString;

	private BGTextField searchTextField;

	/**
	 * Server reply holding the template, fetched on the first setDataPatternTable call and reused
	 * on every later call.
	 */
	private Document configXmlDoc;
	

	
	public BGServiceConfigModulePatternPanel()
	{
		configString = new String();
		searchTextField = new BGTextField(); 
		configXmlDoc = null;
		
		patternTable = new BGUTable(patternModel) {
			
			@Override
			public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
				
				// Background is reset first because renderer components are reused between cells;
				// otherwise colours from one row would bleed into others.
				Component component = super.prepareRenderer(renderer, row, column);
				
				final ConfigTitle rowConfig = patternModel.getRows().get(row);
				
				component.setBackground(null);
				
				if (isCellSelected(row, column))
				{
					component.setBackground(selectionBackground);
				}
				
				// Rows with a template element get a bold font when their key is present in the
				// text, and a light red background when the value is incorrect. Rows with no
				// template element are keys missing from the template and are painted gray.
				if (rowConfig.getEl() != null)
				{	
					if(rowConfig.isBold())
					{
						component.setFont(new Font(component.getFont().getName(), Font.BOLD, component.getFont().getSize()));
					}
					
					if (!rowConfig.isCorrect())
					{
						final Color col = new Color(255,133,133);
						component.setBackground(isCellSelected(row, column) ? col.darker() : col);
					}
				}
				else
				{
					component.setBackground(Color.GRAY);
					if (isCellSelected(row, column))
					{	
						component.setBackground(Color.DARK_GRAY);
					}
				}
				return component;
			}
		};
		patternModel = new BGTableModel<ConfigTitle>("Конфиг")
		{
			@Override
			protected void initColumns()
			{
				// The identifiers "type", "key" and "value" are what getValue switches on to pick
				// each column's text.
				addColumn("Тип", 150, 150, 150, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
				addColumn("Наименование", 250, 300, 350, "key", true, HorizontalAlignmentTableCellRenderer.LEFT());
				addColumn("Значение", 150, 150, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
			}
			
			@Override
			public Object getValue(ConfigTitle val, int column) throws Exception
			{
				// When the search text is not blank, the first case-insensitive match in the key
				// or value is wrapped in a coloured span. The substring taken from the original
				// string keeps its case. Example: key "dhcp.port" with search "PORT" gives
				// indexStart 5 and indexFinish 9, producing "<html><body>dhcp.<span
				// ...>port</span></body></html>".
				String searchText = searchTextField.getText();
				final String identifier = getIdentifier(column);
				if ("key".equals(identifier))
				{	
					// Формируем раскрашеное значение параметра
					if(!Utils.isBlankString(searchText))
					{
						String keyStr = val.getKey();
						if(keyStr.toLowerCase().indexOf(searchText.toLowerCase()) != -1)
						{
							int indexStart = keyStr.toLowerCase().indexOf(searchText.toLowerCase());
							int indexFinish = indexStart + searchText.length();
							String start = keyStr.substring(0, indexStart);
							String finish = keyStr.substring(indexFinish, keyStr.length());
							String result = "<html><body>" + start +  
									"<span style='color:FF0000;background-color:CBD2E5'>" + keyStr.subSequence(indexStart, indexFinish) 
									+ "</span>" + finish + "</body></html>";
							
							return result;
						}
						else return val.getKey();
					}
					else return val.getKey();
				}
						
				if ("value".equals(identifier))
				{
					// Формируем раскрашеное значение параметра
					if(!Utils.isBlankString(searchText))
					{
						String valueStr = val.getValue();
						if(valueStr.toLowerCase().indexOf(searchText.toLowerCase()) != -1)
						{
							int indexStart = valueStr.toLowerCase().indexOf(searchText.toLowerCase());
							int indexFinish = indexStart + searchText.length();
							String start = valueStr.substring(0, indexStart);
							String finish = valueStr.substring(indexFinish, valueStr.length());
							String result = "<html><body>" + start + 
									"<span style='color:FF0000;background-color:CBD2E5'>" + valueStr.subSequence(indexStart, indexFinish) 
									+ "</span>" + finish + "</body></html>";
							
							return result;
						}
						else return val.getValue();
					}
					else return val.getValue();
				}
				
				// The type label maps the template type to display text and adds a warning suffix
				// when the value is incorrect. The dynamic kinds also count as fine when the value
				// is the empty placeholder "", "|" or "||".
				if("type".equals(identifier)) 
				{
					
					switch (val.getType())
					{
						case "number":
							if(val.isCorrect()) return "Число";
							else return "Число(неверное значение!!!)";

						case "dynamic":
							if(val.isCorrect() || val.getValue().equals("")) return "Динамический";
							else return "Динамический(неверное значение!!!)";

						case "doubleDynamic":
							if(val.isCorrect() || val.getValue().equals("|")) return "Динамический - двойная вложенность";
							else return "Динамический - двойная вложенность (неверное значение!!!)";

						case "tripleDynamic":
							if(val.isCorrect() || val.getValue().equals("||")) return "Динамический - тройная вложенность";
							else return "Динамический - тройная вложенность (неверное значение!!!)";

						case "list":
							if(val.isCorrect()) return "Список";
							else return "Список(неверное значение!!!)";

						case "boolean":
							if(val.isCorrect()) return "Логический";
							else return "Логический(неверное значение!!!)";

						default: 
							if(val.isCorrect()) return "Строка";
							else return "Строка(неверное значение!!!)";
					}
					
				}			
				// Any other column falls back to the model's default lookup.
				return super.getValue(val, column);
			}
		};
		patternTable.setModel(patternModel);
		
		
		// The table sits on the left and the help pane on the right; setDataPatternTable later
		// puts the divider at 0.8 of the width.
		patternSplitPane = new BGSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(patternTable), new JScrollPane(patternHelp));
		
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	private void jbInit() throws Exception
	{
		// Grid row 0 holds the label and the search field, with only the field taking spare width.
		// Row 1 holds the split pane, spanning both columns and taking all spare space.
		this.setLayout(new GridBagLayout());
		
		this.add(
				new JLabel("Поиск:"), 
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));
		
		this.add(
				searchTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));
		
		
		this.add(
				new JScrollPane(patternSplitPane),
				new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 5, 5), 0, 0));
		
		patternHelp.setContentType("text/html");
		patternHelp.setEditable(false);
		
		patternTable.getSelectionModel().addListSelectionListener(e -> {
			
			// Acts only on the final selection event, so the help is built once per selection
			// change.
			if(e.getValueIsAdjusting()) return;
			
			String text = "Справка по данному параметру отсутствует";
			
			ConfigTitle selectRow = null;
				
			// The help text comes from the row element's "help" child. Rows without a template
			// element keep the default message.
			if(patternModel != null && (selectRow = patternModel.getSelectedRow()) != null && selectRow.getEl() != null)
			{					
				// Получаем подсказку по параметру
				try {
					Element helpElement = XMLUtils.selectElement(patternModel.getSelectedRow().getEl(), "help");
					if (helpElement != null)
					{
						text = helpElement.getTextContent();
					}
				}
				catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
				
				// Получаем все значения списка, если он используется
				if("list".equals(selectRow.getType()) && selectRow.getEl().hasChildNodes())
				{
					// For list parameters, the items from the same combo model the list editor
					// uses are appended below the help text. Items are added until the first blank
					// one, and the item equal to the default value is marked.
					ConfigListEditor ed = new ConfigListEditor();
					DefaultComboBoxModel<ComboBoxItem> boxModel = ed.buildComboBox(selectRow.getEl(), null, "value");
					
					// Получаем значение по умолчанию
					String defVal = selectRow.getDefaultValue();
					
					// Перебираем значения в цикле 
					for(int i = 0; i < boxModel.getSize(); i++)
					{
						ComboBoxItem item = boxModel.getElementAt(i);		
						if(Utils.isBlankString(item.toString())) break;
						text += "<br>" + item;
						if(Utils.notBlankString(defVal) && defVal.equals(item.getObject())) text += " <b>(по умолчанию)</b>";
					}
				}
			}
			patternHelp.setText(text);
		});
		
		patternTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				
				// Обработка двойного клика
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					
					// Each branch calls editConfig before setValue because editConfig reads the
					// row's current text through getRow to find the line to replace. A reset then
					// removes that line again through resetParam.
					final ConfigTitle selectRow = patternModel.getSelectedRow();
					
					// Создаем редактор нужного типа
					switch (selectRow.getType())
					{	
						case "number":
							numberEditor = new ConfigNumberEditor();
							if(numberEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow, numberEditor.getResult());
								selectRow.setValue(numberEditor.getResult());
								if(numberEditor.isReset()) resetParam(selectRow);
							}
							break;
							
						case "dynamic":
							dynamicEditor = new ConfigDynamicEditor();
							if(dynamicEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow, dynamicEditor.getResult());
								selectRow.setValue(dynamicEditor.getResult());
								if(dynamicEditor.isReset()) resetParam(selectRow);
							}
							break;	
							
						case "list":
							listEditor = new ConfigListEditor();
							if(listEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow,listEditor.getResult());
								selectRow.setValue(listEditor.getResult());
								if(listEditor.isReset()) resetParam(selectRow);
							}
							break;
							
						case "boolean":
							booleanEditor = new ConfigBooleanEditor();
							if(booleanEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow,booleanEditor.getResult());
								selectRow.setValue(booleanEditor.getResult());
								if(booleanEditor.isReset()) resetParam(selectRow);
							}
							break;
							
						case "doubleDynamic":
							
							multiDynamicEditor = new ConfigMultiDynamicEditor();
							
							if(multiDynamicEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow, multiDynamicEditor.getResult());
								selectRow.setValue(multiDynamicEditor.getResult());
								if(multiDynamicEditor.isReset()) resetParam(selectRow);
							}
							break;
							
						case "tripleDynamic":
							
							multiDynamicEditor = new ConfigMultiDynamicEditor();
							
							if(multiDynamicEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow, multiDynamicEditor.getResult());
								selectRow.setValue(multiDynamicEditor.getResult());
								if(multiDynamicEditor.isReset()) resetParam(selectRow);
							}
							break;
							
						default: 
							stringEditor = new ConfigStringEditor();
							if(stringEditor.showDialog(selectRow).equals("ok"))
							{
								editConfig(selectRow ,stringEditor.getResult());
								selectRow.setValue(stringEditor.getResult());
								if(stringEditor.isReset()) resetParam(selectRow);
							}
							break;
					}
					
					// Rebuilds the table from the rewritten text so that expanded sub-keys and
					// bold marks match the new value.
					setDataPatternTable(configString);
					
				}
				super.mouseClicked(e);
			}
		});
		
		// Every caret move, including typing, re-runs the whole build with the current search
		// text, which is how filtering happens.
		searchTextField.addCaretListener(new CaretListener() {
			
			@Override
			public void caretUpdate(CaretEvent event) {
				setDataPatternTable(configString);
			}
		});
	}
	
	/**
	 * Uses the non-local template request.
	 */
	public void setDataPatternTable(String config)
	{
		setDataPatternTable(config, false);
	}
	
	public void setDataPatternTable(String config, boolean local)
	{
		// The divider position is reset on every call, so each rebuild, including each search
		// keystroke, moves it back to 0.8.
		patternSplitPane.setDefaultDividerLocation(0.8);

		configString = config;
		
		// A line counts as an entry only if it is not a comment starting with "#" after trimming
		// and it contains "=". The key is everything before the first "=", without trimming, and
		// the value is everything after it. With duplicate keys, the later line wins.
		final String[] textConfig = config.split("\n");
		
		
		final HashMap<String, String> configMap = new HashMap<String, String>();
		
		for(String line : textConfig)
		{	if (!line.trim().startsWith("#"))
			{	int index = line.indexOf("=");
				if(index!= -1)
				{
					configMap.put(line.substring(0, index), line.substring(index+1));
				}
			}	
		}
		
		final List<ConfigTitle> listModel = new ArrayList<>();
		
		
		try
		{
			// Получаем XML шаблон 
			if(configXmlDoc == null)
			{
				// The "local" attribute is sent only when local is true, and only on the first
				// fetch, because the reply is cached in configXmlDoc afterwards.
				final Request request = new Request();
				request.setAction("GetConfigXml");
				request.setModule("admin");
				request.setModuleId(getModuleId());
				
				if(local) request.setAttribute("local", local);
				configXmlDoc = TransferManager.getDocument(request);
			}
						
			if(ClientUtils.checkStatus(configXmlDoc))
			{
				Element con = XMLUtils.selectElement(configXmlDoc, "//configXml");
				// The template travels Base64-encoded in the "config" attribute of the configXml
				// element. An empty attribute gives a table built only from the leftover text
				// entries.
				String configInBase64 = con.getAttribute("config");
				
				
				if(!configInBase64.isEmpty()) 
				{
					final Document configXml = XMLUtils.parseDocument(Base64.decode(Utils.stringToBytes(configInBase64, null)));
					
					// Перебираем список то шаблона 
					for(final Element el : XMLUtils.selectElements(configXml, "/data/key"))
					{
						// A key found in the text is shown bold and removed from configMap;
						// otherwise the template default is shown non-bold. Whatever remains in
						// configMap at the end is the set of entries the template does not
						// describe.
						final String key = el.getAttribute("key");
						String   value = configMap.get(key);
						boolean isBold = true;
						
						if(value == null)
						{
							value = el.getAttribute("default");
							isBold = false;
						}
						else configMap.remove(key);
						
						
						if(contains(key, value)) listModel.add(new ConfigTitle(value, el, isBold));
						
						// Expands plain dynamic keys; the doubleDynamic and tripleDynamic blocks
						// below handle nested types and do nothing for other types.
						dynamic(key, value, el, configMap, configXml, listModel);
						
						// Обработка двойной вложенности
						if(el.getAttribute("type").equals("doubleDynamic") && !value.equals("|") && !value.isEmpty())
						{
							// Разбираем основное значение
							int sep = value.lastIndexOf('|');
							// The value is split at its last '|': the part before it feeds '%' in
							// each sub-key mask and the part after it feeds '$'. For example,
							// "1,2|5" gives outer "1,2" and inner "5". If getValues returned
							// ["1","2"] and ["5"], the mask "port.%.$" would yield port.1.5 and
							// port.2.5.
							if(sep > 0)
							{
								String subVal = value.substring(sep+1);
								value = value.substring(0, sep);
								
								final String[] valueMas = dynamicEditor.getValues(value);
								final String[] subValueMas = dynamicEditor.getValues(subVal);
								
								if(valueMas != null && subValueMas != null)
								{
									for(Element elSub : XMLUtils.selectElements(configXml, "/data/subKey[@parentKey='"+key+"']"))
									{	
										for(int i=0;i<valueMas.length;i++)
										{
											String Bkey = elSub.getAttribute("mask").replaceFirst("%", valueMas[i]);
											for(int ind = 0; ind<subValueMas.length; ind++)
											{
												final String subKey = Bkey.replaceFirst("\\$", subValueMas[ind]);
												String valueSub = configMap.get(subKey);
												isBold = true;
												if(valueSub == null)
												{
													valueSub = elSub.getAttribute("default");
													isBold = false;
												}
												else configMap.remove(subKey);
												
												if(contains(subKey, valueSub)) listModel.add(new ConfigTitle(subKey, valueSub, elSub, isBold));
											}
										}	
									}
								}
							}
							else 
							{
								// A separator at position 0, such as "|5", or no separator at all,
								// reports the entry instead of expanding it.
								ClientUtils.showErrorMessageDialog("Ошибка при разборе значения параметра: \n" + key + "=" + value);
							}
						}
						
						// Обработка тройной вложенности
						if(el.getAttribute("type").equals("tripleDynamic") && !value.isEmpty())
						{
							// The value is expected to hold two '|' separators, split from the
							// right: "a|b|c" gives value "a" for '@', midVal "b" for '%' and
							// subVal "c" for '$'. If substring throws, the outer catch shows the
							// error and the remaining template keys are not processed.
							final String subVal; final String midVal; final String boofValue; String[] valueMas; String[] subValueMas; String[] midValueMas;
							
							int sep = value.lastIndexOf('|');
							subVal = value.substring(sep+1);
							boofValue = value.substring(0, sep);
							
							sep = boofValue.lastIndexOf('|');
							midVal = boofValue.substring(sep+1);
							value = boofValue.substring(0, sep);
							
							valueMas = dynamicEditor.getValues(value);
							subValueMas = dynamicEditor.getValues(subVal);
							midValueMas = dynamicEditor.getValues(midVal);
							
							// All three arrays are part of this null check.
							if(valueMas != null && subValueMas != null && midValueMas != null)
							{
								for(Element elSub : XMLUtils.selectElements(configXml, "/data/subKey[@parentKey='"+key+"']"))
								{	
									for(int i=0;i<valueMas.length;i++)
									{
										// The outer value fills '@' in the mask, then each middle
										// value fills '%', then each inner value fills '$', so the
										// row count is the product of the three array lengths for
										// every matching sub-key element.
										String Bkey = elSub.getAttribute("mask").replaceFirst("@", valueMas[i]);
										
										for(int ind = 0; ind<midValueMas.length; ind++)
										{
											String Mkey = Bkey.replaceFirst("%", midValueMas[ind]);	
										
											for(int lInd = 0; lInd<subValueMas.length; lInd++)
											{
												final String subKey = Mkey.replaceFirst("\\$", subValueMas[lInd]);
												String valueSub = configMap.get(subKey);
												isBold = true;
												if(valueSub == null)
												{
													valueSub = elSub.getAttribute("default");
													isBold = false;
												}
												else configMap.remove(subKey);
												
												if(contains(subKey, valueSub)) listModel.add(new ConfigTitle(subKey, valueSub, elSub, isBold));
											}
										}	
									}
								}
							}
						}
					}					
				}
			}				
		}
		catch (Exception e)
		{
			ClientUtils.showErrorMessageDialog(e);
		}
		
		// Вывод параметров которых нет в шаблоне 
		if(configMap.size() > 0)
		{
			for(Map.Entry<String, String> entry : configMap.entrySet())
			{
				// Keys not in the template get a null element, which the renderer paints gray and
				// which has no help or typed editor.
				if(contains(entry.getKey(), entry.getValue())) listModel.add(new ConfigTitle(entry.getKey(), entry.getValue(), null, false));
				
			}
		}
		
		// The whole row list is replaced in one call, so the table only ever shows the result of
		// the latest build.
		patternModel.setData(listModel, false);	
		
	}
	/**
	 * Recurses only while the element's type is "dynamic". Each sub-key element whose parentKey
	 * equals the key produces one row per value, with '$' in its mask replaced by that value. Each
	 * generated sub-key is then expanded again with its own value and element.
	 */
	private void dynamic(String key, String value, Element el, Map<String, String> configMap, Document configXml, List<ConfigTitle> listModel) throws Exception
	{
		if(el.getAttribute("type").equals("dynamic"))
		{
			String[] valueMas = dynamicEditor.getValues(value);
			if(valueMas != null)
			{
				for(int i=0;i<valueMas.length;i++)
				{
					for(Element subEl : XMLUtils.selectElements(configXml, "/data/subKey[@parentKey='"+ key +"']"))
					{	
						final String subKey = subEl.getAttribute("mask").replaceFirst("\\$", valueMas[i]);
						String subValue = configMap.get(subKey);
						boolean isBold = true;
						if(subValue == null) 
						{
							subValue = subEl.getAttribute("default");
							isBold = false;
						}
						else configMap.remove(subKey);
						
						if(contains(subKey, subValue)) listModel.add(new ConfigTitle(subKey, subValue, subEl, isBold));
						
						// Рекурсия для множественных вложений элемента
						dynamic(subKey, subValue, subEl, configMap, configXml, listModel);			
					}
				}
			}
		}
	}
	
	/**
	 * Writes "key=result" into configString. Exceptions are swallowed, so on failure the text
	 * stays unchanged but the row value is still updated by the caller.
	 */
	private void editConfig(ConfigTitle selectRow, String resultText )
	{
		try 
		{	
			String oldText = selectRow.getRow();
			String newText = selectRow.getKey() + "=" + resultText;

			// The new line is escaped because it is used as a replaceFirst replacement string,
			// where '\' and '$' are special.
			String nTxt = ecran(newText);
			
			// The pattern is quoted and anchored to a line start in multiline mode, so only the
			// first line that begins with the old text is replaced.
			if(configString.indexOf(oldText) != -1)
			{
				configString = configString.replaceFirst("(?m)^" + Pattern.quote(oldText), nTxt);
			}
			else
			{
				// If the parameter was not in the text yet, the new line is inserted after the
				// line of the nearest bold row above it. The previous line is written back escaped
				// so it comes out unchanged. With no such row, the line is prepended unescaped,
				// since a plain concatenation needs no escaping.
				int prevIndex = getPreviousRowNumber(patternModel.getRows().indexOf(selectRow));
				if(prevIndex != -1)
				{
					String prevString = patternModel.getRows().get(prevIndex).getRow();
					String pStr = ecran(prevString);
					configString = configString.replaceFirst("(?m)^" + Pattern.quote(prevString), pStr + "\n" + nTxt);
				}
				else configString = newText + "\n" + configString;
			}

			selectRow.setBold(true);
		}
		catch (Exception e) {
		}
	}
	
	private String ecran(String newText)
	{
		// Doubles every backslash and then prefixes every '$' with a backslash. For example, a\b$c
		// becomes a\\b\$c, which replaceFirst writes back as a\b$c.
		String nTxt = newText.replaceAll("([\\\\])", "\\\\\\\\");		
		nTxt = nTxt.replaceAll("([\\$])", "\\\\\\$");
		return nTxt; 
	}
	
	public String getTextConfig()
	{
		return configString;
	}
	
	/**
	 * Возвращает номер предыдущей жирной строки относительно заданной.
	 * @param numberRow - номер текущей строки
	 * @return - номер предыдущей жирной строки или -1
	 */
	private int getPreviousRowNumber(int numberRow)
	{
		// The scan stops before index 0, and a numberRow of -1 from a failed indexOf skips the
		// loop, so both cases return -1.
		for (int i = numberRow - 1; i > 0; i--)
		{
			if (patternModel.getRows().get(i).isBold()) return i;
		}
		return -1;		
	}
	/**
	 * Удаляет строку, соответствующую параметру
	 * @param selectRow
	 */
	private void resetParam(ConfigTitle selectRow)
	{	if(selectRow.isBold())
		{
			try 
			{
				// Only bold rows, whose key is present in the text, are removed. The pattern
				// includes the trailing newline, so the line and its break are deleted together
				// before the table is rebuilt.
				configString = configString.replaceFirst("(?m)^" + Pattern.quote(selectRow.getRow()) + "\n", "");
				selectRow.setBold(false);
				setDataPatternTable(configString);
			} catch (Exception e) {}
		}
	}
	
	private boolean contains(String key, String value)
	{
		// Blank search text keeps every row. Otherwise a row is kept when the search text occurs,
		// ignoring case, in either its key or its value.
		if(!Utils.isBlankString(searchTextField.getText()))
		{
			if(key.toLowerCase().indexOf(searchTextField.getText().toLowerCase()) != -1
					|| value.toLowerCase().indexOf(searchTextField.getText().toLowerCase()) != -1)
			{	
				return true; 
			}
			else return false;
		}
		else return true;
	}
	
}
