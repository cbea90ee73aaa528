/*
 * Turns rule text such as "^8(\d{10})=>7$1||^\+7(\d{10})=>7$1" into compiled regex-and-replacement
 * pairs, then uses them to rewrite a search token. getPatterns splits the text at "||", and each
 * constructor call splits one rule at the first "=>"; rules that fail to parse are dropped.
 * convert applies the first rule whose regex is found in the token, putting captured groups into
 * $1..$5 or the whole match into $0. The static toString writes the pairs back in the same text
 * form.
 */
package seltevo.billing.server.contract.bean.find;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * класс для замены через regexpr номера контракта
 *
 */
public class SearchConvertPattern extends BGLogger {
    /**
     * паттерны подстановки групп $0..$5
     */
    private static final Pattern group0Pattern = Pattern.compile("\\$0");
    /**
     * The backslash makes each marker match a literal dollar sign followed by the digit, instead
     * of an end anchor.
     */
    private static final Pattern group1Pattern = Pattern.compile("\\$1");
    private static final Pattern group2Pattern = Pattern.compile("\\$2");
    private static final Pattern group3Pattern = Pattern.compile("\\$3");
    private static final Pattern group4Pattern = Pattern.compile("\\$4");
    private static final Pattern group5Pattern = Pattern.compile("\\$5");
    /**
     * паттерн -- стрелки
     */
    private static final Pattern pArrow = Pattern.compile("=>");
    /**
     * паттерн -- или
     */
    private static final Pattern pOr = Pattern.compile("\\|\\|");
    /**
     * паттерн
     */
    private final Pattern pattern;
    /**
     * соответственно чем заменяем
     */
    private final String replace;

    /**
     * конструктор
     */
    public SearchConvertPattern(String param) {
        /**
         * паттерн
         */
        Pattern pattern = null;
        /**
         * замена
         */
        String replace = null;
        /**
         * если парам не пустой
         */
        if (param != null) {
            /**
             * сплитим
             */
            String[] params = pArrow.split(param, 2);

            // A rule without "=>" splits into one element, so params[1] throws just as a bad regex
            // does; both cases end with a null pattern and a null replace.
            try {
                /**
                 * паттерн поиска пишется
                 */
                pattern = Pattern.compile(params[0]);
                /**
                 * замена берется из параметра 2
                 */
                replace = params[1];
            } catch (Exception e) {
                /**
                 * паттерн сбрасываем
                 */
                pattern = null;
                /**
                 * замена нулевая
                 */
                replace = null;
                e.printStackTrace();
                // The object is still built, with a null pattern, and getPatterns leaves it out of
                // the array.
                getLogger().warn("SearchContract: Can't parse param: " + param);
            }
        }

        /**
         * сохраняем паттерн
         */
        this.pattern = pattern;
        /**
         * сохраняем замену
         */
        this.replace = replace;
    }

    /**
     * получение массива паттернов
     */
    public static final SearchConvertPattern[] getPatterns(String patterns) {
        /**
         * если паттерн не пуст
         */
        if (Utils.notEmptyString(patterns)) {
            /**
             * делим паттерн по или
             */
            String[] pt = pOr.split(patterns);
            List<SearchConvertPattern> result = new ArrayList<SearchConvertPattern>(pt.length);
            for (String p : pt) {
                /**
                 * создаем паттерн
                 */
                SearchConvertPattern s = new SearchConvertPattern(p);
                if (s.pattern != null) {
                    result.add(s);
                }
            }
            /**
             * возвращаем
             */
            return result.toArray(new SearchConvertPattern[result.size()]);
        }
        // Null or empty text returns null, not an empty array.
        return null;
    }

    @Override
    public String toString() {
        return (pattern != null) ? pattern.pattern() + "=>" + replace : "";
    }

    /**
     * создание строки
     */
    public static String toString(SearchConvertPattern[] ps) {
        if (ps != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ps.length; i++) {
                if (i != 0) {
                    sb.append("||");
                }

                // Each element prints as pattern=>replace, so joining with "||" gives text that
                // getPatterns parses back into the same rules.
                sb.append(ps[i].toString());
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * конвертим номера
     */
    public static String convert(String number, final SearchConvertPattern[] patterns) {
        // Every rule is tested against the original number, not against earlier output; the first
        // rule that matches decides the result, because its branch returns at once.
        String result;
        result = number;
        /**
         * перебираем паттерны
         */
        for (SearchConvertPattern pattern : patterns) {
            /**
             * если замена задана
             */
            if (pattern.replace != null) {
                /**
                 * собираем паттерн
                 */
                Matcher m = pattern.pattern.matcher(number);
                /**
                 * если нашли паттерн по номеру
                 */
                if (m.find()) {
                    /**
                     * результат равен замене
                     */
                    result = pattern.replace;
                    /**
                     * если количество групп
                     */
                    switch (m.groupCount()) {
                        // With no groups, $0 becomes the whole match: the rule "^\d+$=>ID$0" turns
                        // "123" into "ID123".
                        case 0:
                            result = group0Pattern.matcher(result).replaceAll(m.group());
                            break;
                        // Cases fall through from the highest group count down to 1. For example,
                        // "^8(\d{3})(\d{7})=>7$1$2" on "89161234567" fills $2 and then $1, giving
                        // "79161234567". Each group value goes through Utils.maskNull first, since
                        // a group that took no part in the match yields null.
                        case 5:
                            result = group5Pattern.matcher(result).replaceAll(Utils.maskNull(m.group(5)));
                        case 4:
                            result = group4Pattern.matcher(result).replaceAll(Utils.maskNull(m.group(4)));
                        case 3:
                            result = group3Pattern.matcher(result).replaceAll(Utils.maskNull(m.group(3)));
                        case 2:
                            result = group2Pattern.matcher(result).replaceAll(Utils.maskNull(m.group(2)));
                        case 1:
                            result = group1Pattern.matcher(result).replaceAll(Utils.maskNull(m.group(1)));
                        default:
                            /**
                             * возвращаем результат
                             */
                            return result;
                    }
                    return result;
                }
            }
        }
        // When no rule matches, the token comes back unchanged.
        return result;
    }
}
