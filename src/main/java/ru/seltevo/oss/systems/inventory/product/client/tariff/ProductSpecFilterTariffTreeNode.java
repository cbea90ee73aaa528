/*
 * Filters tariff tree entries by product specification: it fills a selection combo from the
 * product-spec directory and turns a stored id back into display text. buildDirectoryCombo and
 * getValue follow the same path. They resolve a lazy directory wrapper to the real directory, cast
 * it to a product-spec directory and format each entry as its title, adding the identifier in
 * brackets when that identifier is not blank. Errors in either method are shown in a dialog and
 * are not rethrown.
 */
package ru.seltevo.oss.systems.inventory.product.client.tariff;

import seltevo.billing.module.tariff.directory.DirectoriesManager;

import javax.swing.Icon;
import javax.swing.JComboBox;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.TariffDirectory;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.MultiSelectTariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

public class ProductSpecFilterTariffTreeNode
	extends MultiSelectTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("fugue/present");

	@Override
	protected String getDirName()
	{
		return "productSpec";
	}
	
	@Override
	protected boolean needMode()
	{
		return false;
	}

	@Override
	protected boolean canEmpty()
	{
		return false;
	}

	@Override
	protected String getViewLabel()
	{
		return "Продукт: ";
	}

	@Override
	protected String getStoreKey()
	{
		return "productSpecIds";
	}

	@Override
	protected Icon getIcon()
	{
		return icon;
	}
	
	@Override
	protected void buildDirectoryCombo(Directory dir, JComboBox<IdTitle> combo)
	{
		try
		{
			// A lazy wrapper is replaced by the directory it holds, because the cast and list()
			// below need the real product-spec directory.
			if(dir instanceof DirectoriesManager.LazyDirectory)
				dir = ((DirectoriesManager.LazyDirectory)dir).getDirectory();
			
			TariffDirectory<ProductSpec> productSpecDirectory = (TariffDirectory<ProductSpec>)dir;
			
			for(ProductSpec productSpec : productSpecDirectory.list())
			{
				String title;
				
				// For example, title "Internet" with identifier "INT" gives "Internet [INT]",
				// while a blank identifier leaves just "Internet".
				if(Utils.isBlankString(productSpec.getIdentifier()))
					title = productSpec.getTitle();
				else
					title = productSpec.getTitle() + " [" + productSpec.getIdentifier() + "]";
				
				combo.addItem(new IdTitle(productSpec.getId(), title));
			}
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	@Override
	protected String getValue(int sid)
	{
		try
		{
			Directory dir = getDirectory();
			
			if(dir instanceof DirectoriesManager.LazyDirectory)
				dir = ((DirectoriesManager.LazyDirectory)dir).getDirectory();
			
			TariffDirectory<ProductSpec> productSpecDirectory = (TariffDirectory<ProductSpec>)dir;
			ProductSpec productSpec = productSpecDirectory.get(sid);
			
			// An id that is not in the directory is shown as the text "null". A failure while
			// reading the directory returns a real null after the error dialog.
			if(productSpec == null)
				return "null";
			
			if(Utils.isBlankString(productSpec.getIdentifier()))
				return productSpec.getTitle();
			
			return productSpec.getTitle() + " [" + productSpec.getIdentifier() + "]";
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
			return null;
		}
	}
}
