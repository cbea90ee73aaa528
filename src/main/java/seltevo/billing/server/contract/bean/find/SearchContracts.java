package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * поиск контрактов по правилам
 *
 */
public class SearchContracts extends BGLogger {
    /**
     * Search modes keyed by their name; a later put with the same name replaces the earlier one,
     * so module extensions can override built-in modes.
     */
    private static final Map<String, SearchContractModule> searchContractMap =
            new HashMap<String, SearchContractModule>();
    private static final SearchContractModule empty = new SearchContractModuleEmpty();

    /**
     * загрузка в статик map бинов поиска, от которых потом будем отталкиваться
     */
    static {
        try {
            /**
             * сохраняем в карту пустой поиск
             */
            SearchContractModule search = empty;
            // The empty search is also registered by name, so it can be chosen by type as well as
            // through regime 0.
            searchContractMap.put(search.getName().intern(), search);

            /**
             * ищем по тайтле
             */
            search = new SearchContractByTitle();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * по Id
             */
            search = new SearchContractById();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По коментарию
             */
            search = new SearchContractByComment();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По параметру
             */
            search = new SearchContractByParameter();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По логину
             */
            search = new SearchContractByLogin();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По телефону
             */
            search = new SearchContractByPhone();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По Email
             */
            search = new SearchContractByEmail();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * По адресу
             */
            search = new SearchContractByAddress();
            searchContractMap.put(search.getName().intern(), search);

            /**
             * если есть бины с поиском, объявленные в расширениях модулей
             */
            List<BGInstalledModule> moduleList = ModuleCache.getInstance().getInstalledModulesList();
            for (BGInstalledModule module : moduleList) {
                Map<String, Element> extensionMap = module.getServerExtensionMap();

                if (extensionMap != null && extensionMap.containsKey(SearchContracts.class.getName())) {
                    for (Element elem : XMLUtils.selectElements(extensionMap.get(SearchContracts.class.getName()), "search")) {
                        String className = elem.getAttribute("class");

                        try {
                            Object comp = Class.forName(className).getConstructor().newInstance();
                            if (comp instanceof SearchContractModule) {
                                search = (SearchContractModule) comp;
                                searchContractMap.put(search.getName().intern(), search);
                            }
                        } catch (Exception ex) {
                            error("Объект класса поиска для модуля " + module.getName()
                                    + " не может быть создан", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any other failure aborts class initialisation, so the class becomes unusable.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Массив критериев поиска
     */
    public final SearchContract[] searchContracts;
    /**
     * Тип поиска по нескольким параметрам: И и ИЛИ
     */
    private final boolean and;

    /**
     * конструктор
     */
    public SearchContracts(Map<String, String> params) {
        SearchContract[] searchContracts = loadSearchContracts(params);
        /**
         * получаем тип поиска по нескольким параметрам
         */
        boolean and = "and".equals(params.get("mode"));
        /**
         * параметры
         */
        this.searchContracts = searchContracts;
        this.and = and;
    }

    /**
     * поиск контрактов по токенам
     */
    public final List<Contract> findContract(final Connection con, final Calendar date, final String[] tokens, final StringBuilder report) {
        /**
         * результат поиска
         */
        List<Contract> result = new ArrayList<Contract>();
        try {
            /**
             * если первая проверка
             */
            boolean first = true;
            /**
             * перебираем все критерии поиска
             */
            for (SearchContract s : searchContracts) {
                /**
                 * если позиция входит в количество полученных токенов
                 */
                if (s.pos <= tokens.length) {
                    // pos is one-based; a pos of 0, the default when unset, gives index -1, which
                    // throws and fails the whole search.
                    String param = tokens[s.pos - 1];

                    /**
                     * находим список найденных контрактов по параметру
                     */
                    List<Contract> subResult = s.findContract(con, param, date, report);

                    // In AND mode the result is the intersection of all applicable criteria and
                    // any empty sub-result ends with an empty list; in OR mode results are
                    // concatenated and may contain duplicates.
                    if (and) {
                        /**
                         * если найдено контрактов 0
                         */
                        if (subResult.size() == 0) {
                            /**
                             * возвращаем empty list
                             */
                            return Collections.emptyList();
                        }
                        /**
                         * первая проверка
                         */
                        else if (first) {
                            /**
                             * кладем в результат все найденные контракты
                             */
                            result.addAll(subResult);
                            /**
                             * если не первая проверка
                             */
                        } else {
                            /**
                             * множество на удаление
                             */
                            Set<Contract> forRemove = new HashSet<Contract>();

                            /**
                             * перебираем контракты
                             */
                            for (Contract c : result) {
                                /**
                                 * если текущего не найдено в результате поиска
                                 */
                                if (!subResult.contains(c)) {
                                    /**
                                     * добавляем на удаление
                                     */
                                    forRemove.add(c);
                                }
                            }

                            /**
                             * удаляет все из списка форРемов в списке Результат
                             */
                            result.removeAll(forRemove);
                        }
                        /**
                         * режим поиска ИЛИ
                         */
                    } else {
                        /**
                         * добавляем все найденные контакты в список результата поиска
                         */
                        result.addAll(subResult);
                    }
                    /**
                     * первая проверка пройдена
                     */
                    first = false;
                }
            }
        } catch (Exception e) {
            // Errors are passed on to the caller, so a partial result is never returned.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * возвращает true, если режим поиска И
     */
    public boolean isAndSearch() {
        return and;
    }

    /**
     * загрузка массива критериев поиска
     */
    public SearchContract[] loadSearchContracts(Map<String, String> params) {
        /**
         * список критериев поиска
         */
        List<SearchContract> result = new ArrayList<SearchContract>();

        /**
         * перебираем критерии поиска по номерам
         */
        String mode;
        // Criteria are read from 1.type, 2.type and so on, stopping at the first missing number,
        // so a gap hides every later criterion.
        for (int i = 1; (mode = params.get(i + ".type")) != null; i++) {
            /**
             * парсим пид
             */
            int pid = Utils.parseInt(params.get(i + ".pid"), 0);
            int mid = Utils.parseInt(params.get(i + ".mid"), 0);
            /**
             * позиция
             */
            int pos = Utils.parseInt(params.get(i + ".pos"), 0);
            /**
             * режим
             */
            int regime = Utils.parseInt(params.get(i + ".regime"), 1);
            /**
             * замена
             */
            String replace = params.get(i + ".replace");
            /**
             *  группы
             */
            String groupsStr = params.get(i + ".groups");
            long groups = (groupsStr != null) ? Utils.enumToMask(groupsStr) : 0;
            /**
             * тайтл
             */
            String patternTitle = params.get(i + ".pattern");
            /**
             * проверка на договор и период
             */
            boolean noContractPeriodCheck = Utils.parseInt(params.get(i + ".no.contract.period.check")) == 1;

            /**
             * объект поиска
             */
            SearchContractModule search;
            /**
             * если режим пустой
             */
            if (regime == 0) {
                /**
                 * присваиваем пустой
                 */
                search = empty;
            } else {
                /**
                 * берем объект
                 */
                search = getSearchContractModule(mode);
            }
            /**
             * парсится Replace и возвращается массив
             */
            SearchConvertPattern[] conv = SearchConvertPattern.getPatterns(replace);
            /**
             * создаем критерий поиска
             */
            SearchContract s = new SearchContract(search, mid, pid, pos, conv, regime, groups, patternTitle, !noContractPeriodCheck);
            /**
             * добавляем в список
             */
            result.add(s);
        }

        SearchContract[] ar = new SearchContract[result.size()];
        return result.toArray(ar);
    }

    /**
     * получение объекта для поиска
     */
    public SearchContractModule getSearchContractModule(String mode) {
        // An unknown mode logs a warning and falls back to the empty search rather than failing.
        SearchContractModule result;
        if ((result = searchContractMap.get(mode)) != null) {
            return result;
        }
        getLogger().warn("SearchContract: can't find search mode: '" + mode + "'");
        return empty;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("mode= " + (and ? "and\n" : "or\n"));
        for (SearchContract s : searchContracts) {
            sb.append(s.toString());
            sb.append("\n\n");
        }

        return sb.toString();
    }
}
