/*
 * A Swing panel for choosing a server-side dynamic class that implements a given interface,
 * creating a new one, or opening one for editing. The panel has three layouts. In field mode a
 * read-only field sits beside select, new and edit buttons. In the two list modes a list of
 * classes answers double-clicks, and the last mode also puts new and edit buttons above the list.
 * refresh asks DynamicCodeService for the classes of ifaceName and every additional interface and
 * keeps them in classes, which the select dialog and the field's highlight read. The NEW_CLASS,
 * EDIT_CLASS and SELECT_CLASS actions are registered in initActions and run through performAction;
 * the setters for interfaces, imports and superclass must be called before refresh or creation,
 * since both read those fields.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

/**
 * Этот класс позволяет выбрать класс и отредактировать его. 
 */
public class DynamicClassChooser extends BGUPanel 
{
	/**
	 * Display modes: MODE_FIELD shows a field plus select, new and edit buttons, MODE_LIST only
	 * the class list, and MODE_LIST_WITH_NEW_CLASS_PANEL the list below new and edit buttons.
	 */
	public static final int MODE_FIELD = 0;
	public static final int MODE_LIST = 1;
	public static final int MODE_LIST_WITH_NEW_CLASS_PANEL = 2;
	
	//пункты при mode == MODE_LIST
	private static final String CREATE_NEW_CLASS = "<< Создать новый класс >>";
	
	/**
	 * These icon names also become the buttons' action commands, which the shared listener in
	 * buildEditClassPanel compares against.
	 */
	private static final String ICON_ITEM_EDIT = "item_edit";
	private static final String ICON_ITEM_ADD = "item_add";
	private static final String ICON_ITEM_SELECT = "item_properties";
	
	/**
	 * Keys of the actions registered in initActions; buttons, double-clicks and NewClassNameDialog
	 * trigger them with performAction.
	 */
	public static final String EDIT_CLASS = "edit_class";
	public static final String NEW_CLASS = "new_class";
	public static final String SELECT_CLASS = "select_class";
	
	//пустой элемент, добавляемый в список при dummy == true
	private static final String EMPTY_ELEMENT = " --- ";
	
	/**
	 * Set once in the constructor; most methods branch on it to work on either classNamesList or
	 * classNameField.
	 */
	private int mode = MODE_FIELD;
	/**
	 * When true, refresh puts EMPTY_ELEMENT first in the class list, and getSelectedClass reports
	 * that entry as null.
	 */
	private boolean dummy = false;
	
	//если true, то возможно создание новых классов
	private boolean newClass = true;
	
	/**
	 * Read only by NEW_CLASS: when it is true and additionalIfaces is not empty, the new class
	 * implements every listed interface, not just ifaceName.
	 */
	private boolean newClassWithAdditionalIfaces = false;
	
	//Имя нового класса
	private String newClassName = null;
	
	/**
	 * The main interface: refresh looks classes up by it, NEW_CLASS always implements it, and the
	 * select handler receives it.
	 */
	private String ifaceName;
	private List<String> additionalIfaces = new ArrayList<>(); 
	
	//Имя класса (включая пакет), от которого наследуется класс
	private String extendsClassName = null;
	
	/**
	 * Both sets go unchanged into GeneratorOptions when a class is created.
	 */
	private Set<String> defaultImports;
	private Set<String> derivingIfaces;
	
	//список классов
	private BGUList<DynamicClass> classNamesList = new BGUList<>();
	
	//поле выбора класса в режиме MODE_FIELD
	private ClassNameField classNameField = new ClassNameField();
	
	/** Обработчик выбора класса, вызывается из onSelectDynamicClass
	 */
	private SelectDynamicClass selectDynamicClass = null;
	
	/** Весь список классов */
	private List<DynamicClass> classes = new ArrayList<DynamicClass>();
	
	/** Префикс для формирования имени класса (пакета) */
	private String newClassPrefix;
	
