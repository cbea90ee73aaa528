/*
 * Wraps any object as a JMX DynamicMBean. Methods annotated with MBeanOperation become operations,
 * and annotated getters, setters and public fields become attributes. newInstance scans the class
 * hierarchy once and builds two name-sorted maps of entries. getAttribute, setAttribute and invoke
 * later look up those entries and call the stored Method or Field on the wrapped object by
 * reflection, and getMBeanInfo rebuilds the metadata from the same maps on each call. The static
 * register methods call newInstance, skip objects with no attributes or operations, derive or
 * accept an ObjectName, and register the wrapper on an MBeanServer, logging failures instead of
 * throwing them.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * Bean для JMX сервера.<br>
 * Позволяет помеченные аннотациями методы класса представить
 * как аттрибуты и операции и зарегистрировать их как Bean на JMX сервере.<br>
 * <br>
 * См. описание аннотаций для более подробной информации:
 * <ul>
 *   <li>{@link MBeanAttribute}, {@link MBeanOperation}.
 *   <li>{@link AnnotatedMBean#newInstance(Object)}.
 * </ul>
 * 
 * Для регистрации на JMX сервере создаем JMX сервер и регистрируем бины с нужными именами, например
 * <code>
 * MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();<br>
 * AnnotatedMBean testMBean = AnnotatedMBean.newInstance(new TestMBean());
 * {@code mBeanServer.registerMBean(testMBean, {@code new ObjectName("ru.seltevo:type=TestMBean"));<br>
 * </code><br>
 * Или вызвать {@link #register(MBeanServer, Object)} с указанием сервера.<br>
 * Или вызвать {@link #register(Object)} для регистрации на платформенном сервере.<br>
 * 
 */
