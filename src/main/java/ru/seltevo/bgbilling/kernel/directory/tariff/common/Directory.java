package ru.seltevo.bgbilling.kernel.directory.tariff.common;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Interface which represent search in directory.
 */
public interface Directory {

    /**
     * Initialize directory
     */
    public void init(int moduleId) throws Exception;

    /**
    * Returns name es directory element with searched value code.
    * @param code element code
    * @return element name
    */
    public String getValue(int code) throws Exception;

    /**
    * Add new element to directory and return his code.
    * @param value new element name
    * @return added element code
    */
    public int addValue(String value) throws Exception;

    /**
    * Remove Directory element with specified code.
    * @param code element code
    */
    public void removeValue(int code) throws Exception;

    /**
    * Change name of Directory element with specified code.
    * @param code element code
    * @param newName element new name
    */
    public void renameValue(int code, String newName) throws Exception;    
   /**
	* Returns List of IdTitle objects.
	* @return list of directory elements
	*/
    public List<IdTitle> getItems() throws Exception;

   /**
	* Return item code by its name.
	* @param value item name
	* @return item code
	*/
    public int getCode(String value) throws Exception;

   /**
	* Set new directory name.
	* @param value new value of directory name
	*/
    public void setName(String value) throws Exception;

    /**
	* Returns directory displayed name.
	* @return directory displayed name
	*/
    public String getName() throws Exception;
}