	/**
	 * Uses field mode.
	 */
	public DynamicClassChooser(boolean dummy)
	{
		this(dummy, MODE_FIELD);
	}
	/**
	 * Конструктор
	 * @param dummy
	 * @param mode
	 */	
	public DynamicClassChooser(boolean dummy, int mode)
	{
		super(new ClientContext("kernel", 0, 0, ""));
		this.mode = mode;
		this.dummy = dummy;
		// Single selection, because every list action works on the one value returned by
		// getSelectedValue.
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) 
		{
			classNamesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			classNamesList.setToolTipText("Используйте двойной клик для создания/редактирования класса");
		}
		
		build();
	}
	
	/**
	 * Установка обработчика события выбора класса
	 * @param selectDynamicClass
	 */
	public void setSelectHandler(SelectDynamicClass selectDynamicClass)
	{
		this.selectDynamicClass = selectDynamicClass;
	}

	/**
	 * Вызов обработчика события
	 * @param selectedItem - выбранный класс
	 */
	public void onSelectDynamicClass(DynamicClass selectedItem)
	{
		if(selectDynamicClass != null)
		{
			try
			{
				// Handler exceptions are shown in a dialog and not rethrown, so
				// ClassNameField.setDynamicClass still finishes firing its action event and
				// setting its highlight.
				selectDynamicClass.on(selectedItem, ifaceName);
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}
	
	/**
	 * Строит панельку
	 */
	@Override
	protected void jbInit()
	{
		setLayout(new GridBagLayout());

		// A mode value other than the three constants adds no components, so the panel stays
		// empty.
		if(mode == MODE_LIST) buildListMode(mode);
		else if(mode == MODE_LIST_WITH_NEW_CLASS_PANEL) 
		{
			buildListMode(mode);
			buildEditClassPanel();
		}
		else if(mode == MODE_FIELD)
		{
			buildEditClassPanel();
		}
	}
	
	/**
	 * Делает список классов
	 * @param mode
	 */
	private void buildListMode(int mode)
	{
		// Double-click: the CREATE_NEW_CLASS placeholder asks for a name and runs NEW_CLASS. Any
		// other item, EMPTY_ELEMENT included, runs EDIT_CLASS, which reports "no class selected"
		// for the empty entry because getSelectedClass returns null for it.
		classNamesList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent) 
			{
				if(mouseEvent.getClickCount() == 2)
				{
					DynamicClass dynamicClass = classNamesList.getSelectedValue();
					if(dynamicClass != null)
					{
						if(CREATE_NEW_CLASS.equals(dynamicClass.getClassName()))
						{
							JLabel message = new JLabel("Введите имя нового класса");
							message.setPreferredSize(new Dimension(500, 20));
							// The dialog result replaces newClassName; cancelling yields null, so
							// the blank check below skips creation.
							newClassName = JOptionPane.showInputDialog(JOptionPane.getRootFrame(), message, "Запрос", JOptionPane.QUESTION_MESSAGE);
							if(Utils.notBlankString(newClassName))
							{
								performAction(NEW_CLASS);
							}
						}
						else
						{
							performAction(EDIT_CLASS);
						}
					}
				}
			}
		});
		
		// The list goes in row 1; in panel mode it spans two columns so it sits under both buttons
		// in row 0.
		add(new JScrollPane(classNamesList),
				new GridBagConstraints(0, 1, mode == MODE_LIST ? 1 : 2, 1, 1, 1, GridBagConstraints.CENTER, 
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
	}
	
	/**
	 * Делает кнопки для доступа к редакции кода и еще одно поле
	 */
	private void buildEditClassPanel()
	{
		// One listener serves all three buttons and dispatches on the action command, which
		// CCButton sets to the icon name.
		ActionListener actionListener = event ->
		{
			if(ICON_ITEM_ADD.equals(event.getActionCommand()))
			{
				// The dialog starts with the prefix (blank if unset); its doApply stores the name
				// and runs NEW_CLASS.
				new NewClassNameDialog("Новый класс", Utils.maskBlank(newClassPrefix, "")).open();
			}
			else if(ICON_ITEM_EDIT.equals(event.getActionCommand()))
			{
				performAction(EDIT_CLASS);
			}
			else if(ICON_ITEM_SELECT.equals(event.getActionCommand()))
			{
				performAction(SELECT_CLASS);				
			}
		};
		
		CCButton selectButton = new CCButton(ICON_ITEM_SELECT, "Выбрать класс", actionListener);
		selectButton.setBorderPainted(false);

		CCButton newButton = new CCButton(ICON_ITEM_ADD, "Создать новый класс", actionListener);
		newButton.setBorderPainted(false);
		
		CCButton editButton = new CCButton(ICON_ITEM_EDIT, "Редактировать выбранный класс", actionListener);
		editButton.setBorderPainted(false);

		// In field mode, RELATIVE places field, select, new and edit left to right in row 0, and
		// only the field has horizontal weight, so it alone stretches. Panel mode has no select
		// button: new and edit go in columns 0 and 1.
		if(mode == MODE_FIELD)
		{			
			add(classNameField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
			
			add( selectButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
						
			add(newButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			add(editButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		else
		{
			add(newButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));

			add(editButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));			
		}
	}
	
	/**
	 * Кнопка
	 */
	static class CCButton extends JButton
	{
		public CCButton(String icon, String toolTipText, ActionListener actionListener)
		{
			// The icon name is used twice: to load the icon and, below, as the action command.
			super(ClientUtils.getIcon(icon));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(toolTipText);
			setActionCommand(icon);
			addActionListener(actionListener);
		}
	}
	
	
	@Override
	protected void initActions()
	{
		// Reloads the class list with this panel's own context.
		new BGActionRefresh(e ->
		{
			refresh(getContext());
		});

		//создать класс
		new DefaultAction(NEW_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// newClassName has to be set beforehand, by NewClassNameDialog, the list's input
				// prompt or setNewNameClass.
				if(!Utils.notBlankString(newClassName))
					throw new BGMessageException("Введите название класса!");
				// The server is checked first so an existing class is never regenerated over.
				if(getContext().getPort(DynamicCodeService.class).isClassExists(newClassName))
					throw new BGMessageException("Такой класс уже существует!");
				
				GeneratorOptions generatorOptions = new GeneratorOptions();
				generatorOptions.setFullClassName(newClassName);
				generatorOptions.setDefaultImports(defaultImports);
				generatorOptions.setDerivingInterfaceNames(derivingIfaces);
				generatorOptions.setSuperclassName(extendsClassName);

				// Example: ifaceName A, additionalIfaces [B, C]. With the flag true the set is {A,
				// B, C}; with it false only {A}. Using a set removes a repeated name.
				if(Utils.notEmptyCollection(additionalIfaces) && newClassWithAdditionalIfaces)
				{
					Set<String> set = new HashSet<>();
					set.add(ifaceName);
					set.addAll(additionalIfaces);
					generatorOptions.setInterfaceNames(set);
				}
				else
				{
					//в качестве интерфейса будет использоваться тот, по которому собственно и
					//ищутся классы, сколько бы их там ни было
					generatorOptions.setInterfaceNames(Collections.singleton(ifaceName));
				}

				// Both steps go to the same code panel: the source is generated from the options
				// first and compiled only after that.
				DynamicCodeLibraryPanel dynamicCodeLibraryPanel = getCodePanel();
				
				dynamicCodeLibraryPanel.performAction(generatorOptions, 
						"new", 
						"new");

				dynamicCodeLibraryPanel.performAction(null, 
						"compile", 
						"compile");
				
				// The new entry has id 0. In list modes it is appended and selected. In field mode
				// it is set on the field, which fires the select handler; because it is not yet in
				// classes, the field turns yellow until the next refresh.
				DynamicClass dynamicClass = new DynamicClass(newClassName, 0);
				
				if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
				{
					classNamesList.getModel().addElement(dynamicClass);
					classNamesList.setSelectedValue(dynamicClass, true);
				}
				else
				{
					classNameField.setDynamicClass(dynamicClass);
				}
			}
		};

		//редактировать класс
		new DefaultAction(EDIT_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// A blank selection covers three cases: nothing selected, EMPTY_ELEMENT, or the
				// CREATE_NEW_CLASS placeholder.
				if(Utils.isBlankString(getSelectedClass()))
				{
					ClientUtils.showErrorMessageDialog("Не выбран класс!");
					return;
				}
				
				GeneratorOptions generatorOptions = new GeneratorOptions();
				generatorOptions.setFullClassName(getSelectedClass());

				DynamicCodeLibraryPanel dynamicCodeLibraryPanel = getCodePanel();
				dynamicCodeLibraryPanel.performAction(generatorOptions, "edit", "edit");
			}
		};

		//выбрать класс
		new DefaultAction(SELECT_CLASS, "")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// The dialog opens with the field's current class preselected; only field mode has
				// a select button.
				new SelectClassNameDialog("Выбор класса", classNameField.getDynamicClass()).open();
			}
		};
	}
	
	/**
	 * Стоит ли разрешить создание новых классов
	 * @param newClass
	 */
	public void setNewClass(boolean newClass)
	{
		this.newClass = newClass;
	}
	
	/**
	 * Имя класса
	 * @param newClassName
	 */
	public void setNewNameClass(String newClassName)
	{
		this.newClassName = newClassName;
	}
	
	/** Установка префикса для формирования имени класса (пакета) */
	public void setNewClassPrefix( String prefix )
	{
		this.newClassPrefix = prefix;
	}
	
	
	@Override
	public void setToolTipText(String text)
	{
		// In list modes the tooltip goes on the list, where the pointer actually rests, and it
		// replaces the double-click hint set in the constructor.
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			classNamesList.setToolTipText(text);
		}
		else
		{
			super.setToolTipText(text);
		}
	}
	
	/**
	 * Задает интерфейс, которы должен имплементировать класс. Обязательное условие.
	 * @param ifaceName
	 */
	public void setIfaceName(String ifaceName)
	{
		this.ifaceName = ifaceName;
	}
	
	/**
	 * Добавляет дополнительное наименование интерфейса, если есть.
	 * @param additionalIfaceName
	 */
	public void addIfaceName(String additionalIfaceName)
	{
		// Blank names are skipped. Duplicates are kept, so refresh would query a repeated
		// interface more than once.
		if(Utils.notBlankString(additionalIfaceName))
		{
			additionalIfaces.add(additionalIfaceName);
		}
	}
	
	/**
	 * @return список наименований дополнительных интерфейсов.
	 */
	public List<String> getAdditionalIfaces()
	{
		// Returns the live list, so changes to it affect the next refresh and NEW_CLASS.
		return additionalIfaces;
	}
	
	/**
	 * Задает флаг, необходимо ли произодить явную имплементацию всех указанных интерфейсов классом 
	 * создаваемым через GeneratorOptions в блоке 'if'. (GeneratorOptions - класс, указыващий
	 * код-генератору на какие основе и какие параметры взять, чтобы сгенерировать новый код).
	 * Так же исходный интерфейс всегда методаться явно.
	 * @param newClassWithAdditionalIfaces true - имплементировать все интерфейсы, false - только интерфейс 
	 * исходный.
	 */
	public void setNewClassWithAdditionalIfaces(boolean newClassWithAdditionalIfaces)
	{
		this.newClassWithAdditionalIfaces = newClassWithAdditionalIfaces;
	}
	
	/**
	 * Задает имя класса от которого должен наследоваться класс.
	 * @param className
	 */
	public void setSuperclassName(String className)
	{
		this.extendsClassName = className;
	}
	
	/**
	 * Задает список классов, которые необходимо дефолтно добавлять при импорте для нового класа
	 * @param defaultImports
	 */
	public void setDefaultImports(Set<String> defaultImports)
	{
		this.defaultImports = defaultImports;
	}
	
	public void setDerivingIfaces(Set<String> derivingIfaces)
	{
		this.derivingIfaces = derivingIfaces;
	}
	
	/**
	 * @return Панель редактирования кода.
	 */
	private static DynamicCodeLibraryPanel getCodePanel()
	{
		// Gets the code library panel from the main frame's tabbed pane under the fixed key
		// "dynamic_library_panel".
		return BGClientBase.getFrame().getTabbedPane().addTab("dynamic_library_panel", DynamicCodeLibraryPanel.class);
	}
	
	/**
	 * Возвращает выбранный класс
	 * @return
	 */
	public String getSelectedClass()
	{
		// Returns null for no selection and for either placeholder entry; otherwise returns the
		// class name.
		DynamicClass dynamicClass;
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			dynamicClass = classNamesList.getSelectedValue();
		}
		else
		{
			dynamicClass = classNameField.getDynamicClass();
		}
		
		if(dynamicClass == null || dynamicClass.getClassName().equals(EMPTY_ELEMENT) || 
				dynamicClass.getClassName().equals(CREATE_NEW_CLASS)) return null;
		
		return dynamicClass.getClassName();
	}
	
	/**
	 * Устанавливает выбранный класс
	 * @param index
	 */
	public void setSelectedIndex(int index)
	{
		// In list modes the index counts placeholder rows. In field mode it indexes classes, where
		// EMPTY_ELEMENT is element 0 when dummy is set, and an index out of range throws from
		// List.get.
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			classNamesList.setSelectedIndex(index);
		}
		else
		{
			classNameField.setDynamicClass(classes.get(index));
		}
	}

	/**
	 * Устанавливает выбранный класс
	 * @param className - имя класса
	 */
	public void setSelectedItem(String className)
	{
		// A probe with id 0. JList.setSelectedValue finds its item with equals, so a match depends
		// on how DynamicClass compares instances.
		DynamicClass dynamicClass = new DynamicClass(className, 0);
		
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			classNamesList.setSelectedValue(dynamicClass, true);
		}
		else
		{
			classNameField.setDynamicClass(dynamicClass);
		}
	}
	
	/**
	 * Удаляет выбор класса
	 */
	public void clearSelection()
	{
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			classNamesList.clearSelection();
		}
		else
		{
			// Clearing the field also calls the select handler with null and fires an action
			// event.
			classNameField.setDynamicClass(null);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Enables or disables whichever component the mode displays, alongside the panel itself.
		super.setEnabled(enabled);
		(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL ? classNamesList : classNameField).setEnabled(enabled);
	}
	
	
	/**
	 * Возвращает список классов
	 * @return
	 */
	public BGUList<DynamicClass> getClassNamesList()
	{
		return classNamesList;
	}
	
	/**
	 * 	Возвращает имя нового класса
	 * @return
	 */
	public String getNewClassName()
	{
		return newClassName;
	}
	
	/**
	 * Обновление данных 
	 * @param context
	 */
	public void refresh(ClientContext context)
	{
		// A local list is filled first and only then published to the classes field.
		List<DynamicClass> classes = new ArrayList<>();
		
		try
		{
			classes.addAll(context.getPort(DynamicCodeService.class, 0).getDynamicClassesByInterface(ifaceName));
			if(Utils.notEmptyCollection(additionalIfaces))
			{
				for(String iface : additionalIfaces)
				{
					// Results for each additional interface are appended after those for
					// ifaceName, with no deduplication.
					classes.addAll(context.getPort(DynamicCodeService.class, 0).getDynamicClassesByInterface(iface));
				}
			}
		}
		catch (Exception ex)
		{
			// If a lookup fails, whatever was gathered before the failure is still published after
			// the error dialog.
			ClientUtils.showErrorMessageDialog(ex);
		}
		
		// In list mode with both flags set, the final order is [CREATE_NEW_CLASS, EMPTY_ELEMENT,
		// found classes...].
		if(dummy)
		{
			classes.add(0, new DynamicClass(EMPTY_ELEMENT, 0));
		}
		
		// this.classes and the local list are the same object, so the placeholder added below also
		// appears in getClasses and in the select dialog.
		this.classes = classes;
		
		if(mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL)
		{
			if(newClass)
			{
				classes.add(0, new DynamicClass(CREATE_NEW_CLASS, 0));
			}
			
			classNamesList.setData(classes);
		}
	}
	
	public List<DynamicClass> getClasses()
	{
		return classes;
	}
	
	public ClassNameField getClassNameField()
	{
		return classNameField;
	}
	
	public interface SelectDynamicClass
	{
		void on(DynamicClass dynamicClass, String ifaceName);
	}
	
	/**
	 * Диалог получения имени нового класса
	 */
	class NewClassNameDialog extends BGEditorDialog<String>
	{
		/**
		 * Fifty columns wide.
		 */
		private JTextField newClassNameField = new JTextField(50);
		
		public NewClassNameDialog(String title, String data)
		{
			super(title, data);
			
			// Clears any earlier name so that a cancelled dialog leaves no stale value for
			// NEW_CLASS.
			newClassName = null;
		}

		@Override
		public void doDialogPanel()
		{
			panel.add(new JLabel("Имя класса:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 
					1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0,0));
			panel.add(newClassNameField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 
					1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0,0));
			newClassNameField.setText(data);
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Only empty text is rejected here; whitespace-only text passes, then fails
			// NEW_CLASS's notBlankString check.
			if(newClassNameField.getText().length() == 0)
			{
				newClassName = null;
				ClientUtils.showErrorMessageDialog("Введите название класса!");
				return false;
			}

			newClassName = newClassNameField.getText();
			performAction(NEW_CLASS);
			return true;
		}
	}
	
	/**
	 * Диалог выбора класса
	 */
	class SelectClassNameDialog extends BGEditorDialog<DynamicClass>
	{
		private BGUList<DynamicClass> list = new BGUList<DynamicClass>();
		
		public SelectClassNameDialog(String title, DynamicClass data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV("Доступные классы:", BGSwingUtilites.wrapScrollPane(list, 800, 300));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);		
			// Shows classes as of the last refresh, so the list is empty before the first refresh.
			list.setData(classes);
			list.setSelectedValue(data, true);
		}

		@Override
		public boolean doApply() throws Exception
		{
			DynamicClass dynamicClass = list.getSelectedValue();
			if(dynamicClass == null)
			{
				ClientUtils.showErrorMessageDialog("Выберите класс");
				return false;
			}
			
			// Setting the field calls the select handler and fires the field's action event.
			classNameField.setDynamicClass(dynamicClass);
			return true;
		}
	}
	
	/**
	 * Внтреннее представление для класа
	 */
	public class ClassNameField extends JTextField
	{
		/**
		 * The original background, restored on every set so an earlier yellow highlight is undone.
		 */
		private Color bgColor;
		private DynamicClass dynamicClass = null;
		
		public ClassNameField()
		{
			super(30);
			bgColor = getBackground();
			// Read-only: the text changes only through setDynamicClass.
			setEditable(false);
			setBackground(bgColor);
			setMinimumSize(new Dimension(300, 24));
			setPreferredSize(new Dimension(300, 24));
		}
		
		public DynamicClass getDynamicClass()
		{
			return dynamicClass;
		}

		public void setDynamicClass(final DynamicClass dynamicClass)
		{
			this.dynamicClass = dynamicClass;
			
			// Shows the class's GUI title, not its raw name.
			setText(dynamicClass != null ? dynamicClass.getGuiTitle() : "");
			
			// Listeners are notified on every call, even with null or the value already set.
			DynamicClassChooser.this.onSelectDynamicClass(dynamicClass);
			
			fireActionPerformed();
			
			setBackground(bgColor);
			
			// Yellow marks a class whose name is not in classes, for example one set through
			// setSelectedItem before refresh, or one just created in field mode.
			if(dynamicClass != null)
			{
				//if not found in class list
				classes.stream().filter(a->a.getClassName().equals(dynamicClass.getClassName())).findFirst().ifPresentOrElse(dc->{},
						()->setBackground(Color.YELLOW));
			}
			
		}
		
	}

}