public class AnnotatedMBean
    extends BGLogger
    implements DynamicMBean
{
    /**
     * Operation recorded by newInstance, one entry per method name.
     */
    static class MBeanOperationEntry
    {
        /**
         * Реф на метод, отвечающий за операцию.
         */
        Method method;
        /**
         * Описание метода.
         */
        String description;

        /**
         * Uses the JMX constructor that takes the name, signature and return type from the Method
         * itself.
         */
        public MBeanOperationInfo toInfo()
        {
            return new MBeanOperationInfo(description, method);
        }
    }
    
    /**
     * Attribute built from a getter, a setter and a public field that share one derived name. Any
     * of the three may be null.
     */
    static class MBeanAttributeEntry
    {
        /**
         * Имя аттрибута.
         */
        String name;
        /**
         * Геттер аттрибута.
         */
        Method getter;
        /**
         * Сеттер аттрибута.
         */
        Method setter;
        /**
         * Поле, если его необходимо отобразить в МБен вместо геттеров/сеттеров.
         */
        Field field;
        
        /**
         * Описание аттрибута.
         */
        String description;
        
        /**
         * The setter is used first and the field second. Every reflective failure, including an
         * exception thrown by the setter, is wrapped in ReflectionException. With neither a setter
         * nor a field, AttributeNotFoundException is thrown.
         */
        public void set(Object bean, Object value)
            throws ReflectionException, AttributeNotFoundException
        {
            if (setter != null)
            {
                try
                {
                    setter.invoke(bean, value);
                    return;
                }
                catch (IllegalArgumentException e)
                {
                    throw new ReflectionException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ReflectionException(e);
                }
                catch (InvocationTargetException e)
                {
                    throw new ReflectionException(e);
                }
            }
            
            if (field != null)
            {
                try
                {
                    field.set(bean, value);
                    return;
                }
                catch (IllegalArgumentException e)
                {
                    throw new ReflectionException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ReflectionException(e);
                }
            }
            
            throw new AttributeNotFoundException("Set attribute not supported for " + name);
        }

        /**
         * Uses the same order as set: the getter first, then the field.
         */
        public Object get(Object bean)
            throws AttributeNotFoundException, ReflectionException
        {
            if (getter != null)
            {
                try
                {
                    return getter.invoke(bean);
                }
                catch (IllegalArgumentException e)
                {
                    throw new ReflectionException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ReflectionException(e);
                }
                catch (InvocationTargetException e)
                {
                    throw new ReflectionException(e);
                }
            }
            
            if (field != null)
            {
                try
                {
                    return field.get(bean);
                }
                catch (IllegalArgumentException e)
                {
                    throw new ReflectionException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ReflectionException(e);
                }
            }
            
            throw new AttributeNotFoundException(name);
        }
        
        /**
         * The type comes from the getter's return type, or else from the field. When only a setter
         * exists, field is null and this call throws; getMBeanInfo catches that and leaves the
         * attribute out. Writable means a setter or a non-final field. An empty description falls
         * back to the name, and the is flag is set only for a getter whose name starts with "is".
         */
        public MBeanAttributeInfo toInfo()
        {
            Class<?> type = getter != null ? getter.getReturnType() : field.getType();
            boolean isWritable =
                setter != null || (field != null &&
                (field.getModifiers() & Modifier.FINAL) == 0);
            
            return new MBeanAttributeInfo(
                    name,
                    type.getName(),
                    Utils.notEmptyString(description) ? description : name,
                    true,
                    isWritable,
                    getter != null && getter.getName().startsWith("is"));
        }
    }

    /**
     * Бин с аннотированными методами.
     */
    private final Object bean;

    /**
     * Аттрибуты, отсортированные по имени.
     */
    private final SortedMap<String, MBeanAttributeEntry> attributeMap;

    /**
     * Операции(методы), отсортированные по имени.
     */
    private final SortedMap<String, MBeanOperationEntry> operationMap;
    
    /**
     * Инициализация.
     * Вызвать, если необходима самостоятельная регистрация через ManagementFactory.getPlatformMBeanServer().registerMBean(...)
     * 
     * @param bean
     * @param attributeMap
     * @param operationMap
     */
    public AnnotatedMBean(Object bean, SortedMap<String, MBeanAttributeEntry> attributeMap, SortedMap<String, MBeanOperationEntry> operationMap)
    {
        // The maps are kept by reference, so entries added later through getAttributeMap or
        // getOperationMap take part in lookups.
        this.bean = bean;
        this.attributeMap = attributeMap;
        this.operationMap = operationMap;
    }
    
    public static AnnotatedMBean newInstance(Object o)
    {
        Class<?> clazz = o.getClass();
        
        SortedMap<String, MBeanAttributeEntry> attributeMap = new TreeMap<String, MBeanAttributeEntry>();
        SortedMap<String, MBeanOperationEntry> operationMap = new TreeMap<String, MBeanOperationEntry>();

        // Backed by a LinkedHashMap, so each Method is kept once, in the order found: each class's
        // interfaces, then that class, going up from the concrete class. getMethods includes
        // inherited public methods, so the same Method often turns up at several levels and is
        // de-duplicated here.
        Set<Method> methodList = Collections.newSetFromMap(new LinkedHashMap<Method, Boolean>());

        // Unannotated methods collected during the walk, Object's public methods among them, are
        // skipped in the loop below.
        for (Class<?> superClass = clazz; superClass != null && !superClass.equals(Object.class); superClass = superClass.getSuperclass())
        {
            for (Class<?> iface : superClass.getInterfaces())
                methodList.addAll(Arrays.asList(iface.getMethods()));

            methodList.addAll(Arrays.asList(superClass.getMethods()));
        }

        for (Method method : methodList)
        {
            MBeanOperation mBeanOperation = method.getAnnotation(MBeanOperation.class);
            if (mBeanOperation != null)
            {
                MBeanOperationEntry operation = new MBeanOperationEntry();
                operation.method = method;
                operation.description = mBeanOperation.description();

                // Keyed by method name only, so overloads share one entry and the last one
                // iterated replaces the others.
                operationMap.put(method.getName(), operation);
            }
            else
            {
                MBeanAttribute mBeanAttribute = method.getAnnotation(MBeanAttribute.class);
                if (mBeanAttribute == null)
                    continue;

                boolean getter = false;
                boolean setter = false;
                String name = method.getName();

                // Example: a parameterless getFooBar becomes attribute fooBar as a getter,
                // isActive becomes active, and setFooBar becomes fooBar as a setter.
                if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)) &&
                    method.getParameterTypes().length == 0)
                {
                    // getX(...)
                    name = name.substring(3, 4).toLowerCase() + name.substring(4);
                    getter = true;
                }
                else if (name.startsWith("is") && Character.isUpperCase(name.codePointAt(2)) &&
                        method.getParameterTypes().length == 0)
                {
                    // isX(...)
                    name = name.substring(2, 3).toLowerCase() + name.substring(3);
                    getter = true;
                }
                else if (method.getReturnType() != Void.class && method.getParameterTypes().length == 0)
                {
                    // X(...)
                    getter = true;
                }
                else if (
                        name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)))
                {
                    // setX()
                    name = name.substring(3, 4).toLowerCase() + name.substring(4);
                    setter = true;
                }
                else if (method.getReturnType() == Void.class && method.getParameterTypes().length == 1)
                {
                    // X()
                    setter = true;
                }

                if (!getter && !setter)
                    continue;

                // A getter and a setter with the same derived name are merged into one entry.
                MBeanAttributeEntry attribute = attributeMap.get(name);
                if (attribute == null)
                {
                    attribute = new MBeanAttributeEntry();
                    attribute.name = name;
                    attributeMap.put(name, attribute);
                }

                // A later method in the same role replaces an earlier one.
                if (getter)
                    attribute.getter = method;
                else
                    attribute.setter = method;

                // The first non-blank description found is kept.
                if (Utils.isBlankString(attribute.description))
                    attribute.description = mBeanAttribute.description();
            }
        }

        // ищем методы, отмеченные MBeanAttribute в дочерних классах, без аннотаций
        for (Method method : clazz.getMethods())
        {
            boolean getter = false;
            boolean setter = false;

            String name = method.getName();
            // Unlike the first pass, the get and is prefixes here do not require zero parameters,
            // and no annotation is checked.
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)))
            {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                getter = true;
            }
            else if (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.codePointAt(2)))
            {
                name = name.substring(2, 3).toLowerCase() + name.substring(3);
                getter = true;
            }
            else if (method.getReturnType() != Void.class && method.getParameterTypes().length == 0)
            {
                getter = true;
            }
            else if (
                    name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)))
            {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                setter = true;
            }
            else if (method.getReturnType() == Void.class && method.getParameterTypes().length == 1)
            {
                setter = true;
            }

            if (!getter && !setter)
                continue;

            MBeanAttributeEntry attribute = attributeMap.get(name);
            // This pass never creates entries. It only updates names already produced from
            // annotated members, and the method from clazz.getMethods replaces the one recorded
            // earlier.
            if (attribute == null)
                continue;

            if (getter)
                attribute.getter = method;
            else
                attribute.setter = method;
        }

        // getFields returns public fields, inherited ones included. An annotated field joins the
        // entry with the same name or creates one, and get and set use it only when no getter or
        // setter is present.
        for (Field f : clazz.getFields())
        {
            MBeanAttribute mBeanAttribute = f.getAnnotation(MBeanAttribute.class);
            if (mBeanAttribute == null)
                continue;
            
            MBeanAttributeEntry attribute = attributeMap.get(f.getName());
            if (attribute == null)
            {
                attribute = new MBeanAttributeEntry();
                attribute.name = f.getName();
                attributeMap.put(f.getName(), attribute);
            }

            attribute.field = f;
            if (Utils.isBlankString(attribute.description))
                attribute.description = mBeanAttribute.description();
        }

        return new AnnotatedMBean(o, attributeMap, operationMap);
    }

    /**
     * Registers on the platform server under a name derived from the class, adding numeric
     * suffixes when the name is taken. Returns the ObjectName, or null.
     */
    public static ObjectName register(Object annotatedBean)
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        return register(mBeanServer, annotatedBean);
    }

    /**
     * Uses suffix as the name key, or as a whole key=value pair, and does not retry, so a name
     * already in use makes it return null.
     */
    public static ObjectName register(Object annotatedBean, final String suffix)
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        return register(mBeanServer, annotatedBean, suffix, false);
    }

    public static ObjectName register(MBeanServer mBeanServer, Object annotatedBean)
    {
        return register(mBeanServer, annotatedBean, null, true);
    }
    
    /**
     * Registers under objectName exactly as given and returns nothing. A malformed or already used
     * name is only logged.
     */
    public static void register(String objectName, Object annotatedBean)
    {
        try
        {
            AnnotatedMBean annotatedMBean = AnnotatedMBean.newInstance(annotatedBean);
            // Objects with no annotated members are left unregistered.
            if (annotatedMBean.getAttributeMap().size() == 0 && annotatedMBean.getOperationMap().size() == 0)
            {
                return;
            }
            else
            {
                ObjectName objName = new ObjectName(objectName);
                ManagementFactory.getPlatformMBeanServer().registerMBean(annotatedMBean, objName);

                new BGLogger(AnnotatedMBean.class).getLogger().info("Register MBean " + objectName);
            }
        }
        catch (Exception ex)
        {
            BGLogger.error(ex);
        }
    }

    private static ObjectName register(MBeanServer mBeanServer, Object annotatedBean, final String name, final boolean autoSuffix)
    {
        BGLogger logger = new BGLogger(AnnotatedMBean.class);

        try
        {
            AnnotatedMBean annotatedMBean = AnnotatedMBean.newInstance(annotatedBean);
            if (annotatedMBean.getAttributeMap().size() == 0 && annotatedMBean.getOperationMap().size() == 0)
            {
                return null;
            }
            else
            {
                Class<?> clazz = annotatedBean.getClass();
                logger.getLogger().debug("register: clazz={}", clazz.getName());

                // The domain is the package name and the type is the simple class name. Anonymous
                // classes have a blank simple name, so the binary name after the package is used
                // instead: a.b.Outer$1 gives type Outer$1.
                String type = clazz.getPackage().getName();
                if (Utils.isBlankString(clazz.getSimpleName()))
                    type += ":type=" + clazz.getName().substring(clazz.getPackage().getName().length() + 1);
                else
                    type += ":type=" + clazz.getSimpleName();
                logger.getLogger().debug("register: type={}", type);

                // Example: class a.b.Foo with name "x" gives a.b:type=Foo,name=x. A name with '='
                // after its first character, such as "id=7", is appended as is, giving
                // a.b:type=Foo,id=7.
                if (Utils.notBlankString(name))
                    type += "," + ((name.indexOf("=") > 0) ? name : "name=" + name);
                logger.getLogger().debug("register: name={}; type={}", name, type);

                if (!autoSuffix)
                {
                    ObjectName objectName = new ObjectName(type);

                    logger.getLogger().info("Register MBean " + type);
                    mBeanServer.registerMBean(annotatedMBean, objectName);

                    return objectName;
                }
                else
                {
                    // Tries the base name, then appends -1 through -99 to it: a.b:type=Foo, then
                    // a.b:type=Foo-1, and so on. A taken name moves on to the next suffix, and
                    // null is returned after 100 taken names. Any other failure leaves through the
                    // outer catch.
                    for (int i = 0; i < 100; i++)
                    {
                        try
                        {
                            ObjectName objectName = new ObjectName(type + (i > 0 ? "-" + i : ""));

                            mBeanServer.registerMBean(annotatedMBean, objectName);
                            // The logged text is the base name, without the suffix actually used.
                            logger.getLogger().info("Register MBean " + type);

                            return objectName;
                        }
                        catch (InstanceAlreadyExistsException e)
                        {
                            // имя занято, пробуем со следующим суффиксом
                        }
                    }

                    return null;
                }
            }
        }
        catch (Exception ex)
        {
            BGLogger.error(ex);
            return null;
        }
    }
    
    public SortedMap<String, MBeanAttributeEntry> getAttributeMap()
    {
        return attributeMap;
    }
    
    public SortedMap<String, MBeanOperationEntry> getOperationMap()
    {
        return operationMap;
    }
    
    @Override
    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Follows the same order as MBeanAttributeEntry.get: the getter, then the field. An
        // unknown name, or an entry with neither, gives AttributeNotFoundException.
        MBeanAttributeEntry entry = attributeMap.get(attribute);
        if (entry == null)
            throw new AttributeNotFoundException(attribute);
        
        if (entry.getter != null)
        {
            try
            {
                return entry.getter.invoke(bean);
            }
            catch (IllegalArgumentException e)
            {
                throw new ReflectionException(e);
            }
            catch (IllegalAccessException e)
            {
                throw new ReflectionException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new ReflectionException(e);
            }
        }
        
        if (entry.field != null)
        {
            try
            {
                return entry.field.get(bean);
            }
            catch (IllegalArgumentException e)
            {
                throw new ReflectionException(e);
            }
            catch (IllegalAccessException e)
            {
                throw new ReflectionException(e);
            }
        }
        
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
        if (entry == null)
            throw new AttributeNotFoundException(attribute.getName());
        
        entry.set(bean, attribute.getValue());
    }

    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        // Each name is read on its own. A failure is logged and that name is left out of the
        // result, so the list can be shorter than the request.
        AttributeList result = new AttributeList();
        for (String name : attributes)
        {
            try
            {
                result.add(new Attribute(name, getAttribute(name)));
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
        
        return result;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        // Failures are logged one attribute at a time and the rest are still applied. The input
        // list is returned as is, including attributes that were not set.
        for (Attribute attribute : attributes.asList())
        {
            try
            {
                MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
                if (entry == null)
                    throw new AttributeNotFoundException(attribute.getName());
                
                entry.set(bean, attribute.getValue());
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
        
        return attributes;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
        throws MBeanException, ReflectionException
    {
        // Looks up by name alone and ignores signature. params go straight to Method.invoke, so
        // mismatched arguments and exceptions thrown by the operation all surface as
        // ReflectionException.
        MBeanOperationEntry operation = operationMap.get(actionName);
        if (operation == null)
            throw new ReflectionException(new NoSuchMethodException(actionName));
        
        try
        {
            return operation.method.invoke(bean, params);
        }
        catch (Exception e)
        {
            throw new ReflectionException(e);
        }
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        // Built fresh on every call. Entries whose toInfo throws are logged and left out.
        // Attributes and operations come in name order from the sorted maps, and no constructors
        // or notifications are declared.
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        
        for (Map.Entry<String, MBeanAttributeEntry> e : attributeMap.entrySet())
        {
            try
            {
                attributes.add(e.getValue().toInfo());
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
        
        for (Map.Entry<String, MBeanOperationEntry> e : operationMap.entrySet())
        {
            try
            {
                operations.add(e.getValue().toInfo());
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }

        MBeanInfo result = new MBeanInfo(
                bean.getClass().getName(),
                "description",
                attributes.toArray(new MBeanAttributeInfo[attributes.size()]),
                new MBeanConstructorInfo[0],
                operations.toArray(new MBeanOperationInfo[operations.size()]),
                new MBeanNotificationInfo[0]);
        
        return result;
    }
}
