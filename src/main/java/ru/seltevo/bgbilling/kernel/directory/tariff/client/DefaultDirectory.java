package ru.seltevo.bgbilling.kernel.directory.tariff.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.common.model.IdTitle;

/**
 * Default base class for a {@link Directory} implementations.
 */
public abstract class DefaultDirectory
	implements Directory
{
    private String name = "";

    /**
     * WebService data loader
     */
    private TransferData transferData = null;

    /**
     * Directory data storage structures.
     * 
     */
    protected List<IdTitle> items = new ArrayList<IdTitle>();

    /**
     * Initialize directory. Run through base class
     * @param moduleId module id
     */
    @Override
	public void init(int moduleId) throws Exception
	{
        // The active DB info may be absent; transferData then stays null and getDoc/getString will
        // fail inside their try blocks and return null.
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		transferData = dbInfo != null ? dbInfo.getTransferData() : null;

        // Clearing before loadDir lets init be called again without duplicating items; a subclass
        // loader appends to this list.
        items.clear();
        loadDir(moduleId);
	}

    //
    // Directory interface implementation
    //
   /**
	* Returns name es directory element with searched value code.
	* @param code element code
	* @return element name
	*/
	@Override
	public String getValue(int code) {
        String result = null;
		IdTitle idTitle = getItem(code);
		if (idTitle != null) {
			result = idTitle.getTitle();
		}
		return result;
	}

   /**
	* Change name of Directory element with specified code.
	* @param code element code
	* @param newName element new name
	*/
	@Override
	public void renameValue(int code, String newName) {
		IdTitle idTitle = getItem(code);
		if (idTitle != null) {
			idTitle.setTitle(newName);
		}
	}

   /**
	* Returns List of IdTitle objects.
	* @return list of directory elements
	*/
	@Override
	public List<IdTitle> getItems() {
		// Returns the live backing list, so callers that modify it change the directory itself.
		return items;
	}

   /**
	* Returns IdTitle object from directory with specified code. If
	* directory element not found, null wil returned.
	* @param code directory element code
	* @return directory element
	*/
	protected IdTitle getItem(int code) {
        // Linear scan returning the first element with this id; with duplicate ids the later ones
        // are unreachable here.
        IdTitle result = null;
		int size = items.size();
		for(int i=0; i<size; i++) {
			IdTitle idTitle = items.get(i);
			if (idTitle.getId() == code) {
				result = idTitle;
                break;
			}
 		}
		return result;
	}

   /**
	* Look for specified code directory element and remove him from dir list.
	* @param code directory element code
    * @return is element removed
	*/
	protected boolean deleteByCode(int code) {
   		boolean result = false;
		// Size is cached, which is only sound because the loop breaks right after the single
		// removal.
		int size = items.size();
 		for (int i=0; i<size; i++) {
			IdTitle di = items.get(i);
   			if (di.getId() == code) {
				items.remove(i);
                result = true;
                break;
			}
		}
		return result;
	}

   /**
	* Returns directory displayed name.
	* @return directory displayed name
	*/
	@Override
	public String getName() {
		return name;
	}

   /**
	* Set new directory displayed name.
	* @param value new value of directory name
	*/
	@Override
	public void setName(String value) {
		name=value;
	}

//-----------------------------------------------------------------------------
// Protected utilities
//-----------------------------------------------------------------------------
	/**
	 * Returns xml document object which received through WebService. Request
	 * forwarded to server through WebService. Null will returned
	 * in case of some error.
	 *
	 * @param request request
	 * @return requested document
	 */
	protected Document getDoc(Request request)
	{
        // Any failure, including a null transferData before init or with no active DB, is
        // swallowed and reported as a null document.
        Document doc = null;
		try {
			transferData.postData(request);
	        doc = transferData.getDocument();
	    } catch (Exception e) {
	    }
  		return doc;
	}

	/**
	 * Execute request through Web Service.
	 * @param request
	 */
	protected String getString(Request request)
	{
        // Same contract as getDoc: errors are swallowed and null is returned instead of the
        // response text.
        String doc = null;
		try {
			transferData.postData(request);
	        doc = transferData.getString();
	    } catch (Exception e) {
	    }
  		return doc;
	}

   /**
	* Returns directory element code by its name.
	* Return -1 if name not found.
	* @param value name
	* @return directory element code
	*/
	@Override
	public int getCode(String value) {
        int result = -1;
		int size = items.size();
 		for (int i=0; i<size; i++) {
			IdTitle idTitle = items.get(i);
   			// Compares with the element title as receiver, so an item with a null title throws; a
   			// null value simply matches nothing.
   			if (idTitle.getTitle().equals(value)) {
				result = idTitle.getId();
				break;
			}
		}
		return result;
	}

	/**
	 * Should override in derived class to load Directory data.
	 * May show error message.
	 * @param moduleId module id
	 */
	protected abstract void loadDir(int moduleId) throws Exception;
 }
