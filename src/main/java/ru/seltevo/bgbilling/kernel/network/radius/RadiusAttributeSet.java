/*
 * Holds RADIUS attributes grouped by vendor and type, and merges, replaces, compares and queries
 * them. Attributes with a negative vendor go into one map keyed by type, and vendor attributes go
 * into a map from vendor to type to list; every read and write picks one of the two by the sign of
 * the vendor. Static factories parse attribute text or merge existing sets, then intern the result
 * in a shared cache so that sets with equal content can resolve to one instance. Interning works
 * only because equals and hashCode compare content rather than identity.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;

public class RadiusAttributeSet implements Cloneable {

    /**
     * Standard attributes by type; each list keeps insertion order, which equals compares element
     * by element.
     */
    protected final Map<Integer, List<RadiusAttribute<?>>> standartAttributes;

    /**
     * Vendor attributes as vendor, then type, then list; an empty per-vendor map may stay here
     * after removals.
     */
    protected final Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes;

    /**
     * Uses the given maps directly without copying, so the new set and the caller share them.
     */
    protected RadiusAttributeSet(Map<Integer, List<RadiusAttribute<?>>> standartAttributes,  Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes) {
        this.standartAttributes = standartAttributes;
        this.vendorAttributes = vendorAttributes;
    }

    public RadiusAttributeSet() {
        standartAttributes = new HashMap<Integer, List<RadiusAttribute<?>>>();
        vendorAttributes = new HashMap<Integer, Map<Integer, List<RadiusAttribute<?>>>>(4);
    }

    public static RadiusAttributeSet newRadiusAttributeSet(String attributes) {
        RadiusAttributeSet result = new RadiusAttributeSet();
        for (RadiusAttribute<?> ra : RadiusDictionary.parseAttributes(attributes))
            result.addAttribute(ra);

        return result;
    }

    /**
     * The result may be an instance already cached for an equal set, so other callers may hold the
     * same object.
     */
    public static RadiusAttributeSet getRadiusAttributeSet(String attributes) {
        RadiusAttributeSet result = newRadiusAttributeSet(attributes);
        return intern(result);
    }

    /**
     * Ids absent from setMap are skipped; the sets are merged in the iteration order of ids, and
     * each one is cloned on the way in, so the source sets are left unchanged.
     */
    public static RadiusAttributeSet newRadiusAttributeSet(Map<Integer, RadiusAttributeSet> setMap, Set<Integer> ids) {
        RadiusAttributeSet result = new RadiusAttributeSet();
        for (Integer id : ids) {
            RadiusAttributeSet set = setMap.get(id);
            if (set != null)
                result.addAttributes(set);
        }
        return result;
    }

    public static RadiusAttributeSet getRadiusAttributeSet(Map<Integer, RadiusAttributeSet> setMap, Set<Integer> ids) {
        RadiusAttributeSet result = newRadiusAttributeSet(setMap, ids);
        return intern(result);
    }

    /**
     * Keys and values are both configured with the WEAK reference type; a set is stored as its own
     * key and value so a lookup by an equal set returns the stored instance.
     */
    private static ConcurrentReferenceHashMap<RadiusAttributeSet, RadiusAttributeSet> attributeSetCache = new ConcurrentReferenceHashMap<RadiusAttributeSet, RadiusAttributeSet>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);

    /**
     * A plain get handles the common hit without writing; putIfAbsent then settles a race, where a
     * non-null return means another thread stored an equal set first and that instance wins. A
     * null argument is returned as is.
     */
    private static RadiusAttributeSet intern(RadiusAttributeSet attributeSet) {
        if (attributeSet == null)
            return attributeSet;

        RadiusAttributeSet result = attributeSetCache.get(attributeSet);
        if (result != null) {
            return result;
        }

        result = attributeSetCache.putIfAbsent(attributeSet, attributeSet);
        if (result == null) {
            result = attributeSet;
        }
        return result;
    }

    /**
     * Builds one interned set per index from the param entry of each indexed subtree under prefix.
     */
    public static Map<Integer, RadiusAttributeSet> newRadiusAttributeSetMap(final ParameterMap params, String prefix, String param) {
        Map<Integer, RadiusAttributeSet> result = new HashMap<Integer, RadiusAttributeSet>();

        for (Map.Entry<Integer, ParameterMap> e : params.subIndexed(prefix).entrySet()) {
            result.put(e.getKey(), getRadiusAttributeSet(e.getValue().get(param, null)));
        }

        return result;
    }

    /**
     * The "default" map is always present, even when empty. For each index, every key from
     * subKeyed("") is checked: a key equal to param itself is a default entry whose text is read
     * with the empty key. Any other key names a realm, and its text is read from that realm's
     * param entry. For example, with param "attributes", key "attributes" fills default[index],
     * while key "corp" fills corp[index]. A realm named "default" lands in the same map as the
     * default entries.
     */
    public static RadiusAttributeSetRealmMap newRadiusAttributeSetRealmMap(final ParameterMap params, String prefix, String param) {
        Map<String, Map<Integer, RadiusAttributeSet>> result = new HashMap<String, Map<Integer, RadiusAttributeSet>>(8);

        Map<Integer, RadiusAttributeSet> defaultRealmMap = new HashMap<Integer, RadiusAttributeSet>();
        result.put("default", defaultRealmMap);

        for (Map.Entry<Integer, ParameterMap> e : params.subIndexed(prefix).entrySet()) {
            Integer key = e.getKey();
            for (Map.Entry<String, ParameterMap> ee : e.getValue().subKeyed("").entrySet()) {
                String realm = ee.getKey();
                if (param.equals(realm)) {
                    defaultRealmMap.put(key, getRadiusAttributeSet(ee.getValue().get("", null)));
                    continue;
                }

                Map<Integer, RadiusAttributeSet> map = result.get(realm);
                if (map == null)
                    result.put(realm, map = new HashMap<Integer, RadiusAttributeSet>());

                map.put(key, getRadiusAttributeSet(ee.getValue().get(param, null)));
            }
        }

        return new RadiusAttributeSetRealmMap(result);
    }

    /**
     * Maps each key under prefix to the interned set parsed from its param entry.
     */
    public static Map<String, RadiusAttributeSet> newRadiusAttributeRealmMap(final ParameterMap params, String prefix, String param) {
        Map<String, RadiusAttributeSet> result = new HashMap<String, RadiusAttributeSet>();

        for (Map.Entry<String, ParameterMap> e : params.subKeyed(prefix).entrySet()) {
            result.put(e.getKey(), getRadiusAttributeSet(e.getValue().get(param, null)));
        }

        return result;
    }



    /**
     * When no list exists yet, the given list itself is stored, so callers must pass a list this
     * set can own; both callers pass fresh clones.
     */
    private void addAttributes(final int vendor, final int type, final List<RadiusAttribute<?>> attributes) {
        if (vendor < 0) {
            List<RadiusAttribute<?>> list = standartAttributes.get(type);
            if (list == null)
                standartAttributes.put(type, attributes);
            else
                list.addAll(attributes);
        } else {
            Map<Integer, List<RadiusAttribute<?>>> attributeMap = vendorAttributes.get(vendor);
            if (attributeMap == null)
                vendorAttributes.put(vendor, attributeMap = new HashMap<Integer, List<RadiusAttribute<?>>>());

            List<RadiusAttribute<?>> list = attributeMap.get(type);
            if (list == null)
                attributeMap.put(type, attributes);
            else
                list.addAll(attributes);
        }
    }

    /**
     * Copies each attribute with its own clone, so later changes to the copies leave the source
     * set untouched.
     */
    private List<RadiusAttribute<?>> clone(final List<RadiusAttribute<?>> ras) {
        List<RadiusAttribute<?>> result = new ArrayList<RadiusAttribute<?>>(ras.size());
        for (RadiusAttribute<?> ra : ras)
            result.add(ra.clone());
        return result;
    }

    /**
     * Appends clones after any attributes already held for the same vendor and type, so the merge
     * order sets list order and therefore affects equals.
     */
    public void addAttributes(RadiusAttributeSet set) {
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> elist : set.standartAttributes.entrySet()) {
            int type = (int)elist.getKey();
            addAttributes(-1, type, clone(elist.getValue()));
        }

        for (Map.Entry<Integer, Map<Integer, List<RadiusAttribute<?>>>> emap : set.vendorAttributes.entrySet()) {
            int vendor = (int)emap.getKey();
            for (Map.Entry<Integer, List<RadiusAttribute<?>>> elist : emap.getValue().entrySet()) {
                int type = (int) elist.getKey();
                addAttributes(vendor, type, clone(elist.getValue()));
            }
        }
    }

    /**
     * Unlike addAttributes, this replaces the whole list for each vendor and type present in set,
     * and leaves types the argument lacks unchanged.
     */
    public void setAttributes(RadiusAttributeSet set) {
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> elist : set.standartAttributes.entrySet()) {
            int type = elist.getKey();
            setAttributes(-1, type, clone(elist.getValue()));
        }

        for (Map.Entry<Integer, Map<Integer, List<RadiusAttribute<?>>>> emap : set.vendorAttributes.entrySet()) {
            int vendor =  emap.getKey();
            for (Map.Entry<Integer, List<RadiusAttribute<?>>> elist : emap.getValue().entrySet()) {
                int type = elist.getKey();
                setAttributes(vendor, type, clone(elist.getValue()));
            }
        }
    }

    public void addAttribute(RadiusAttribute<?> attribute) {
        if (attribute.info.vendor < 0)
            addAttribute(standartAttributes, attribute);
        else {
            Map<Integer, List<RadiusAttribute<?>>> attributeMap = vendorAttributes.get(attribute.info.vendor);
            if (attributeMap == null)
                vendorAttributes.put(attribute.info.vendor, attributeMap = new HashMap<Integer, List<RadiusAttribute<?>>>());
            addAttribute(attributeMap, attribute);
        }
    }

    private void addAttribute(Map<Integer, List<RadiusAttribute<?>>> attributeMap, RadiusAttribute<?> attribute) {
        List<RadiusAttribute<?>> list = attributeMap.get(attribute.info.type);
        if (list == null) {
            List<RadiusAttribute<?>> attributes = new ArrayList<RadiusAttribute<?>>(3);
            attributes.add(attribute);

            attributeMap.put(attribute.info.type, attributes);
        } else
            list.add(attribute);
    }

    /**
     * Every element must carry exactly this vendor and type or an IllegalArgumentException is
     * thrown, and nothing is stored then. The list is kept by reference, so later edits by the
     * caller show up in this set.
     */
    public void setAttributes(int vendor, int type, List<RadiusAttribute<?>> attributes) {
        for (RadiusAttribute<?> ra : attributes) {
            if (ra.info.vendor != vendor || ra.info.type != type)
                throw new IllegalArgumentException();
        }

        setAttributes0(vendor, type, attributes);
    }

    /**
     * Callers must pass a non-empty list; the assertion checks this only when assertions are
     * enabled.
     */
    private void setAttributes0(int vendor, int type, List<RadiusAttribute<?>> attributes) {
        assert attributes.size() > 0;
        if (vendor < 0)
            standartAttributes.put(type, attributes);
        else {
            Map<Integer, List<RadiusAttribute<?>>> attributeMap = vendorAttributes.get(vendor);
            if (attributeMap == null)
                vendorAttributes.put(vendor, attributeMap = new HashMap<Integer, List<RadiusAttribute<?>>>());

            attributeMap.put(type, attributes);
        }
    }

    /**
     * Replaces every attribute of the attribute's vendor and type with this single one; no check
     * is needed because the key is taken from the attribute.
     */
    public void setAttribute(RadiusAttribute<?> attribute) {
        List<RadiusAttribute<?>> attributes = new ArrayList<RadiusAttribute<?>>(1);
        attributes.add(attribute);

        setAttributes0(attribute.info.vendor, attribute.info.type, attributes);
    }

    /**
     * Returns the stored list itself, not a copy, or null when the vendor or type is absent.
     */
    public List<RadiusAttribute<?>> getAttributes(int vendor, int type) {
        if (vendor < 0)
            return standartAttributes.get(type);

        Map<Integer, List<RadiusAttribute<?>>> attributes = vendorAttributes.get(vendor);
        if (attributes != null)
            return attributes.get(type);

        return null;
    }

    /**
     * Returns the first attribute for the key; the unchecked cast means a wrong A fails only where
     * the caller uses the result.
     */
    public <A extends RadiusAttribute> A getAttribute(int vendor, int type) {
        List<RadiusAttribute<?>> result = getAttributes(vendor, type);
        if (result != null)
            return (A) result.get(0);

        return null;
    }

    /**
     * Throws ClassCastException if the first attribute's value is not an Integer.
     */
    public Integer getIntAttribute(int vendor, int type, Integer def) {
        RadiusAttribute<?> result = getAttribute(vendor, type);
        if (result != null) {
            return (Integer) result.getValue();
        }
        return def;
    }

    public String getStringAttribute(int vendor, int type, String def) {
        RadiusAttribute<?> result = getAttribute(vendor, type);
        if (result != null) {
            return (String) result.getValue();
        }
        return def;
    }

    public byte[] getByteAttribute(int vendor, int type, byte[] def) {
        RadiusAttribute<?> result = getAttribute(vendor, type);
        if (result != null) {
            return result.getDataAsByteArray();
        }
        return def;
    }

    public void setIntAttribute(int vendor, int type, int value) {
        setAttribute(new RadiusAttribute.RadiusAttributeInteger(vendor, type, value));
    }

    public void setStringAttribute(int vendor, int type, String value) {
        setAttribute(new RadiusAttribute.RadiusAttributeString(vendor, type, value));
    }

    /**
     * ByteBuffer.wrap does not copy, so changes to value after this call reach the stored
     * attribute.
     */
    public void setByteAttribute(int vendor, int type, byte[] value) {
        setAttribute(new RadiusAttribute(vendor, type, 0, ByteBuffer.wrap(value)));
    }

    /**
     * An emptied per-vendor map stays in vendorAttributes; isEmpty treats such maps as empty.
     */
    public void removeAttributes(int vendor, int type) {
        if (vendor < 0) {
            standartAttributes.remove(type);
        } else {
            Map<Integer, List<RadiusAttribute<?>>> attributeMap = vendorAttributes.get(vendor);
            if (attributeMap != null)
                attributeMap.remove(type);
        }
    }

    /**
     * Relies on List.containsAll and thus on RadiusAttribute.equals, so order and repeat counts
     * are ignored. If this holds [a, b] for a type and the argument holds [b, a] or [a, a], the
     * result is true, while equals would say false. Empty lists in the argument demand nothing.
     */
    public boolean contains(RadiusAttributeSet attributeSet) {
        // для каждого атрибута из параметра проверить что он есть в текущем наборе
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : attributeSet.standartAttributes.entrySet()) {
            List<RadiusAttribute<?>> other = e.getValue();
            if (other != null && other.size() != 0) {
                List<RadiusAttribute<?>> list = standartAttributes.get(e.getKey());
                if (list == null)
                    return false;
                if (!list.containsAll(other))
                    return false;
            }
        }

        for (Map.Entry<Integer, Map<Integer, List<RadiusAttribute<?>>>> ee : attributeSet.vendorAttributes.entrySet()) {
            Map<Integer, List<RadiusAttribute<?>>> thisMap = vendorAttributes.get(ee.getKey());
            for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : ee.getValue().entrySet()) {
                List<RadiusAttribute<?>> other = e.getValue();
                if (other != null && other.size() != 0) {
                    if (thisMap == null)
                        return false;
                    List<RadiusAttribute<?>> list = thisMap.get(e.getKey());
                    if (list == null)
                        return false;
                    if (!list.containsAll(other))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Uses only keys, never attribute values, so sets that differ only in values share a hash.
     * Example: standard types 1 and 8 with vendor 9 type 1 give 1 + 8 + (31 * 10 + 1) = 320.
     */
    @Override
    public int hashCode() {
        // Only types holding a non-empty list count, matching how equals ignores empty entries.
        int result = 0;
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : standartAttributes.entrySet()) {
            List<RadiusAttribute<?>> list = e.getValue();
            if (list != null && list.size() != 0)
                result += e.getKey();
        }

        for (Map.Entry<Integer, Map<Integer, List<RadiusAttribute<?>>>> ee : vendorAttributes.entrySet()) {
            for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : ee.getValue().entrySet()) {
                List<RadiusAttribute<?>> list = e.getValue();
                if (list != null && list.size() != 0)
                    result += 31 * (ee.getKey() + 1) + e.getKey();
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null)
            return false;

        // Any non-null object that is not a RadiusAttributeSet causes a ClassCastException rather
        // than false.
        RadiusAttributeSet attributeSet = (RadiusAttributeSet) o;
        // для каждого атрибута из параметра проверить что он есть в наборе

        boolean result = eq(attributeSet) && attributeSet.eq(this);

        // eq alone compares only entries present in the argument, so it is applied both ways; with
        // assertions on this checks it matches mutual containment.
        assert result == (contains(attributeSet) && attributeSet.contains(this));

        return result;
    }

    /**
     * Checks only the entries the argument holds. A non-empty list there must equal this set's
     * list in order and content, and an empty or null one requires this set to have no attributes
     * for that key. Entries that exist only in this set are not examined here.
     */
    private boolean eq(final RadiusAttributeSet attributeSet) {
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : attributeSet.standartAttributes.entrySet()) {
            List<RadiusAttribute<?>> other = e.getValue();
            List<RadiusAttribute<?>> list = standartAttributes.get(e.getKey());
            if (other != null && other.size() != 0) {
                if (list == null)
                    return false;
                if (!list.equals(other))
                    return false;
            } else
            if (list != null && list.size() != 0)
                return false;
        }

        for (Map.Entry<Integer, Map<Integer, List<RadiusAttribute<?>>>> ee : attributeSet.vendorAttributes.entrySet()) {
            Map<Integer, List<RadiusAttribute<?>>> thisMap = vendorAttributes.get(ee.getKey());
            for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : ee.getValue().entrySet()) {
                List<RadiusAttribute<?>> other = e.getValue();
                if (other != null && other.size() != 0) {
                    if (thisMap == null)
                        return false;
                    List<RadiusAttribute<?>> list = thisMap.get(e.getKey());
                    if (list == null || list.size() == 0)
                        return false;
                    if (!list.equals(other))
                        return false;
                } else {
                    // With no map for the vendor, this set has nothing for that key, which matches
                    // the empty entry.
                    if (thisMap == null)
                        continue;
                    List<RadiusAttribute<?>> list = thisMap.get(e.getKey());
                    if (!(list == null || list.size() == 0))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Standard attributes come first, then each vendor's attributes in the maps' iteration order,
     * each on its own tab-indented line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        toString(standartAttributes.entrySet(), sb);
        for (Map<Integer, List<RadiusAttribute<?>>> map : vendorAttributes.values())
            toString(map.entrySet(), sb);

        return sb.toString();
    }

    protected final void toString(Set<Map.Entry<Integer, List<RadiusAttribute<?>>>> entrySet, StringBuilder sb) {
        for (Map.Entry<Integer, List<RadiusAttribute<?>>> e : entrySet) {
            for (RadiusAttribute<?> ra : e.getValue())
                sb.append("\n\t").append(ra.toString(true));
        }
    }

    /**
     * Any standard key counts as content even if its list is empty, whereas vendor maps count only
     * when they hold a type.
     */
    public boolean isEmpty() {
        if (standartAttributes.size() > 0)
            return false;

        if (vendorAttributes.size() == 0)
            return true;

        for (Map<Integer, List<RadiusAttribute<?>>> map : vendorAttributes.values()) {
            if (map.size() > 0)
                return false;
        }

        return true;
    }

    public String getStringAttribute(final int vendor, final int type, final String prefix, final String def) {
        if (vendor < -1 || type <= 0)
            return def;

        if (Utils.isBlankString(prefix))
            return getStringAttribute(vendor, type, def);

        List<RadiusAttribute<?>> ras = getAttributes(vendor, type);
        if (ras == null)
            return def;

        int size = ras.size();
        for (int i = 0; i < size; i++) {
            RadiusAttribute<?> ra = ras.get(i);
            Object value = ra.getValue();

            if (value instanceof String) {
                String stringValue = ((String) value);
                if (stringValue.startsWith(prefix))
                    return stringValue.substring(prefix.length());
            }
        }

        return def;
    }

    /**
     * Same as the pattern overload with no pattern, so a matching value is returned whole.
     */
    public Object getAttributeValue(final int vendor, final int type, final String prefix, final Object def) {
        return getAttributeValue(vendor, type, prefix, null, def);
    }

    /**
     * With a blank prefix only the first attribute is read; a regex is applied only to a String
     * value, and any other value is returned unchanged.
     */
    public Object getAttributeValue(final int vendor, final int type, final String prefix, final Pattern regex, final Object def) {
        if (vendor < -1 || type <= 0)
            return def;

        if (Utils.isBlankString(prefix)) {
            RadiusAttribute<?> ra = getAttribute(vendor, type);
            if (ra != null) {
                Object result = ra.getValue();
                if (regex != null && result instanceof String) {
                    String resultString = (String)result;
                    Matcher m = regex.matcher(resultString);
                    if (m.find()) {
                        // Returns group 1 when the pattern has capture groups, else the whole
                        // match; "(\d+)" on "port 80" gives "80".
                        return m.groupCount() > 0 ? m.group(1) : m.group();
                    } else
                        return def;
                }

                return result;
            }
        } else {
            // With a prefix, a candidate whose remainder does not match the regex is passed over
            // and the scan moves to the next attribute. For example, with prefix "vlan=" and
            // "(\d+)", the values "vlan=x" and then "vlan=120" yield "120".
            List<RadiusAttribute<?>> ras = getAttributes(vendor, type);
            if (ras == null)
                return def;

            int size = ras.size();
            for (int i = 0; i < size; i++) {
                RadiusAttribute<?> ra = ras.get(i);
                Object value = ra.getValue();

                if (value instanceof String) {
                    String stringValue = ((String) value);
                    if (stringValue.startsWith(prefix)) {
                        String result = stringValue.substring(prefix.length());

                        if (regex == null) {
                            return result;
                        }

                        Matcher m = regex.matcher(result);
                        if (m.find()) {
                            return m.groupCount() > 0 ? m.group(1) : m.group();
                        }
                    }
                }
            }
        }

        // Reached when the blank-prefix lookup finds no attribute, or when no prefixed value
        // matched.
        return def;
    }
}
