/*
 * Reads and changes module rows and installed-component rows through one caller-supplied
 * connection, and keeps a static name-to-id cache that every instance shares. Module reads turn
 * rows into BGModule beans with getModuleFromRs. Installed-component reads turn rows into
 * BGInstalledModule beans with getInstalledModuleFromRs. Adding a module inserts the row, runs the
 * installer, reloads ModuleCache and only then starts the matching ApplicationModule. Deleting a
 * module is refused while a contract still uses it, and deleting a component also clears its files
 * under /components, its lines in /data/files.dat and its jars under /lib.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import seltevo.billing.server.ApplicationModule;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleManager extends BGLogger{
	/**
	 * Column list for getInstalledModules(ComponentType...), kept equal to the columns
	 * getInstalledModuleFromRs reads by label.
	 */
	private static final String IMC = "id, enabled, type, name, title, version, pack_client, pack_server";
	/**
	 * Owned by the caller; no instance method closes it.
	 */
	private Connection con;
	/**
	 * Milliseconds of the last successful cache reload; the starting value 0 forces a reload on
	 * the first lookup.
	 */
	private static long lastUpdateTime = 0;
	/**
	 * Maps a module name to every id stored under that name, so a name with several rows maps to
	 * an array longer than one.
	 */
	private static Map<String, int[]> moduleIds = new HashMap<>();

	public ModuleManager(Connection con){
        this.con = con;
	}


	/** Получение идентификотора модуля поname
	 * Результаты берутся из кэша из таблицы module и обновляется с определнной периодичностью параметром module.ids.update.period
	 */
	public static int getModuleIdByName(String moduleName){
		int moduleId = 0;
		// The period setting is in seconds (default 300) and is scaled by 1000 to compare with
		// milliseconds; after a reload at time T, the next reload happens only once the clock
		// passes T + 300000.
		if(System.currentTimeMillis() > lastUpdateTime + 1000L*Setup.getSetup().getLong("module.ids.update.period", 5*60)){
			// get new data and store to cache
			Connection con = Setup.getSetup().getDBConnectionFromPool();
			try{
				// The new map is filled on the side and swapped in at once, so lookups keep seeing
				// the last complete map; if the query fails, the old map and timestamp stay and
				// the next call tries again.
				Map<String, int[]> newModuleIds = new HashMap<>();

		        String query = "SELECT id, name FROM module";
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query);
				while(rs.next()){
					String module = rs.getString(2);

					int[] ids = newModuleIds.get(module);
					// The array grows by one slot per row, so rows named "x" with ids 3 and 7 end
					// as [3, 7].
					ids = ( ids==null ? new int[1] : Arrays.copyOf(ids, ids.length+1) );

					// Storing before filling the last slot works because the map holds the same
					// array object.
					newModuleIds.put(module, ids);

					ids[ids.length-1] = rs.getInt(1);
				}
				rs.close();
				st.close();

				moduleIds = newModuleIds;
				// The timestamp moves only after a full successful read.
				lastUpdateTime = System.currentTimeMillis();
			} catch(Exception ex){
				LoggerFactory.getLogger(ModuleManager.class).error("error get moduleId by name", ex);
			} finally{
				if(con != null){
					try{con.close();}catch(Exception ex){}
				}
				con = null;
			}
		}

		int[] ids = moduleIds.get(moduleName);
		// An id is returned only when exactly one row has the name; an unknown name or a name on
		// several rows gives 0.
		if(ids != null && ids.length == 1){
			moduleId = ids[0];
		}

		return moduleId;
	}

	/** Получение списка модулей
	 * @param name - фильтр по имени системы
	 * @return
	 * @throws Exception
	 */
	public List<BGModule> getModules(String name) throws Exception{
		List<BGModule> result = new ArrayList<BGModule>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ");
		query.append("module");
		// A null name lists every module; otherwise only rows whose name equals it exactly, and
		// both cases sort by title.
		if(name!= null){
			query.append(" WHERE name=?");
		}
		query.append(" ORDER BY title");

		try(PreparedStatement ps = con.prepareStatement(query.toString())){
			if(name != null){
				ps.setString(1, name);
			}
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					result.add(getModuleFromRs(rs));
				}
			}
		}

		return result;
	}

	/** Получить список модулей, модуль npay перемещается в конец списка
	 * @return возвращает список модулей
	 * @throws Exception
	 */
	public List<BGModule> getModules () throws Exception{
		List<BGModule> result = new ArrayList<>();

		String query = "SELECT * FROM module ORDER BY name";

		try (PreparedStatement ps = con.prepareStatement(query);){
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(getModuleFromRs(rs));
				}
			}
		}
		// Moving the npay rows after the rest keeps name order within each group, so [a, npay, z]
		// becomes [a, z, npay].
		List<BGModule> resultSort = new ArrayList<>(result
				.stream()
				.filter(module -> !module.getName().equals("npay"))
				.collect(Collectors.toList()));
		resultSort
				.addAll(result
						.stream()
						.filter(module -> module.getName().equals("npay"))
						.collect(Collectors.toList()));
		return resultSort;
	}

	/** Получение модуля по иду
	 * @param id - id модуля
	 * @return
	 * @throws Exception
	 */
	public BGModule getModule(int id) throws Exception{
		BGModule module = null;

		StringBuilder query = new StringBuilder()
			.append("SELECT * FROM ")
			.append("module")
			.append(" WHERE id=?");
		try(PreparedStatement ps = con.prepareStatement(query.toString())){
			int index = 1;
			ps.setInt(index++, id);
			try(ResultSet rs = ps.executeQuery()){
				// No matching row leaves null; if several rows matched, the last one read would be
				// returned.
				while(rs.next()){
					module = getModuleFromRs(rs);
				}
			}
		}
		return module;
	}

	/** Получение списка модулей кеш карта
	 * @return
	 * @throws Exception
	 */
	public Map<Integer, BGModule> getModulesMap() throws Exception {
		Map<Integer, BGModule> result = new HashMap<>();

		String query = "SELECT * FROM module";
		// Rows are keyed by id, so a later row with the same id would replace an earlier one.
		try(PreparedStatement ps = con.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery()){
			while(rs.next()){
				BGModule module = getModuleFromRs(rs);
				result.put(module.getId(), module);
			}
		}
		return result;
	}

	/** Добавление модуля
	 * @param module - данные модуля бин BGInstalledModule
	 * @param title - название модуля
	 * @param userId - ид пользователя
	 * @return
	 * @throws BGException
	 */
	public int addModule(BGInstalledModule module, String title, int userId) throws BGException{
		try{
			PreparedStatement ps = null;

			// A non-null setup value under key "20" stops the add with a message asking for a
			// server restart.
			if(ServerUtils.getSetupValue(con, "20") != null){
				throw new BGMessageException("Сервер не был перезапущен после установки модуля!");
			}

			ps = con.prepareStatement("INSERT INTO module SET title=?, name=?", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, title);
			ps.setString(2, module.getName());
			ps.executeUpdate();

			// The generated id is handed to the installer so the per-instance setup is tied to the
			// new row.
			int moduleId = ServerUtils.lastInsertId(ps);
			InstallerModule.initModule(con, module.getName(), moduleId);

			// The reload must come first, or getModule(moduleId) would not see the new row,
			// bgModule would be null and the module would not be started.
			ModuleCache.getInstance().reloadModules(con);
			BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);

			ApplicationModule am = ModuleCache.getInstance().getApplicationModule(module.getName());
			// A failed start is only logged; the row stays and its id is still returned.
			if(am != null && bgModule != null){
				try{
					am.start(con, bgModule);
				}catch(BGException e){
					getLogger().error(e.getMessage(), e);
				}
			}

			return moduleId;
		}catch(SQLException e){
			throw new BGException(e);
		}
	}

	/** Обновление данных модуля
	 * @param bgModule - данные модуля бин BGModule
	 * @throws Exception
	 */
	public void updateModule(BGModule bgModule) throws Exception{
		// Only the title changes; the name and the other columns are left as stored.
		String query = "UPDATE module SET title=? WHERE id=?";
		try(PreparedStatement ps = con.prepareStatement(query)){
			ps.setString(1, bgModule.getTitle());
			ps.setInt(2, bgModule.getId());
			ps.executeUpdate();
		}
	}

	 /** Удаление модуля
	 * @param module - данные модуля бин BGInstalledModule
	 * @param id - модуля
	 * @throws BGException
	 */
	public void deleteModule(BGInstalledModule module, int id) throws BGException {
		try {
			// LIMIT 1 makes this a pure existence check on contract use of the module.
			String query = "SELECT cid FROM contract_module WHERE mid=? LIMIT 1";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				ps.close();
				throw new BGMessageException(
						"Невозможно удалить модуль, который добавлен к договорам. Удалите данный модуль "
								+ "из всех договоров через Групповые операции."
				);
			}
			rs.close();
			ps.close();

			// Uninstall runs while the module row still exists; the row and then its script event
			// types are deleted after it.
			InstallerModule.uninstallModuleInstance(con, module.getName(), id);

			query = "DELETE FROM module WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();

			deleteModuleEventTypes(id);
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	/** получение списка установленных модулей
	 * @return
	 * @throws Exception
	 */
	public List<String> getInstalledModules() throws Exception{
		List<String> result = new ArrayList<String>();

		// Returns names only, limited to the module and plugin types.
		String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin')";
		try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();){
			while(rs.next()){
				result.add(rs.getString(1));
			}
		}

		return result;
	}

	/** Получить список компонентов
	 * @param types - уникальние типы компонентов
	 * @return возвращает список компонентов
	 * @throws Exception
	 */
	public List<BGInstalledModule> getInstalledModules(ComponentType... types) throws Exception {
		List<BGInstalledModule> result = new ArrayList<>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(IMC).append(" FROM ").append("installed_modules");
		// With null or no types there is no filter; otherwise there is one placeholder per type,
		// so two types give "IN ( ?, ? )".
		if (types != null && types.length > 0) {
			query.append(" WHERE type IN ( ");
			for (int i = 0; i < types.length; i++) {
				if (i > 0) {
					query.append(", ");
				}
				query.append("?");
			}
			query.append(" )");
		}
		query.append(" ORDER BY title");
		try (PreparedStatement ps = con.prepareStatement(query.toString())) {
			int index = 1;
			if (types != null && types.length > 0) {
				for (ComponentType type : types) {
					// Enum names are stored lower case, and getInstalledModuleFromRs upper-cases
					// them back.
					ps.setString(index++, type.name().toLowerCase());
				}
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(getInstalledModuleFromRs(rs));
				}
			}
		}
		return result;
	}

	private BGModule getModuleFromRs(ResultSet rs) throws SQLException{
		BGModule result = new BGModule();
		result.setId(rs.getInt("id"));
		result.setName(rs.getString("name"));
		result.setTitle(rs.getString("title"));
		return result;
	}

	/** Чтение данных установленного компонента из result set
	 * @param rs - result set результатов запроса
	 * @return
	 * @throws SQLException
	 */
	private BGInstalledModule getInstalledModuleFromRs(ResultSet rs) throws SQLException {
		BGInstalledModule result = new BGInstalledModule();
		result.setId(rs.getInt("id"));
		result.setEnabled(rs.getBoolean("enabled"));
		// A stored type that matches no ComponentType constant makes valueOf throw
		// IllegalArgumentException.
		result.setType(ComponentType.valueOf(rs.getString("type").toUpperCase()));
		result.setName(rs.getString("name"));
		result.setTitle(rs.getString("title"));
		result.setVersion(rs.getString("version"));
		result.setPackageClient(rs.getString("pack_client"));
		result.setPackageServer(rs.getString("pack_server"));
		return result;
	}

	/**
	 * Called by deleteModule as its last step.
	 */
	private void deleteModuleEventTypes(int id) throws SQLException {
		String query = "DELETE FROM script_event_type WHERE mid=?";
		try(PreparedStatement ps = con.prepareStatement(query)){
			ps.setInt(1, id);
			ps.executeUpdate();
		}
	}

	/** Удаление компонента
	 * @param name - название компонента
	 * @throws Exception
	 */
	public void deleteInstalledComponent(String name) throws Exception{

		// DB
		try(PreparedStatement ps = con.prepareStatement("DELETE FROM installed_modules WHERE name=?")){
			ps.setString(1, name);
			ps.executeUpdate();
		}

		// /components
		URL componentDirURL = ModuleManager.class.getResource(
				"/components"+ File.separatorChar+name
		);
		// The directory is found through the class path, so nothing is removed when it is not
		// there.
		if( componentDirURL != null){
			// Reverse path order deletes entries before the directory holding them, for example
			// dir/a.txt before dir, since File.delete cannot remove a non-empty directory.
			Files.walk(Paths.get(componentDirURL.toURI()))
					.map(Path::toFile)
					.sorted((o1, o2) -> -o1.compareTo(o2))
					.forEach(File::delete);
		}

		// /data/files.dat
		URL filesDat = ModuleManager.class.getResource("/data/files.dat");
		if( filesDat != null){
			List<String> toSave = new ArrayList<>();
			Path path = Paths.get(filesDat.toURI());

			Files.lines(path).forEach(line -> {
				// A line is dropped when it holds name:<name> or the plugin-prefixed form, each
				// followed by a tab, so the tab keeps "foo" from also removing "foobar".
				if(!line.contains("name:"+name+"\t") && !line.contains("name:ru.seltevo.bgbilling.plugins."+name+"\t")){
					toSave.add(line);
				}
			});

			// The whole file is rewritten with only the kept lines.
			Files.write(path, toSave, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
		}

		// /lib
		for(String dir : new String[]{"client", "common", "server"}){
			// For name "x" this looks up /lib/client/x-client.jar, /lib/common/x-common.jar and
			// /lib/server/x-server.jar.
			URL libJar = ModuleManager.class.getResource(
					"/lib/" + dir + "/" + name + "-" + dir + ".jar"
			);
			if(libJar != null){
				Files.deleteIfExists(Paths.get(libJar.toURI()));
			}
		}
	}
}
