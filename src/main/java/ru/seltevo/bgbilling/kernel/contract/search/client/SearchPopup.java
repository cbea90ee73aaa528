package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.Async;

/**
 * Подсказка под строкой поиска договоров: список дополнительных способов поиска (реализаций
 * поиска), подходящих для введённой строки. Выбор способа (щелчок или Enter) вызывает
 * {@link CustomSearch#customSearchImpl(SearchImplementation)}. Окно не забирает фокус у строки
 * поиска; стрелки и Enter передаются ему из строки поиска.
 */
public class SearchPopup
	extends JWindow
{
	/**
	 * Получатель выбранного способа поиска.
	 */
	public interface CustomSearch
	{
		public void customSearchImpl( SearchImplementation searchImplementation );
	}

	private static final int MAX_VISIBLE_ROWS = 8;

	private final ClientContext context;
	private final CustomSearch customSearch;
	/**
	 * true - показывать только способы, которые подходят для введённой строки (проверка на
	 * сервере), false - все выбранные для сервера способы.
	 */
	private final boolean validate;

	private final DefaultListModel<SearchImplementation> listModel = new DefaultListModel<>();
	private final JList<SearchImplementation> list = new JList<>( listModel );

	private ContractSearchService contractSearchService = null;

	/**
	 * Номер последнего запроса списка: ответы на устаревшие запросы не показываются.
	 */
	private int requestNumber = 0;

	private final SingleSelectionModel selectionModel = new DefaultSingleSelectionModel()
	{
		@Override
		public int getSelectedIndex()
		{
			return list.getSelectedIndex();
		}

		@Override
		public void setSelectedIndex( int index )
		{
			list.setSelectedIndex( index );
		}

		@Override
		public void clearSelection()
		{
			list.clearSelection();
		}

		@Override
		public boolean isSelected()
		{
			return !list.isSelectionEmpty();
		}
	};

	public SearchPopup( ClientContext context, CustomSearch customSearch, boolean validate )
	{
		super( BGClientBase.getFrame() );
		this.context = context;
		this.customSearch = customSearch;
		this.validate = validate;

		setFocusableWindowState( false );

		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		list.setFocusable( false );
		list.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				int index = list.locationToIndex( e.getPoint() );
				if( index >= 0 )
				{
					list.setSelectedIndex( index );
					runSelected();
				}
			}
		} );

		JScrollPane scrollPane = new JScrollPane( list );
		scrollPane.setBorder( BorderFactory.createEtchedBorder() );
		getContentPane().add( scrollPane );

		// клавиши, переданные из строки поиска
		addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyPressed( KeyEvent e )
			{
				switch( e.getKeyCode() )
				{
					case KeyEvent.VK_UP:
						moveSelection( -1 );
						e.consume();
						break;
					case KeyEvent.VK_DOWN:
						moveSelection( 1 );
						e.consume();
						break;
					case KeyEvent.VK_ENTER:
						if( list.getSelectedIndex() >= 0 )
						{
							runSelected();
							e.consume();
						}
						break;
					case KeyEvent.VK_ESCAPE:
						setVisible( false );
						break;
					default:
						break;
				}
			}
		} );
	}

	/**
	 * Выбор в списке способов поиска.
	 */
	public SingleSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	/**
	 * Способ поиска по номеру строки списка.
	 */
	public Optional<SearchImplementation> getSearchImplementationByIndex( int index )
	{
		if( index < 0 || index >= listModel.getSize() )
		{
			return Optional.empty();
		}
		return Optional.ofNullable( listModel.getElementAt( index ) );
	}

	public ContractSearchService getContractSearchService()
	{
		if( contractSearchService == null )
		{
			contractSearchService = context.getPort( ContractSearchService.class, 0 );
		}
		return contractSearchService;
	}

	private void moveSelection( int step )
	{
		int size = listModel.getSize();
		if( size == 0 )
		{
			return;
		}
		int index = list.getSelectedIndex() + step;
		if( index < 0 )
		{
			index = -1;
			list.clearSelection();
			return;
		}
		index = Math.min( index, size - 1 );
		list.setSelectedIndex( index );
		list.ensureIndexIsVisible( index );
	}

	private void runSelected()
	{
		getSearchImplementationByIndex( list.getSelectedIndex() ).ifPresent( impl -> {
			setVisible( false );
			customSearch.customSearchImpl( impl );
		} );
	}

	/**
	 * Обновляет список способов поиска для строки и показывает его под полем ввода (или скрывает,
	 * если подходящих способов нет).
	 */
	public void update( JComponent invoker, String text )
	{
		final int number = ++requestNumber;
		if( Utils.isBlankString( text ) )
		{
			listModel.clear();
			setVisible( false );
			return;
		}

		Async.of( () -> validate ? getContractSearchService().getValidadedSearches( text.trim() ) : getContractSearchService().getSelectedSearches() )
			// ошибка запроса только записывается в журнал: подсказка не должна мешать вводу
			.thenAccept( searches -> SwingUtilities.invokeLater( () -> {
				// пришёл ответ на устаревший запрос
				if( number != requestNumber )
				{
					return;
				}
				showSearches( invoker, searches );
			} ) );
	}

	private void showSearches( JComponent invoker, List<SearchImplementation> searches )
	{
		listModel.clear();
		if( searches != null )
		{
			for( SearchImplementation search : searches )
			{
				if( search != null )
				{
					listModel.addElement( search );
				}
			}
		}

		if( listModel.isEmpty() || invoker == null || !invoker.isShowing() )
		{
			setVisible( false );
			return;
		}

		list.setVisibleRowCount( Math.min( MAX_VISIBLE_ROWS, listModel.getSize() ) );
		pack();
		Dimension size = getPreferredSize();
		setSize( Math.max( size.width, invoker.getWidth() ), size.height );

		Point location = new Point( 0, invoker.getHeight() );
		SwingUtilities.convertPointToScreen( location, invoker );
		setLocation( location );
		setVisible( true );
	}

	/**
	 * Слушатель строки поиска: при каждом изменении текста обновляет подсказку под полем.
	 * 
	 * @param panel панель со строкой поиска
	 * @param field строка поиска
	 * @param popup подсказка
	 */
	public static DocumentListener getDocumentListenerBySearchField( JComponent panel, JTextField field, SearchPopup popup )
	{
		return new DocumentListener()
		{
			@Override
			public void insertUpdate( DocumentEvent e )
			{
				changed();
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				changed();
			}

			@Override
			public void changedUpdate( DocumentEvent e )
			{
				changed();
			}

			private void changed()
			{
				if( popup == null )
				{
					return;
				}
				try
				{
					popup.update( field, field.getText() );
				}
				catch( Exception ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		};
	}
}
