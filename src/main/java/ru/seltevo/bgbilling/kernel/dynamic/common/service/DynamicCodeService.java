package ru.seltevo.bgbilling.kernel.dynamic.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.soap.MTOM;

import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Сервис для управления динамическим кодом, хранимым в БД
 */
@WebService
@MTOM( enabled = true )
public interface DynamicCodeService {

	/**
	 * Сохраняет исходный код в БД
	 *
	 * @param className   имя класса
	 * @param sourceCode  исходный код
	 */
	@WebMethod
	public void updateSource( @WebParam(name = "className") String className,
							  @WebParam(name = "source") String sourceCode) throws Exception;

	/**
	 * Возвращает исходный код класса из БД
	 */
	@WebMethod
	public String getSource(@WebParam(name = "className") String className) throws Exception;
	/**
	 * Returns the stored data for one class as a DynamicSourceData, where getSource returns only
	 * the source text.
	 */
	@WebMethod
	public DynamicSourceData getSourceData(@WebParam(name = "className") String className) throws Exception;
	/**
	 * Возвращает список информации о классах, хранимых в БД
	 */
	@WebMethod
	public List<DynamicClass> getDynamicClasses() throws Exception;
	/**
	 * Компилирует все классы, лежащие в БД.
	 */
	@WebMethod
	public CompilationResult recompileAll() throws Exception;
	/**
	 * Возвращает список классов, реализующих указанный интерфейс
	 *
	 * @param interfaceName  имя интерфейса или класса
	 * @return  список имен классов
	 */
	@WebMethod
	public List<String> getClassNamesByInterface(String interfaceName) throws Exception;
	public List<DynamicClass> getDynamicClassesByInterface(String interfaceName) throws Exception;
	/**
	 * Компилирует класс.
	 *
	 */
	@WebMethod
	public CompilationResult compile(String className) throws Exception;
	/**
	 * Удаляет указанные классы
	 *
	 * @param className  имена классов, которые нужно удалить
	 */
	@WebMethod
	public CompilationResult deleteClasses(String... className) throws Exception;
	/**
	 * Takes the same varargs list of class names as deleteClasses and reports its outcome as a
	 * CompilationResult.
	 */
	@WebMethod
	public CompilationResult deleteFiles(String... className) throws Exception;
	/**
	 * Генерирует код по заданным параметрам
	 */
	@WebMethod
	public String generateCode(GeneratorOptions options) throws Exception;
	/**
	 * Проверяет существование класса
	 */
	@WebMethod
	public boolean isClassExists(String className) throws Exception;
	/**
	 * Выполняет класс и возвращает его сообщения
	 */
	@WebMethod
	public List<RunMessage> run(String className,
								String[] args) throws Exception;
	/**
	 * Возвращает архив, содержащий откомпилированные классы
	 */
	@WebMethod
	public void getDynJar(@WebParam(name = "common") boolean common,
			@XmlMimeType("application/octet-stream")
			@WebParam(mode = WebParam.Mode.OUT, name = "data") Holder<DataHandler> data) throws Exception;
	/**
	 * Saves a custom code-generation template.
	 */
	@WebMethod
	public void updateTemplate(@WebParam(name = "template") CustomTemplate dynamicTemplate) throws Exception;
	/**
	 * Loads one custom template by its numeric id.
	 */
	@WebMethod
	public CustomTemplate getTemplateById(@WebParam(name = "id") int id) throws Exception;
	/**
	 * Returns one page of custom templates with the search result metadata.
	 */
	@WebMethod
	public SearchResult<CustomTemplate> getTemplateList(@WebParam(name = "page") Page page) throws Exception;
	/**
	 * Deletes the custom template with the given id.
	 */
	@WebMethod
	public void deleteTemplate(@WebParam(name = "id") int id) throws Exception;
	/**
	 * Returns the stored exclusion entries, each prefixed with "class::" or "package::".
	 */
	@WebMethod
	public List<String> getExcludeCompilationResources() throws Exception;
	/**
	 * Replaces the whole exclusion list with the given entries.
	 */
	@WebMethod
	public void updateExcludeCompilationResources(@WebParam(name = "resources") List<String> resources) throws Exception;
}
