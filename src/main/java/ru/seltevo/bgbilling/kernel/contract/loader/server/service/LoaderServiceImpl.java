/*
 * Serves the loader web service using the base service's database connection. Pattern titles come
 * from the pattern DAO, and each utility run is handed to a LoaderUtil created from the caller's
 * class name.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService")
public class LoaderServiceImpl extends AbstractService implements LoaderService {

	@Override
	public List<IdTitle> getContractPatternList() throws Exception {
		return new ContractPatternDao(getConnection()).getPatternTitleList();
	}

	/**
	 * Loading with initialize=false defers static initialization until the constructor runs.
	 * asSubclass throws ClassCastException for a class that is not a LoaderUtil, and
	 * getConstructor requires a public no-argument constructor. The utility's return value is
	 * passed back unchanged, so it may be null.
	 */
	@Override
	public String doUtil(String utilClassName, String inputText, String additional) throws Exception {
		// the utility is instantiated reflectively by its class name
		LoaderUtil loaderUtil = Class.forName(utilClassName, false, LoaderServiceImpl.class.getClassLoader())
				.asSubclass(LoaderUtil.class).getConstructor().newInstance();

		String result = null;

		if (loaderUtil != null) {
			result = loaderUtil.execute(inputText, additional);
		}

		return result;
	}
}
