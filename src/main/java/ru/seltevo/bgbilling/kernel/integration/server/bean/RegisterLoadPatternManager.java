/*
 * Builds register load patterns from server setup properties. getPatterns picks the charge or
 * payment property prefix from the register type and collects the pattern keys. It then reads each
 * key's subproperties (title, item types, regexp, column positions, extra fields, date format,
 * contract search, encoding) into a RegisterLoadPattern. Every public lookup rebuilds the list
 * from setup on each call, so configuration changes are seen without a cache, and one malformed
 * pattern makes every lookup for that register type fail.
 */
package ru.seltevo.bgbilling.kernel.integration.server.bean;

import seltevo.billing.server.contract.bean.find.SearchContract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class RegisterLoadPatternManager
        extends BGLogger
{
    /**
     * Source of all configuration, read again on every lookup.
     */
    private Setup setup;

    public RegisterLoadPatternManager(Setup setup)
    {
        this.setup = setup;
    }

    public List<RegisterLoadPattern> getLoadPatterns(int regType) throws BGMessageException
    {
        return getPatterns(regType);
    }

    private List<RegisterLoadPattern> getPatterns(int registerType)
            throws BGMessageException
    {
        List<RegisterLoadPattern> result = new ArrayList<RegisterLoadPattern>();
        // register type 1 is a charge register, anything else is a payment register
        String prefix = registerType == 1 ? "charge.load.pattern." : "payment.load.pattern.";

        // Keys listed under the prefix's keys property take priority; each entry is trimmed, so
        // spacing in the list does not create distinct keys.
        Set<String> keys = Utils.toSet(setup.get(prefix + "keys", "")).stream().map(line -> line.trim()).collect(Collectors.toSet());

        // Without an explicit list, keys are numbered from 1 and probed until the first missing
        // title. For example, with payment.load.pattern.1 and .2 set but .3 missing, the keys are
        // "1" and "2", and a .4 would be ignored.
        if (keys.isEmpty()) {
            int id = 0;
            while (setup.get(prefix + ++id, null) != null) {
                keys.add(String.valueOf(id));
            }
        }

        // Patterns are appended in the set's iteration order, which need not follow key order.
        for (String key : keys) {
            try {
                String title = setup.get(prefix + key, "");
                String typeStr = registerType == 1 ? ".charge_type" : ".payment_type";
                // Item type ids come from .charge_type for charges and .payment_type for payments,
                // as a comma-separated list.
                String[] balanceItemTypes = setup.get(prefix + key + typeStr, "").split(",");
                int type = setup.getInt(prefix + key + ".type", 1);

                RegisterLoadPattern registerPattern = new RegisterLoadPattern(key, title, type, balanceItemTypes, registerType);

                // The title is read again with a null default, so an unset title leaves a null
                // pattern title, while the constructor got an empty string.
                registerPattern.setPatternTitle(setup.get(prefix + key, null));
                registerPattern.setHandlerClassName(setup.get(prefix + key + ".handler_class", null));

                // Without a .regexp no expression is set; an invalid expression throws and fails
                // the whole load.
                String patternStr = setup.get(prefix + key + ".regexp", null);
                if (Utils.notBlankString(patternStr)) {
                    registerPattern.setPattern(Pattern.compile(patternStr));
                }

                registerPattern.setSummaPos(setup.get(prefix + key + ".position_sum", "").split(","));
                registerPattern.setCommentPositions(Utils.toList(setup.get(prefix + key + ".position_comment", "")).toArray(new String[0]));
                registerPattern.setCommentDelimiter(setup.get(prefix + key + ".comment_delimiter", " "));

                Map<Integer, String> extraParametersMap = new HashMap<Integer, String>();
                String extraPositions = setup.get(prefix + key + ".extra");
                if (extraPositions != null) {
                    // Entries have the form position:key and are separated by semicolons, so
                    // "2:account;5:name" gives {2=account, 5=name}. An entry without a colon, or
                    // whose position is not a positive number, is dropped.
                    String[] extra = extraPositions.split(";");
                    for (int i = 0; i < extra.length; i++) {
                        final String parameter = extra[i];
                        if (parameter.contains(":")) {
                            final int position = Utils.parseInt(parameter.substring(0, parameter.indexOf(":")), -1);
                            if (position > 0) {
                                final String keyOfExtraParameter = parameter.substring(parameter.indexOf(":") + 1, parameter.length());
                                extraParametersMap.put(position, keyOfExtraParameter);
                            }
                        }
                    }

                    // Set only when .extra exists, even if every entry was dropped.
                    registerPattern.setExtraParametersMap(extraParametersMap);
                }

                String idPos = setup.get(prefix + key + ".position_id", null);
                if (Utils.parseInt(idPos) > 0) {
                    registerPattern.setIdPos(Utils.parseInt(idPos));
                }
                int positionDate = setup.getInt(prefix + key + ".position_date", 0);

                // A date column requires .date_format; a missing or invalid format becomes a
                // BGException.
                if (positionDate > 0) {
                    registerPattern.setDatePos(positionDate);

                    try {
                        registerPattern.setDateFormat(new SimpleDateFormat(setup.get(prefix + key + ".date_format", null)));
                    } catch (Exception e) {
                        throw new BGException("date format parse error");
                    }
                }

                Map<String, String> params = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : setup.sub(prefix + key + ".search.").entrySet()) {
					params.put(entry.getKey(), entry.getValue());
				}

                // The .search.* subproperties are passed to SearchContracts as they are. At least
                // one resulting search must have a nonzero position, or the pattern is rejected.
                SearchContracts searches = new SearchContracts(params);
                boolean none = true;
                for(SearchContract s : searches.searchContracts)
                {
                	if(s.pos!=0)
                	{
                		none = false;
                		break;
                	}
                }
                if(none) throw new Exception("не задана поисковая(ые) позиция(и)");
                registerPattern.setSearchContracts(searches);
                registerPattern.setEncoding(setup.get(prefix + key + ".encoding", "UTF-8"));
                registerPattern.setSummaReplace(setup.get(prefix + key + ".summa.replace", null));
                // Defaults to true; only an explicit .encoding.clear of zero or less turns it off.
                registerPattern.setZeroEncoding(setup.getInt(prefix + key + ".encoding.clear", 1) > 0);

                result.add(registerPattern);
            }
            catch (Exception ex) {
                getLogger().error("error loading " + (registerType == 1 ? "charge" : "payment") + " load pattern: " + ex.getMessage());
                throw new BGMessageException("Сбой при разборе конфигурации шаблонов [" + prefix + key + "] => " + ex.getMessage());
            }
        }
        return result;
    }

    public Map<String, RegisterLoadPattern> getLoadPatternMap()
            throws BGMessageException
    {
        Map<String, RegisterLoadPattern> result = new HashMap<String, RegisterLoadPattern>();

        // Always reads payment patterns, because type 0 selects the payment prefix.
        for (RegisterLoadPattern pattern : getLoadPatterns(0)) {
            result.put(pattern.getKey(), pattern);
        }
        return result;
    }

    public RegisterLoadPattern getLoadPatternByKey(String key, int registerType)
            throws BGMessageException
    {
        // Returns null when no pattern of that type has the key.
        for (RegisterLoadPattern pattern : getLoadPatterns(registerType)) {
            if (pattern.getKey().equals(key)) {
                return pattern;
            }
        }

        return null;
    }
}
