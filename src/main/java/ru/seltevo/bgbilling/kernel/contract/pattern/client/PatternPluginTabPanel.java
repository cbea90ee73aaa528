package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Contract-pattern tab listing plugins on the left and, on selecting one, showing that plugin's
 * own settings tabs on the right via a card layout.
 */
public class PatternPluginTabPanel
	extends PatternBaseTabPanel
{
	/**
	 * Found by reflection at pkg + ".client.PatternPluginTabPanelItemFactory" and built through
	 * its public no-argument constructor.
	 */
	public static interface PatternPluginTabPanelItemFactory
	{
		public Collection<PatternPluginTabPanelItem> getPatternPluginTabPanelItems( int pid, String pluginDescription );
	}

	/**
	 * Интерфейс предназначен для работы с параметрами плагина обработки паттернов. 
	 */
	public static interface PatternPluginTabPanelItemParams
	{
		/**
		 * Установка новых параметров плагина обработки паттернов.
		 * 
		 * @param param параметры обработки паттерна.
		 */
		void setParams( Element param );

		/**
		 * Сериализация параметров плагина обработки паттернов.
		 * 
		 * @param pluginNode узел для сериализации.
		 */
		void serializeParams( Element pluginNode );

		/**
		 * Инициализация параметров плагина обработки паттернов при создании нового. Для существующих будет вызван метод:
		 * {@link PatternPluginTabPanelItemParams#setParams(Element)}  
		 * 
		 * @param pid идентификатор плагина обработки паттернов.
		 */
		void initParams( int pid );
	}

	/**
	 * Базовый класс панели плагина обработки договоров
	 */
	public static abstract class PatternPluginTabPanelItem
		extends JPanel
	{
		/** Идентификатор плагина обработки паттернов. */
		protected int pid;
		
		/** Кеш данных, общий для панелей плагинов. */
		protected Map<String, Element> cache;
		
		protected PatternPluginTabPanel patternPluginTabPanel;

		/**
		 * The pid field is never assigned here, so getPid returns 0 unless a subclass sets it.
		 */
		public PatternPluginTabPanelItem( LayoutManager layout )
		{
			super( layout );
		}

		/**
		 * Задание иниализирующих параметров для панели.
		 * 
		 * @param cache кеш данных, общий для панелей плагинов.
		 */
		protected final PatternPluginTabPanelItem init( Map<String, Element> cache, PatternPluginTabPanel patternPluginTabPanel )
		{
			// Both fields must be set before the abstract init() runs, since subclasses may use
			// the shared cache or getDocument there.
			this.cache = cache;
			this.patternPluginTabPanel = patternPluginTabPanel;
			init();
			return this;
		}
		
		/**
		 * Инициализирующие действия по созданию панели. 
		 */
		protected abstract void init();

		/**
		 * Получение документа с ответом на запрос.
		 * 
		 * @param req запрос, содержащий данные плагина обработки паттернов.
		 */
		protected Document getDocument( Request req )
		{
			// Requests go through the owning tab panel; calling this before init() has set it
			// throws NullPointerException.
			return patternPluginTabPanel.getDocument( req );
		}

		/**
		 * Инициализация компонента.
		 * 
		 * @param comp панель для введения настроечных данных плагина.
		 * @param module название модуля
		 * @param mid идентификатор модуля
		 */
		protected void initBGPanel( BGPanel comp, String module, int mid )
		{
			comp.init( module, mid );
		}

		protected boolean checkStatus( final Document doc )
		{
			return ClientUtils.checkStatus( doc );
		}

		/**
		 * Получение идентификатора плагина обработки паттернов.
		 * 
		 * @return идентификатор плагина.
		 */
		public int getPid()
		{
			return pid;
		}

		/**
		 * Определение активности панели.
		 * 
		 * @return true, если плагин обработки паттернов активен.
		 */
		protected abstract boolean isItemEnabled();

		/**
		 * Установка параметров плагина обработки паттернов.
		 * 
		 * @param patternData узел, содержащий данные плагина обработки паттернов.
		 */
		protected abstract void setData( Element patternData );

		/** Сброс данных плагина обработки паттернов. */
		protected abstract void reset();

		/**
		 * Сериализация данных.
		 * 
		 * @param patternData узел для сериализации.
		 * @throws BGException
		 */
		protected abstract void serialise( Element patternData ) throws BGException;

		/**
		 * Получение названия плагина обработки паттернов.
		 * 
		 * @return название плагина обработки паттернов.
		 */
		public abstract String getTitle();
	}

	/** Компоненты плагина обработки паттернов. */
	private Collection<PatternPluginTabPanelItem> pluginTabPanelItems = new ArrayList<PatternPluginTabPanelItem>();

	/** Табулированная панель плагина обработки паттернов. */
	private JPanel tabbed = new JPanel();

	/** Макет табулированной панели. */
	private CardLayout tabbedLayout = new CardLayout();

	/** Поле с доступными плагинами обработки паттернов. */
	private BGUList<IdTitle> pluginList = new BGUList<IdTitle>();

	/** Список всех модулей. */
	private List<IdTitle> allModules = new ArrayList<IdTitle>();

	/** Название карточки, представляющей пустую панель. */
	private static String NOT_PANEL = "not";
	
	/**
	 * The module document is ignored; the layout is built later in jbInit.
	 */
	public PatternPluginTabPanel( Document moduleDoc )
	{
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		// The empty card is added first so the card layout has a fallback to show while no plugin
		// is selected or a plugin has no panels.
		tabbed.setLayout( tabbedLayout );
		JPanel unavailablePanel = new JPanel( new GridBagLayout() );
		unavailablePanel.add( new JLabel( "Свойства недоступны" ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		tabbed.add( unavailablePanel, NOT_PANEL );

		// Loading plugins fills allModules and adds one card per plugin with panels, so it must
		// run before the split pane is shown.
		loadModules();

		BGSplitPaneNoBorder split = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getPluginPanel(), tabbed, 200 );
		split.setDividerSize( 5 );
		split.setDividerLocation( 250 );

		this.setLayout( new GridBagLayout() );
		this.add( split, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public JPanel getPluginPanel()
	{
		JPanel pluginPanel = new JPanel();
		pluginPanel.setLayout( new GridBagLayout() );

		pluginPanel.add( new JScrollPane( pluginList ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// Each selection change shows the matching card; selection cleared by rebuildList also
		// falls back to the empty card.
		pluginList.addListSelectionListener( e -> {
			showConfigPanel();
		} );

		return pluginPanel;
	}

	/**
	 * Repopulating the model drops the current selection.
	 */
	private void rebuildList()
	{
		DefaultListModel<IdTitle> model = pluginList.getModel();
		model.removeAllElements();
		for( final IdTitle module : allModules )
			model.addElement( module );
	}

	/**
	 * Загрузка списка всех модулей и взаимосвязанных данных.
	 * 
	 * @throws Exception
	 */
	public void loadModules()
		throws Exception
	{
		// One cache map per load, shared by every panel of every plugin created in this call.
		Map<String, Element> cache = new HashMap<String, Element>();

		allModules.clear();

		Request req = new Request();
		req.setModule( "service" );
		req.setAction( "Plugins" );

		Document doc = getDocument( req );
		Element data = XMLUtils.selectElement( doc, "//plugins" );

		// Every child node is cast to Element; a text or whitespace node under plugins would throw
		// ClassCastException and stop the whole load.
		NodeList nodeList = data.getChildNodes();
		for( int i = 0; i < nodeList.getLength(); i++ )
		{
			Node node = nodeList.item( i );

			Element el = ( Element )node;
			// A missing or non-numeric uid becomes -1.
			int pid = Utils.parseInt( el.getAttribute( "uid" ), -1 );
			String title = el.getAttribute( "title" );
			String pkg = el.getAttribute( "id" );

			IdTitle plugin = new IdTitle( pid, title );
			allModules.add( plugin );

			JTabbedPane panel = new JTabbedPane();
			// The tab pane is registered as a card only after its first item is added, so plugins
			// whose factory returns no items get no card and selecting them leaves the empty card
			// showing.
			panel.setVisible( false );
			boolean tabAdded = false;
			try
			{
				// фабрика панелей ищется в клиентском пакете плагина; её отсутствие не является ошибкой
				Class<?> clazz = Class.forName( pkg + ".client.PatternPluginTabPanelItemFactory" );
				if( clazz != null && PatternPluginTabPanelItemFactory.class.isAssignableFrom( clazz ) )
				{
					PatternPluginTabPanelItemFactory factory = ( PatternPluginTabPanelItemFactory )clazz.getConstructor().newInstance();
					for( PatternPluginTabPanelItem item : factory.getPatternPluginTabPanelItems( pid, title ) )
					{
						pluginTabPanelItems.add( item.init( cache, this ) );

						panel.add( item, item.getTitle() );
						if( ! tabAdded )
						{
							// Cards are keyed by plugin title, and showConfigPanel looks them up
							// by the same title; two plugins with the same title would share one
							// key.
							tabbed.add( panel, title );
							tabAdded = true;
						}
					}
				}
			}
			catch( ClassNotFoundException e )
			{}
			catch( Exception ex )
			{
				// Any other failure is reported and the loop goes on to the next plugin; items
				// already added for this plugin stay registered.
				ClientUtils.showErrorMessageDialog( ex );
			}
		}
	}

	@Override
	public void setData( PatternData patternData )
	{
	}

	@Override
	public void setPatternData( final Element pattern )
	{
		// Every plugin panel receives the whole pattern element and picks out its own part.
		for( PatternPluginTabPanelItem i : pluginTabPanelItems )
			i.setData( pattern );
		
		rebuildList();
	}

	@Override
	public void resetData()
	{
		for( PatternPluginTabPanelItem i : pluginTabPanelItems )
			i.reset();
	}

	@Override
	public boolean setRequestData( final Request request )
		throws Exception
	{
		Document doc = XMLUtils.newDocument();

		final Element plugins = doc.createElement( "plugins" );

		for( PatternPluginTabPanelItem i : pluginTabPanelItems )
			i.serialise( plugins );

		// The plugins element is written lazily when the request is sent, so later changes to it
		// before sending still end up in the output.
		request.setAttribute( "plugins", new Writable( Writer.class )
		{
			@Override
			public void write( Object writer )
				throws IOException
			{
				try
				{
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer serializer = tf.newTransformer();
					serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
					serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
					serializer.transform( new DOMSource( plugins ), new StreamResult( ( Writer )writer ) );
				}
				catch( Exception ex )
				{
					// Serialization errors are shown to the user instead of being thrown, so the
					// request may go out with partial or empty plugins content.
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		} );

		return true;
	}

	/** Метод отображает страницу для настройки выбранного плагина обработки паттернов. */
	private void showConfigPanel()
	{
		// Showing the empty card first means an unknown title, with no card, still leaves the
		// empty card visible rather than the previous plugin.
		tabbedLayout.show( tabbed, NOT_PANEL );
		IdTitle item = pluginList.getSelectedValue();
		if( item != null )
			tabbedLayout.show( tabbed, item.getTitle() );
	}
}
