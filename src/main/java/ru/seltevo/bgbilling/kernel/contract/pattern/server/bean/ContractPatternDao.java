/*
 * Loads contract patterns from the contract_pattern table, together with their module and service
 * link rows, into a static cache keyed by id, and writes them back. Pattern settings are kept as
 * attributes of a general element in an XML data document. Reads go through the cache, while
 * updateContractPattern and delete change the tables and then rebuild the whole cache. The other
 * main job is building contract titles from name templates with ${...} placeholders. Numbers come
 * from existing contract titles and from a static list of recently issued titles, and title
 * generation and duplicate checks all lock on the class while they use that list.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPatternNamedNumberDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractPatternDao
    extends AbstractIdDao<ContractPattern>
{
    /** Параметр карта в заголовке договора */
    public static final String TITLE_PARAM_CARD = "card";
    /** Параметр серия карты в заголовке договора */
    public static final String TITLE_PARAM_CARD_SERIES = "card_series";

    /**
     * временное хранилище последних созданных заголовков договоров
     */
    private static List<ContractCreateInfo> lastTitles = new ArrayList<>();

    /**
     * Every pattern row by id, filled by reloadCache. It stays null until the first constructor
     * call and each reload swaps in a new map instead of editing the old one.
     */
    private static Map<Integer, ContractPattern> cache = null;

    /**
     * Only the first construction loads the cache, and later instances reuse it. If that load
     * fails, reloadCache leaves the cache null, so the next construction tries again.
     */
    public ContractPatternDao(Connection connection)
    {
        super(connection, 0, "contract_pattern");
        if (cache == null)
            reloadCache();
    }

    /**
     * Returns a copy, so callers can change it without touching the cached object; null when no
     * pattern has this id.
     */
    public ContractPattern getPattern(int id)
        throws BGException
    {
        return optPattern(id).map(a -> a.copy()).orElse(null);
    }

    /**
     * Looks up the cache directly and hands out the cached instance itself, not a copy.
     */
    public Optional<ContractPattern> optPattern(int id)
        throws BGException
    {
        return Optional.ofNullable(cache.get(id));
    }

    @Override
    protected ContractPattern getFromRS(ResultSet rs)
        throws SQLException
    {
        return null;
    }

    @Override
    protected void updateImpl(ContractPattern b)
        throws SQLException
    {
    }

    /**
     * Reads titles from the table rather than the cache, sorted by title; hidden rows are left out
     * unless showHidden is true.
     */
    public List<IdTitle> contractPatternTitles(boolean showHidden)
        throws Exception
    {
        final ArrayList<IdTitle> titles = new ArrayList<IdTitle>();
        final String query = "SELECT id, title FROM contract_pattern" + (showHidden ? "" : " WHERE `hidden`=0") + " ORDER BY title";
        try( final Statement st = con.createStatement();
             final ResultSet rs = st.executeQuery(query) )
        {
            while( rs.next() )
            {
                titles.add( new IdTitle(rs.getInt(1), rs.getString(2)) );
            }
        }
        return titles;
    }

    /**
     * Fills result from one contract_pattern row: it parses the data XML, unpacks its general
     * attributes, copies the columns, then rebuilds module and service elements from the link
     * tables inside the same document.
     */
    private void loadContractPattern(final ContractPattern result, final ResultSet rs)
        throws Exception
    {
        PatternData patternData = parsePatternData(rs.getBytes("data"));

        result.setData(patternData.doc);
        deserializePattern(result);

        // This chain runs after deserializePattern, so the dtl column overrides the dtl attribute
        // that was read from general.
        result.setClosesumma(rs.getBigDecimal("closesumma"))
            .setTariffPlanList(Utils.toList(rs.getString("tpid")))
            .setGroups(rs.getLong("contract_groups"))
            .setDaysToLive(rs.getInt("dtl"))
            .setFc(rs.getInt("fc"))
            .setMode(rs.getInt("mode"))
            .setParamsGroupId(rs.getInt("pgid"))
            .setTitle(rs.getString("title"))
            .setTariffGroupList(Utils.toIntegerList(rs.getString("tgid")))
            .setScriptList(Utils.toIntegerList(rs.getString("scrid")))
            .setNamePatternId(rs.getInt("name_pattern_id"))
            .setHidden(rs.getBoolean("hidden"))
            .setPatternId(rs.getInt("patid"))
            .setDomainId(rs.getInt("domainId"))
            .setId(rs.getInt("id"));

        //загрузка модулей из contract_pattern_modules и добавление их в data.xml
        final List<Element> modules = new ArrayList<Element>();
        // Each linked module id becomes a detached module element created by the pattern document,
        // so it can be appended to that document later.
        String query = "SELECT mid FROM contract_pattern_modules WHERE pid=?";

        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            // getId is valid here only because setId ran at the end of the chain above.
            ps.setInt(1, result.getId());
            try (final ResultSet rsModules = ps.executeQuery())
            {
                while (rsModules.next())
                {
                    // <module mid='123'/>
                    final Element moduleElement = patternData.doc.createElement("module");
                    moduleElement.setAttribute("mid", rsModules.getString(1));
                    modules.add(moduleElement);
                }
            }
        }

        // загрузка услуг из contract_pattern_services и добавление их в data.xml
        query = "SELECT sid, mid FROM contract_pattern_services LEFT JOIN service ON sid=id WHERE pid=?";
        // The LEFT JOIN takes each service's module id from the service table; a service id with
        // no service row gives a null mid.
        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, result.getId());
            try (final ResultSet rsServices = ps.executeQuery())
            {
                while (rsServices.next())
                {
                    String mid = rsServices.getString(2);

                    // A service goes under the first module element with the same mid. Services
                    // whose module is not linked to this pattern, including those with a null mid,
                    // match no element and are dropped.
                    for (Element moduleElement : modules)
                    {
                        if( moduleElement.getAttribute("mid").equals(mid) )
                        {
                            // добавляем услуги по пути module/addServices/item/@sid

                            Element addServicesElement = XMLUtils.selectElement(moduleElement, "addServices");
                            // Reuses an existing addServices child, so several services of one
                            // module share one element.
                            if( addServicesElement == null )
                                addServicesElement = XMLUtils.createElement(moduleElement, "addServices");

                            XMLUtils.createElement(addServicesElement, "item").setAttribute("sid", rsServices.getString(1));

                            break;
                        }
                    }
                }
            }
        }

        // добаляем modules в /data/modules

        if( !modules.isEmpty() )
        {
            // Modules are appended only when /data/modules already exists in the stored document;
            // otherwise the rows read above do not reach the document.
            Element modulesElement = XMLUtils.selectElement(patternData.doc, "/data/modules");
            if( modulesElement != null )
            {
                for (Element moduleElement : modules)
                    modulesElement.appendChild(moduleElement);
            }
        }
    }

    /**
     * An id below 1 inserts a new row with the INSERT ... SET form; any other id updates that row.
     * Errors are logged and rethrown as RuntimeException, which also skips the cache reload at the
     * end.
     */
    public void updateContractPattern(final int id, final ContractPattern pattern)
    {
        final boolean insert = id < 1;
        try
        {
            // Both statements share one SET list, and WHERE id=? is appended only for updates, so
            // an update binds one more parameter.
            String query = (insert ? "INSERT INTO " : "UPDATE ") + "contract_pattern SET title=?, closesumma=?, tpid=?"
                + ", `contract_groups`=?, mode=?, pgid=?, fc=?, dtl=?, tgid=?, scrid=?, name_pattern_id=?, data=?, patid=?, domainId=?, `hidden`=?"
                + (insert ? "" : " WHERE id=?");
            try( PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) )
            {
                // serializePattern reuses the general element already in data, or adds one if
                // it is missing, so data holds a single general element.
                serializePattern(pattern);

                // Binding order must follow the SET list: title is 1, data is 12, hidden is 15,
                // and for updates id is 16.
                int index = 1;
                ps.setString(index++, pattern.getTitle());
                ps.setBigDecimal(index++, pattern.getClosesumma());
                ps.setString(index++, Utils.toString(pattern.getTariffPlanList()));
                // contract_groups is written as the constant 0 rather than taken from the pattern.
                ps.setLong(index++, 0L);
                ps.setInt(index++, pattern.getMode());
                ps.setInt(index++, pattern.getParamsGroupId());
                ps.setInt(index++, pattern.getFc());
                ps.setInt(index++, pattern.getDaysToLive());
                ps.setString(index++, Utils.toString(pattern.getTariffGroupList()));
                ps.setString(index++, Utils.toString(pattern.getScriptList()));
                ps.setInt(index++, pattern.getNamePatternId());

                // The whole document, including the general element just refreshed by
                // serializePattern, is stored as UTF-8 bytes in the data column.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
                XMLUtils.serialize(pattern.getData(), bos, "UTF-8");
                ps.setBytes(index++, bos.toByteArray());

                ps.setInt(index++, pattern.getPatternId());
                ps.setInt(index++, pattern.getDomainId());
                ps.setBoolean(index++, pattern.isHidden());

                if( !insert )
                    ps.setInt(index++, id);

                if( getLogger().isDebugEnabled() )
                    getLogger().debug(ps.toString());

                ps.executeUpdate();

                // For an insert the new id comes from the generated keys. Either way the pattern
                // object gets its id here, and the deletes below use it.
                pattern.setId(id > 0 ? id : ServerUtils.lastInsertId(ps));
            }

            // Removes this pattern's service and module link rows; nothing in this method inserts
            // new ones.
            query = "DELETE FROM contract_pattern_services WHERE pid=?";
            try( PreparedStatement psDelete = con.prepareStatement(query) )
            {
                psDelete.setInt(1, pattern.getId());
                psDelete.executeUpdate();
            }

            query = "DELETE FROM contract_pattern_modules WHERE pid=?";
            try( PreparedStatement psDelete = con.prepareStatement(query) )
            {
                psDelete.setInt(1, pattern.getId());
                psDelete.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            logError("error updateContractPattern #" + id, ex);
            throw new RuntimeException(ex);
        }

        // Runs only when the writes above succeed, so the cache then holds the row just written,
        // with its new id for inserts.
        reloadCache();
    }

    /**
     * Deletes the pattern row and its service link rows, then rebuilds the cache; the return value
     * is always 0.
     */
    @Override
    public int delete(int patternId)
        throws SQLException
    {
        String query = "DELETE FROM contract_pattern WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, patternId);
            ps.executeUpdate();
        }

        query = "DELETE FROM contract_pattern_services WHERE pid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, patternId);
            ps.executeUpdate();
        }
        reloadCache();
        return 0;
    }

    /**
     * Упаковывает параметры заготовки в поля data.xml: status, dtl, masterRequiredParameterIds, masterOptionalParameterIds и др.
     */
    private void serializePattern(ContractPattern pattern)
    {
        // The root element of the data document, where general is looked for and, if needed,
        // created.
        final Element data = pattern.getData().getDocumentElement();

        // Scans only the root's direct children for the first general element, so a nested general
        // is not reused; one is appended when none exists.
        Element general = null;
        for (Node n = data.getFirstChild(); n != null && general == null; n = n.getNextSibling())
            if (n instanceof Element && "general".equals(n.getNodeName()))
                general = (Element) n;
        if (general == null)
        {
            general = data.getOwnerDocument().createElement("general");
            data.appendChild(general);
        }
        // Removes every old objects child before writing a new one. next is taken first because
        // removeChild detaches n from its siblings.
        for (Node n = general.getFirstChild(); n != null; )
        {
            Node next = n.getNextSibling();
            if (n instanceof Element && "objects".equals(n.getNodeName()))
                general.removeChild(n);
            n = next;
        }
        // The empty-string prefix turns the int status and days-to-live values into attribute
        // text.
        general.setAttribute("status", "" + pattern.getStatus());
        general.setAttribute("dtl", "" + pattern.getDaysToLive());
        general.setAttribute("limitMode", pattern.getLimitMode());
        general.setAttribute("patternMode", pattern.getPatternMode());
        general.setAttribute("masterHandlerClass", pattern.getMasterHandlerClass());
        general.setAttribute("masterTariffMode", pattern.getMasterTariffMode());
        // The id sets are joined here with Utils.toString and read back with Utils.toIntegerSet in
        // deserializePattern and parsePatternData.
        general.setAttribute("masterRequiredParameterIds", Utils.toString(pattern.getMasterRequiredParameterIds()));
        general.setAttribute("masterOptionalParameterIds", Utils.toString(pattern.getMasterOptionalParameterIds()));

        // The object string is a comma-separated list of type:amount pairs, e.g. 3:10,5:2 gives
        // object type=3 amount=10 and object type=5 amount=2. A pair without a colon has one part,
        // so reading curObject[1] throws ArrayIndexOutOfBoundsException.
        if (Utils.notBlankString(pattern.getObjectString()))
        {
            Element objectsElem = data.getOwnerDocument().createElement("objects");
            general.appendChild(objectsElem);
            String[] pairs = pattern.getObjectString().split(",");
            for(String pair : pairs)
            {
                String[] curObject = pair.split(":");
                Element objElement = objectsElem.getOwnerDocument().createElement("object");
                objectsElem.appendChild(objElement);
                objElement.setAttribute("type", curObject[0]);
                objElement.setAttribute("amount", curObject[1]);
            }
        }
    }

    /**
     * Распаковывает параметры заготовки из поля data.xml: status, dtl, masterRequiredParameterIds, masterOptionalParameterIds и др.
     */
    private void deserializePattern(ContractPattern pattern)
        throws Exception
    {
        if( pattern.getData() != null )
        {
            // The //data/general path means the root must be named data. With no data or no
            // general element, the pattern keeps its current field values.
            Element general = XMLUtils.selectElement(pattern.getData(), "//data/general");
            if( general != null )
            {
                // Any limitMode other than exactly on becomes off.
                pattern.setLimitMode("on".equals(general.getAttribute("limitMode"))? "on": "off");
                pattern.setStatus(Utils.parseInt(general.getAttribute("status")));
                pattern.setDaysToLive(Utils.parseInt(general.getAttribute("dtl")));
                // Absent attributes fall back to basic, an empty handler class, noSelectTariff and
                // empty id sets.
                pattern.setPatternMode(XMLUtils.getAttribute(general, "patternMode", "basic"));
                pattern.setMasterHandlerClass(XMLUtils.getAttribute(general, "masterHandlerClass", ""));
                pattern.setMasterTariffMode(XMLUtils.getAttribute(general, "masterTariffMode", "noSelectTariff"));
                pattern.setMasterRequiredParameterIds(Utils.toIntegerSet(XMLUtils.getAttribute(general, "masterRequiredParameterIds", "")));
                pattern.setMasterOptionalParameterIds(Utils.toIntegerSet(XMLUtils.getAttribute(general, "masterOptionalParameterIds", "")));
            }
        }
    }

    /**
     * Метод генерации полного имени договора по шаблону.
     * @param namePattern - шаблон
     * @param date - дата используемая для формирования имени
     * @return Сгенерированное имя договора
     */
    public String getContractTitle(String namePattern, Date date)
        throws Exception
    {
        // Passes an empty parameter map, so card placeholders become 0 and the default card
        // template is never chosen.
        return getContractTitle(namePattern, date, Collections.<String, Object>emptyMap());
    }

    /**
     * Builds a title from namePattern in three passes: it turns the placeholders into an anchored
     * regex and a list of parts, scans recent and stored titles for the highest N number, then
     * replaces each placeholder and fills NR last. Each non-blank result is added to lastTitles.
     */
    public String getContractTitle(String namePattern, Date date, Map<String,Object> titleParams)
        throws Exception
    {
        // The whole body holds the class lock, the same monitor the static synchronized methods
        // and isContractTitleDuplicated use, so threads do not interleave the numbering scan or
        // changes to lastTitles.
        synchronized (ContractPatternDao.class)
        {
        String result = null;

        try
        {
            ContractPatternNamedNumberDao numberDao = new ContractPatternNamedNumberDao(con);

            // Pruning starts only past 1000 entries and keeps entries younger than 1200 seconds,
            // e.g. one made 1500 seconds ago is dropped while one 300 seconds old stays. The list
            // is replaced by a new ArrayList.
            if (lastTitles.size() > 1000)
            {   // слишком большое количество записей, нужно очистить
                long time = (new Date()).getTime() / 1000;
                lastTitles = lastTitles.stream().filter( s -> (time-s.date.getTime()/1000) < 1200 ).collect(Collectors.toCollection(ArrayList::new));
            }

            // Built alongside the parts: literal text between placeholders is copied in, and each
            // placeholder becomes one capture group, so group k belongs to the k-th placeholder.
            String regexp = "^";
            Pattern p = Pattern.compile("\\$\\{([\\w_]+)([\\d]*)\\}");
            List<PatternPart> parts = new ArrayList<PatternPart>(3);

            // Group number of an ${N<digits>} placeholder; 0 means there is none and the scan of
            // existing titles is skipped.
            int numberPosition = 0;

            // With an empty template and a card value, the default becomes a K prefix, the card
            // padded to five digits, a dash and a two-digit year.
            if (Utils.isEmptyString(namePattern) && titleParams.containsKey(TITLE_PARAM_CARD))
            {
                // значение договора по умолчанию для карт: первый символ + номер карты с 5 разрядами + год через тире
                namePattern = "K${" + TITLE_PARAM_CARD + ":00000}-${time:yy}";
            }

            // elementPos counts placeholders in the order found, so it equals the capture group
            // number of the current one.
            int pos = 0;
            int elementPos = 0;
            Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(namePattern);
            while (m.find())
            {
                elementPos++;
                regexp += namePattern.substring(pos, m.start());
                pos = m.end();
                int count = 0;
                String letter = m.group(1);
                String format = null;
                ContractPatternNamedNumber namedNumber = null;

                // NS followed by a title names a stored counter, e.g. ${NSshop} uses the counter
                // titled shop. Its digit width comes from that record, and the part's letter
                // becomes NS.
                if (letter.startsWith("NS"))
                {
                    String title = letter.substring(2);
                    namedNumber = numberDao.getFromTitle(title);
                    if (namedNumber == null)
                        throw new BGMessageException("\u0418\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u043d\u044b\u0439 \u043f\u043e\u0440\u044f\u0434\u043a\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u0448\u0430\u0431\u043b\u043e\u043d\u0430 \u0438\u043c\u0435\u043d\u0438 \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u0430 -\""+title+"\" \u043d\u0435 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u0442\u0430\u043a\u043e\u0439, \u043b\u0438\u0431\u043e \u043e\u0442\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u0443\u0439\u0442\u0435 \u0448\u0430\u0431\u043b\u043e\u043d \u0438\u043c\u0435\u043d\u0438");
                    count = namedNumber.getCountNumber();
                    letter = "NS";
                }
                else if (letter.matches("(.+):(.+)"))
                {
                    // letter:format, e.g. time:yyMM or card:00000; the greedy first group splits
                    // at the last colon.
                    Matcher m1 = Pattern.compile("(.+):(.+)").matcher(letter);
                    if (!m1.find()) continue;
                    letter = m1.group(1);
                    format = m1.group(2);
                }
                else if (letter.matches("(.+)(\\d+)"))
                {
                    // A name followed by a digit sets the width, e.g. N5 gives letter N and count
                    // 5. A name with neither a colon nor a trailing digit, such as card, keeps
                    // count 0.
                    final Matcher m1 = Pattern.compile("(.+)(\\d+)").matcher(letter);
                    if (!m1.find()) continue;
                    letter = m1.group(1);
                    count = Utils.parseInt(m1.group(2), 0);
                    // Only N records its position; NR and other counters are not read back through
                    // the title scan.
                    if (letter.equals("N"))
                        numberPosition = elementPos;
                }

                // A fixed width becomes an exact digit group, e.g. count 5 gives ([0-9]{5});
                // otherwise the group matches a run of digits, Latin letters, underscore and the
                // extra letter ranges listed.
                regexp += count > 0 ? ("([0-9]{" + count + "})") : "([0-9a-zA-Z\u0430-\u044f\u0410-\u042f_]+)";
                parts.add(new PatternPart(letter, count, format, namedNumber));
            }
            // Trailing literal text closes the expression, which is anchored at both ends so only
            // whole titles match.
            regexp += namePattern.substring(pos) + "$";
            long lastNumber = 0;

            // ищем в хелепере
            if (numberPosition > 0)
            {
                // Finds the highest number already used at the N position, first among recent
                // titles and then among stored contract titles, keeping the maximum in lastNumber.
                p = Pattern.compile(regexp);
                try
                {
                    // поиск номеров только в заголовках,  где есть по шаблону нужный номер нужной разрядности
                    String reg = regexp;
                    // String.matches needs the whole title to fit the template, so other titles
                    // are skipped; reg is a final copy for the lambda.
                    for (ContractCreateInfo n : lastTitles.stream().filter(s -> s.title != null? s.title.matches(reg) : false).collect(Collectors.toList()))
                    {
                        m = p.matcher(n.title);
                        if (m.find())
                        {
                            long number=Utils.parseLong(m.group(numberPosition),0);
                            if (number > lastNumber)
                                lastNumber = number;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Errors from the recent-title scan are only logged, so the database scan
                    // still runs.
                    logError(ex);
                }

                // ищем в БД
                String query = "SELECT title FROM contract WHERE CAST(`title` AS BINARY) REGEXP BINARY ?";
                // BINARY on both sides makes the MySQL REGEXP match byte-wise and case-sensitive.
                // The Java pattern p then pulls the number group from each row, and a value that
                // cannot be parsed counts as 0.
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setString(1, regexp);
                    try (final ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            m = p.matcher(rs.getString(1));
                            if (m.find())
                            {
                                long number=Utils.parseLong(m.group(numberPosition),0);
                                if (number > lastNumber)
                                    lastNumber = number;
                            }
                        }
                    }
                }
            }


            // Placeholders are replaced in result one part at a time, and getFullString rebuilds
            // each one as an escaped regex for replaceAll.
            result = namePattern;
            // compareTo places parts without a named counter ahead of NS parts, so named counters
            // are filled after the others and isLastNS can tell whether other placeholders remain.
            Collections.sort(parts);

            DecimalFormat df;
            PatternPart NRpart = null;
            for (final PatternPart pp : parts)
            {
                switch (pp.letter)
                {
                    case "NS":
                        int i=0;
                        // Twelve # signs followed by count zeros pad the value to count digits,
                        // e.g. count 4 formats 7 as 0007.
                        DecimalFormat dfNS = new DecimalFormat("############" + Utils.multiLetter("0", pp.count));
                        // True when exactly one ${ remains in result, that is, this counter is the
                        // last placeholder.
                        boolean isLastNS = result.indexOf("${")==result.lastIndexOf("${");
                        // Each pass takes the counter's next index. Only when this is the last
                        // placeholder does it retry while the title is taken, up to 5000 passes,
                        // and it keeps the last candidate whatever the outcome.
                        // isContractTitleDuplicated takes the same reentrant lock and, with add
                        // false, records nothing.
                        String locResult;
                        do
                        {
                            // если в шаблоне остался только этот счетчик, подбираем номер, не дающий дубликата названия
                            locResult = result.replaceAll(pp.getFullString(), dfNS.format(numberDao.getNextNamedNumberIndex(pp.namedNumber.getTitle())));
                        } while (isLastNS && isContractTitleDuplicated(locResult, false, -1) && ++i < 5000);
                        result = locResult;
                        break;
                    // N writes lastNumber plus one, e.g. a highest stored A-0041 for A-${N4} gives
                    // A-0042.
                    case "N":
                        df = new DecimalFormat("############" + Utils.multiLetter("0", pp.count));
                        result = result.replaceAll(pp.getFullString(), df .format(++lastNumber));
                        break;
                    // NR is deferred until every other placeholder has been replaced.
                    case "NR":
                        NRpart = pp;
                        break;
                    // ${Y2} gives a two-digit year; ${Y}, ${Y4} and other widths give four digits.
                    case "Y":
                        DateFormat dfY = new SimpleDateFormat((pp.count == 2)? "yy" : "yyyy");
                        result = result.replaceAll(pp.getFullString(), dfY.format(date.getTime()));
                        break;
                    // card_login and card both read the value stored under the card key; it must
                    // be a Long or the cast throws ClassCastException.
                    case "card_login":
                    case TITLE_PARAM_CARD:
                        Long login = (Long) titleParams.get(TITLE_PARAM_CARD);
                        if (login != null)
                        {
                            // With no width and no format the number is written plainly. A width
                            // pads with zeros, e.g. card5 with 42 gives 00042; otherwise the
                            // format after the colon is used, e.g. card:00000. A missing card
                            // value gives 0.
                            if (pp.count <= 0 && !Utils.notEmptyString(pp.format))
                            {
                                result = result.replaceAll(pp.getFullString(), String.valueOf(login));
                                break;
                            }

                            DecimalFormat dfC = new DecimalFormat(pp.count > 0 ? Utils.multiLetter("0", pp.count) : pp.format);
                            result = result.replaceAll(pp.getFullString(), dfC.format(login));
                        }
                        else
                            result = result.replaceAll(pp.getFullString(), "0");
                        break;
                    case TITLE_PARAM_CARD_SERIES:
                        String serial = (String) titleParams.get(TITLE_PARAM_CARD_SERIES);
                        result = result.replaceAll(pp.getFullString(), serial != null ? serial : "0");
                        break;
                    // The text after the colon is a SimpleDateFormat pattern applied to date, e.g.
                    // ${time:yyMM}.
                    case "time":
                        String s;
                        if (Utils.isEmptyString(pp.format))
                        {
                            s = "yy";
                            pp.format ="yy";
                        }
                        else
                            s = pp.format;
                        SimpleDateFormat dfT = new SimpleDateFormat(s);
                        result = result.replaceAll(pp.getFullString(), dfT.format(date.getTime()));
                        break;
                }
            }

            // обработка в конце, после добавления всех нужных чтобы в случае совпадения количества цифр найти максимальный номер по всем договорам
            if (NRpart != null)
            {
                df = new DecimalFormat(Utils.multiLetter("0", NRpart.count));
                // At this point only ${NR<count>} is left in result. getLastContractWithPattern
                // returns the highest matching stored number plus one, e.g. stored A-007 and A-012
                // for A-${NR3} give A-013.
                int lastCurNumber = getLastContractWithPattern(result, NRpart.count, con);
                result = result.replaceAll(NRpart.getFullString(), df.format(lastCurNumber));
            }
        }
        catch (Exception ex)
        {
            // A message exception is rethrown as a new one with the same text and is not logged;
            // any other exception is logged and rethrown.
            if (ex instanceof BGMessageException)
                throw new BGMessageException(ex.getMessage());
            else
            {
                logError(ex);
                throw ex;
            }
        }

        // Records the title so later calls count it as taken even before a contract row with it
        // exists.
        if (Utils.notBlankString(result))
        {
            lastTitles.add(new ContractCreateInfo(result));
        }

        return result;
        }
    }

    /**
     * Проверяет, занято ли название договора.
     */
    public boolean isContractTitleDuplicated(String title, boolean add, int notVerifyContractId)
    {
        // Returns true when the database check reports the title in use, or when it is in
        // lastTitles and is not the own title of contract notVerifyContractId. Otherwise it
        // returns false and, if add is true, records the title; a null title is never a duplicate.
        synchronized (ContractPatternDao.class)
        {
        if (title == null) return false;
        try (final ContractDao contractDao = new ContractDao(con, 0))
        {
            // A false answer from the database check counts as a duplicate.
            if( !contractDao.checkContractTitleOnDublication(title, notVerifyContractId) )
                return true;

            for (ContractCreateInfo createData : lastTitles)
            {
                if (createData.title.equals(title))
                {
                    // A lastTitles hit is ignored only for a positive notVerifyContractId whose
                    // contract is missing or already has this title, e.g. re-saving contract 15
                    // under its own title. With -1, any hit is a duplicate.
                    final Contract contract = contractDao.get(notVerifyContractId);
                    if( notVerifyContractId > 0 && (contract == null || contract.getTitle().equals(title)) )
                        break;
                    else
                        return true;
                }
            }
        }
        catch(BGException ex) { logError(ex); }

        // A BGException from the checks is logged and treated as no duplicate, so the title can
        // still be recorded here.
        if( add )
            lastTitles.add(new ContractCreateInfo(title));
        return false;
        }
    }

    /**
     * Looks up the contract's current title through ContractUtils and drops it from lastTitles.
     */
    public static synchronized void removeContractTitleFromLastTitles(int contractId, Connection con)
    {
        removeContractTitleFromLastTitles(new ContractUtils(con).getContractTitle(contractId, false));
    }

    public static synchronized void removeContractTitleFromLastTitles(String title)
    {
        if (title == null) return;
        for (ContractCreateInfo createData : lastTitles)
        {
            if (createData.title.equals(title))
            {
                // Only the first entry with this title is removed. The method returns right after
                // remove, so the loop never continues over the changed list.
                lastTitles.remove(createData);
                return;
            }
        }
    }

    public static synchronized void removeLastTitles()
    {
        lastTitles.clear();
    }

    /**
     * Reads every data column from the table rather than the cache, skips null or empty ones and
     * parses the rest into documents keyed by pattern id.
     */
    public Map<Integer, Document> getListPatternData()
        throws Exception
    {
        Map<Integer, Document> map = new HashMap<>();

        try( PreparedStatement ps = con.prepareStatement("SELECT id, data FROM contract_pattern") )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                byte[] data = rs.getBytes("data");
                if( data != null && data.length > 0 )
                    map.put(rs.getInt("id"), XMLUtils.parseDocument(data));
            }
        }

        return map;
    }

    /**
     * Includes hidden patterns, sorted by title.
     */
    public List<IdTitle> getPatternTitleList()
        throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();

        final String query = "SELECT id, title FROM contract_pattern ORDER BY title";
        try( final PreparedStatement ps = con.prepareStatement(query);
             final ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                list.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
        }

        return list;
    }

    /**
     * Overwrites only the data column and does not reload the cache, so cached patterns keep their
     * old document until the next reload.
     */
    public void setDataPattern(int idPattern, Document data)
        throws Exception
    {
        final String query = "UPDATE contract_pattern SET data=? WHERE id=" + idPattern;
        try( final PreparedStatement ps = con.prepareStatement(query) )
        {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            XMLUtils.serialize(data, bos, "UTF-8");
            ps.setBytes(1, bos.toByteArray());

            ps.executeUpdate();
        }
    }

    /**
     * Counts patterns per parameter group id, e.g. two patterns with pgid 3 give 3 mapped to 2;
     * group ids without patterns are absent.
     */
    public Map<Integer, Integer> getPatternParameterGroupCountMap()
        throws SQLException
    {
        Map<Integer, Integer> map = new HashMap<>();

        final String query = "SELECT pgid, COUNT(*) FROM contract_pattern GROUP BY pgid";
        try( final PreparedStatement ps = con.prepareStatement(query);
             final ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                map.put(rs.getInt(1), rs.getInt(2));
            }
        }

        return map;
    }

    /**
     * Возвращает отсортированный по названию список нескрытых заготовок договоров, доступных в указанных доменах.
     *
     * @param domainIds - идентификаторы доменов, видимых текущим сотрудником
     */
    public List<ContractPatternInfo> getContractPatternList(final Set<Integer> domainIds)
        throws SQLException
    {
        // Built from the cache, so the result reflects the last reload, not the table itself.
        final List<ContractPatternInfo> result = new ArrayList<ContractPatternInfo>();
        final List<BGGenerator> generators = new BGGeneratorDao(con).list(BGGeneratorType.CONTRACT);

        for (ContractPattern pattern : cache.values())
        {
            if (pattern.isHidden())
                continue;

            final int domainId = pattern.getDomainId();
            // A pattern with a domain id of 0 or less is listed for everyone, and a null or empty
            // domainIds set lets every domain through.
            if (domainId > 0 && Utils.notEmptyCollection(domainIds) && !domainIds.contains(domainId))
                continue;

            final List<String> masterStep;
            // Master mode lists the wizard steps START, PARAM, TARIFF only when tariffs are chosen
            // from a group or list, then CREATE; other modes get null.
            if ("master".equals(pattern.getPatternMode()))
            {
                masterStep = new ArrayList<String>();
                masterStep.add("START");
                masterStep.add("PARAM");
                if ("selectTariffFromGroup".equals(pattern.getMasterTariffMode())
                    || "selectTariffFromList".equals(pattern.getMasterTariffMode()))
                {
                    masterStep.add("TARIFF");
                }
                masterStep.add("CREATE");
            }
            else
            {
                masterStep = null;
            }
            // The title template is taken from the contract generator whose id equals
            // namePatternId, or is empty when none matches.
            final String titlePattern = generators.stream().filter(a -> a.getId() == pattern.getNamePatternId()).findFirst().map(a -> a.getPattern()).orElse("");

            result.add( ContractPatternInfo.builder()
                .setId(pattern.getId())
                .setTitle(pattern.getTitle())
                .setPatternMode(pattern.getPatternMode())
                .setMasterStep(masterStep)
                .setTitlePattern(titlePattern)
                .build()
            );
        }
        // Sorted after filtering, because the cache map has no order.
        result.sort(Comparator.comparing(IdTitle::getTitle));
        return result;
    }

    /**
     * Находит максимальный номер договора, создаваемого по шаблону и добавляет 1.
     *
     * @param currentTitle - шаблон создаваемого договора
     * @param count - количество цифр нумератора в текущем шаблоне
     */
    private static int getLastContractWithPattern(String currentTitle, int count, Connection con)
        throws SQLException
    {
        int result = 0;
        // The greedy groups split the title around the last ${NR<count>}, giving the text before
        // and after it.
        final Pattern nrPattern = Pattern.compile("([\\S\\s]*)\\$\\{NR" + count + "\\}([\\S\\s]*)");
        String partone = null;
        String parttwo = null;

        Matcher m = nrPattern.matcher(currentTitle);
        if (m.find())
        {
            partone = m.group(1);
            parttwo = m.group(2);
        }

        // With no text on either side, or no match at all, it returns 0 at once, without the plus
        // one.
        if (Utils.isBlankString(partone) && Utils.isBlankString(parttwo))
        {
            return result;
        }

        // Takes exactly count digits between the prefix and suffix texts.
        final Pattern takeNumPat = Pattern.compile(partone + "(\\d{" + count + "})" + parttwo);

        // todo: можно кеш хранить
        final String query = "SELECT title FROM contract WHERE title LIKE ?";
        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            // LIKE prefix%suffix narrows the rows, and the regex then checks for the exact digit
            // count.
            ps.setString(index++, partone + "%" + parttwo);
            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // A row that the regex or the number parse rejects is skipped silently.
                    try
                    {
                        Matcher takeNum = takeNumPat.matcher(rs.getString(1));
                        if (takeNum.find())
                        {
                            int number = Utils.parseInt(takeNum.group(1));
                            if (number > result)
                                result = number;
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }
        // One above the highest number found, so 1 when no stored title matches.
        return result + 1;
    }

    /**
     * Возвращает описания параметров договора, обязательных или необязательных для мастера создания по шаблону.
     *
     * @param contractPatternId - идентификатор шаблона создаваемого договора
     */
    public List<ContractParameterData> contractParameterDataList(int contractPatternId)
        throws Exception
    {
        final List<ContractParameterData> list = new ArrayList<>();
        // Reads the cache; an unknown pattern id gives an empty list.
        final ContractPattern contractPattern = cache.get(contractPatternId);
        if (contractPattern != null)
        {
            final ServerContext context = (ServerContext) ServerContext.get();
            final ContractParameterService service = context.getService(ContractParameterService.class, 0);
            // Keeps the service's attribute order. An id in the required set is marked required
            // even if it is also optional, and an id in neither set is skipped.
            for (ContractParameterGroupAttr attr : service.contractParameterGroupAttrList())
            {
                final ContractParameterData data = new ContractParameterData();
                if (contractPattern.getMasterRequiredParameterIds().contains(attr.getId()))
                    data.setRequired(true);
                else if (!contractPattern.getMasterOptionalParameterIds().contains(attr.getId()))
                    continue;

                data.setId(attr.getId());
                data.setTitle(attr.getTitle());
                // get throws NoSuchElementException when the attribute type has no matching
                // EntitySpecAttrType.
                data.setType(EntitySpecAttrType.optEntitySpecAttrType(attr.getType()).get());
                list.add(data);
            }
        }
        return list;
    }

    /**
     * A null or empty column yields a new empty document; with no general element, only
     * patternMode gets its basic default and the other fields stay null.
     */
    private PatternData parsePatternData(byte[] bytes)
        throws Exception
    {
        PatternData patternData = new PatternData();
        patternData.doc = bytes != null && bytes.length > 0 ? XMLUtils.parseDocument(bytes) : XMLUtils.newDocument();
        patternData.patternMode = "basic";
        if( patternData.doc != null )
        {
            Element general = XMLUtils.selectElement(patternData.doc, "//data/general");
            if( general != null )
            {
                patternData.patternMode = XMLUtils.getAttribute(general, "patternMode", "basic");
                patternData.masterHandlerClass = XMLUtils.getAttribute(general, "masterHandlerClass", "");
                patternData.masterRequiredParameterIds = Utils.toIntegerSet(XMLUtils.getAttribute(general, "masterRequiredParameterIds", ""));
                patternData.masterOptionalParameterIds = Utils.toIntegerSet(XMLUtils.getAttribute(general, "masterOptionalParameterIds", ""));
            }
        }
        return patternData;
    }

    /**
     * Builds a new map from every row, two extra queries per row, and swaps it in only after all
     * rows load. Any failure is logged and leaves the previous cache in place, or null before the
     * first successful load.
     */
    private void reloadCache()
    {
        final Map<Integer, ContractPattern> map = new HashMap<>();
        final String query = "SELECT * FROM contract_pattern";
        try( final PreparedStatement ps = con.prepareStatement(query);
             final ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                final ContractPattern result = new ContractPattern();
                loadContractPattern(result, rs);
                map.put(result.getId(), result);
            }

            cache = map;
        }
        catch( Exception ex )
        {
            logError(ex);
        }
    }


    /**
     * Holds the parsed data document and the general attributes that parsePatternData reads from
     * it.
     */
    class PatternData
    {
        Document doc;
        String patternMode;
        String masterHandlerClass;
        Set<Integer> masterRequiredParameterIds;
        Set<Integer> masterOptionalParameterIds;
    }


    /**
     * One placeholder of a name template: letter is its kind, count a digit width, format the text
     * after a colon, and namedNumber the counter used by NS parts.
     */
    private static class PatternPart
        implements Comparable<PatternPart>
    {
        public String letter;
        public String format;
        public int count;
        public ContractPatternNamedNumber namedNumber;

        public PatternPart(String letter, int count, String format, ContractPatternNamedNumber namedNumber)
        {
            this.letter = letter;
            this.count = count;
            this.format = format;
            this.namedNumber = namedNumber;
        }

        /**
         * Rebuilds the placeholder as an escaped regex for replaceAll: ${N5} from letter N and
         * count 5, ${card:00000} from a format, ${NSshop} from the counter title.
         */
        public String getFullString()
        {
            StringBuffer result = new StringBuffer(10);
            result.append("\\$\\{");
            result.append(letter);
            if (namedNumber != null)
                result.append(namedNumber.getTitle());
            else
            {
                if (format != null)
                    result.append(":").append(format);
                if (count != 0)
                    result.append(count);
            }
            result.append("\\}");
            return result.toString();
        }

        /**
         * A part without a named counter sorts before an NS part, and two NS parts compare equal.
         */
        @Override
        public int compareTo(PatternPart o)
        {
            if (namedNumber != null && o.namedNumber != null) return 0;
            if (namedNumber != null && o.namedNumber == null) return 1;
            return -1;
        }
    }
}
