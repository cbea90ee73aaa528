package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;

/**
 * Быстрый переход по дереву динамического кода: нажатие буквы выделяет следующий класс
 * (ресурс), имя которого начинается с этой буквы.
 */
public class CodeTreeKeyListener
	extends KeyAdapter
{
	private final DynamicCodeTree codeTree;
	private final List<DynamicClass> classNames;

	public CodeTreeKeyListener( DynamicCodeTree codeTree, List<DynamicClass> classNames )
	{
		this.codeTree = codeTree;
		this.classNames = classNames;
	}

	@Override
	public void keyTyped( KeyEvent e )
	{
		char c = e.getKeyChar();
		if( !Character.isLetterOrDigit( c ) || e.isControlDown() || e.isAltDown() || classNames.isEmpty() )
		{
			return;
		}
		c = Character.toLowerCase( c );

		String selected = codeTree.getSelectedClass();
		int start = 0;
		for( int i = 0; i < classNames.size(); i++ )
		{
			if( classNames.get( i ).getClassName().equals( selected ) )
			{
				start = i + 1;
				break;
			}
		}

		// поиск по кругу, начиная со следующего за выделенным
		for( int n = 0; n < classNames.size(); n++ )
		{
			String className = classNames.get( (start + n) % classNames.size() ).getClassName();
			String name = DynamicClass.getResourceName( className );
			if( name.length() > 0 && Character.toLowerCase( name.charAt( 0 ) ) == c )
			{
				codeTree.setSelectedClass( className );
				TreePath path = codeTree.getTree().getSelectionPath();
				if( path != null )
				{
					codeTree.getTree().scrollPathToVisible( path );
				}
				e.consume();
				return;
			}
		}
	}
}
