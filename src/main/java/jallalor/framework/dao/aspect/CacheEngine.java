/*
 * Intercepts methods annotated with JallalorCache and keeps a cache in step with the DAO calls
 * they wrap. invoke finds which argument to cache and the target's DomainDaoSupport, then passes
 * control to a handler chosen by optionType. GET reads through the cache and fills it from the
 * target's result. ADD and UPDATE call the target first and cache the argument on success, and
 * DELETE evicts the argument before calling the target. List lookups split ids into cache hits and
 * misses, so the target is queried only for the misses, and all storage goes through the
 * DomainDaoSupport's cache templet with keys from CachekeyBuilderUtil.
 */
package jallalor.framework.dao.aspect;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

import jallalor.framework.dao.DomainDaoSupport;
import jallalor.framework.dao.annotation.JallalorCache;
import jallalor.framework.dao.annotation.JallalorCacheArg;
import jallalor.framework.dao.builder.CachekeyBuilderUtil;
import jallalor.framework.dao.util.Constant;

/**
 * Around advice for every method annotated with JallalorCache. It routes by optionType and falls
 * back to a plain proceed when the target has no DomainDaoSupport or the parameters do not match
 * the domain class.
 */
@Aspect
@Component
public class CacheEngine {
    Logger logger = Logger.getLogger(CacheEngine.class);

    /**
     * The pointcut binds the matched method's JallalorCache annotation to the cache parameter, so
     * optionType and subKey are read fresh on each call.
     */
    @Around(value = "@annotation(cache)")
    public Object invoke(ProceedingJoinPoint pjp, JallalorCache cache) throws Throwable {

        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        // A method with no parameters is never cached, since every handler reads the argument at
        // argIndex.
        if (method.getParameterTypes().length == 0)
            return pjp.proceed();

        int argIndex = getArgIndex(method);

        // May be null when the target has no DomainDaoSupport field; each handler then proceeds
        // uncached.
        DomainDaoSupport<?> dds = getDomainDaoSupport(pjp);
        Constant.CacheOptionType opType = cache.optionType();

        Object result = null;
        switch (opType) {
            case GET:
                result = handleGet(pjp, method, dds, cache, argIndex);
                break;
            case ADD:
                // ADD and UPDATE share one handler; inside addToCache only ADD also records the
                // key under subKey.
                result = handleAddAndUpdate(pjp, method, dds, cache, argIndex);
                break;
            case UPDATE:
                result = handleAddAndUpdate(pjp, method, dds, cache, argIndex);
                break;
            case DELETE:
                result = handleDelete(pjp, method, dds, cache, argIndex);
                break;
        }
        return result;
    }

    private Object handleGet(ProceedingJoinPoint pjp,
                             Method method,
                             DomainDaoSupport<?> dds,
                             JallalorCache cache,
                             int argIndex) throws Throwable {
        List<Object> result = null;
        Object[] paras = pjp.getArgs();
        if (dds == null)
            return pjp.proceed();
        // Single-object lookup: the key is built from the return type and all arguments, so the
        // same arguments always map to the same cache entry.
        if (method.getReturnType().equals(dds.getDomainClazz())) {
            String key = CachekeyBuilderUtil.getKey(method.getReturnType(), pjp.getArgs());
            Object obj = dds.getObjectFromCache(key);
            if (obj != null &&
                    (obj.getClass().equals(method.getReturnType()) ||
                            obj.getClass().equals(dds.getDomainClazz())))
            {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder(100).append("Cache--------get object [").append(dds.getDomainClazz().getSimpleName())
                            .append("] from cache success, key=").append(key).toString());
                return obj;
            }
            // On a miss the target runs and a non-null result is stored with addToCacheOnly; a
            // null result is not stored, so the next call with the same arguments queries again.
            obj = pjp.proceed();
            if (obj != null)
                try{
                    dds.addToCacheOnly(key, obj);
                }catch (Exception ex){
                    // A failed cache write is only logged, and the value from the target is still
                    // returned.
                    logger.warn("error set cache only "+key,ex);
                }
            return obj;
        } else if (method.getReturnType().isArray() || List.class.isAssignableFrom(method.getReturnType())) {
            // Ids are read from the argument at argIndex: an int, long or short array, or a List.
            Object[] ids = getIds(paras[argIndex]);
            // getListFromCache always returns a List; for an array return type it is copied into
            // an array of the domain class.
            result = this.getListFromCache(pjp, method, ids, dds, cache, argIndex);
            if (method.getReturnType().isArray()) {
                return listToArray(dds.getDomainClazz(), result);
            } else {
                return result;
            }
        } else {
            // Any other return type, such as a count, passes through with no cache access.
            return pjp.proceed();
        }
    }

    /**
     * Boxes primitive arrays into Integer, Long or Short, and takes a List's elements as they are.
     * Any other value gives an empty array, and null throws.
     */
    private Object[] getIds(Object value) {
        List<Object> ids = new ArrayList<Object>();
        if (value instanceof List) {
            ids.addAll((List<?>) value);
        }
        if (value.getClass().isArray()) {
            if (value instanceof int[]) {
                for (int id : (int[]) value)
                    ids.add(id);
            }
            if (value instanceof long[]) {
                for (long id : (long[]) value)
                    ids.add(id);
            }
            if (value instanceof short[]) {
                for (short id : (short[]) value)
                    ids.add(id);
            }

        }
        // For int[]{1, 2} the result is Object[]{1, 2} of Integer; for a String[] argument no
        // branch matches, the result is empty, and the list lookup returns an empty list without
        // calling the target.
        return ids.toArray();
    }

    private Object handleAddAndUpdate(ProceedingJoinPoint pjp,
                                      Method method,
                                      DomainDaoSupport<?> dds,
                                      JallalorCache cache,
                                      int argIndex) throws Throwable {
        // With no DomainDaoSupport or an argument type that does not match the domain class, the
        // error is logged and the target runs without touching the cache.
        if (dds == null || !this.checkParameters(pjp, method, dds.getDomainClazz(),argIndex)) {
            logger.error("Method [" + method.getName() + "]parameters are not fit, can not use cache");
            return pjp.proceed();
        }
        // The target runs before any cache write, so if it throws, the exception propagates and
        // addToCache is never reached.
        Object result = pjp.proceed();
        if (result == null)
            return result;

        // An empty list result is returned as is and nothing is cached.
        if (result instanceof List) {
            List<?> resultList = (List<?>) result;
            if (resultList.isEmpty())
                return result;
        }
        // Caching needs either a boolean true or a result whose class, or every element's class,
        // is the domain class; an int row count of 1 is boxed to Integer, fails checkReturnValue,
        // and the argument is not cached.
        if ((method.getReturnType().equals(boolean.class) && (boolean) result) ||
                this.checkReturnValue(result, method, dds.getDomainClazz()))
        {
            // The argument, not the result, is what gets cached, so the object is stored in the
            // state it was passed in.
            addToCache(pjp.getArgs()[argIndex], dds, cache);
        }

        return result;
    }

    private Object handleDelete(ProceedingJoinPoint pjp,
                                Method method,
                                DomainDaoSupport<?> dds,
                                JallalorCache cache,
                                int argIndex) throws Throwable {
        if (dds == null
                || !this.checkParameters(pjp, method, dds.getDomainClazz(),argIndex))
        {
            logger.error("Method [" + method.getName() + "]parameters are not fit, can not use cache",
                    new IllegalArgumentException());
            return pjp.proceed();
        }
        // Eviction happens before the target runs, so the entry is gone even if the target then
        // throws, and the next GET reloads it from the database.
        this.deleteFromCache(pjp.getArgs()[argIndex], dds, cache);
        return pjp.proceed();
    }

    private List<Object> getListFromCache(ProceedingJoinPoint pjp,
                                          Method method,
                                          Object[] ids,
                                          DomainDaoSupport<?> dds,
                                          JallalorCache cache,
                                          int argIndex)
            throws Throwable {
        String key = null;
        // Each id's key is built from the id and the domain class's simple name, so ids are looked
        // up one by one.
        String domainClassName = dds.getDomainClazz().getSimpleName();
        List<Object> objectFromCache = new ArrayList<Object>();
        List<Object> objectFromDB = null;
        Object obj = null;
        List<Object> missedIds = new ArrayList<Object>();
        // The returned list holds cache hits first in id order, then database results in the order
        // the target gives them; for ids [1, 2, 3] with only 2 cached, the target gets [1, 3] and
        // the result is [obj2, obj1, obj3].
        for (Object id : ids) {
            key = CachekeyBuilderUtil.getKey(id, domainClassName);
            if ((obj = dds.getCacheTemplet().getObject(key)) != null) {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder(100).append("Cache--------get object [")
                            .append(domainClassName)
                            .append("] from cache success, key=").append(key).toString());
                objectFromCache.add(obj);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder(100).append("Cache--------get object [").append(domainClassName)
                            .append("] from cache failed, key=").append(key).toString());
                missedIds.add(id);
            }
        }

        if (!missedIds.isEmpty()) {

            // query the target method only for the ids missing from the cache
            Object[] args = pjp.getArgs();
            // The missed ids keep the argument's own form: an array of its component type, or a
            // List of the ids as they came.
            if (args[argIndex].getClass().isArray()) {
                // The array from getArgs is changed in place and then handed to proceed(args), so
                // the target sees only the missed ids.
                args[argIndex] = this.toMissedIdArray(missedIds, args[argIndex].getClass().getComponentType());
            }
            // After an array argument is replaced by a new array this check is false, so only List
            // arguments reach this branch.
            if (List.class.isAssignableFrom(args[argIndex].getClass())) {
                args[argIndex] = this.toMissedIdList(missedIds);
            }
            // A database failure reaches the caller, rather than a list of only the cached hits.
            // An array result is read as a list.
            Object fromDB = pjp.proceed(args);
            // A null from the target leaves objectFromDB null, and only the cached hits are
            // returned.
            objectFromDB = fromDB != null && fromDB.getClass().isArray() ? arrayToList(fromDB) : (List<Object>) fromDB;
        }

        if (objectFromDB != null && !objectFromDB.isEmpty()) {
            objectFromCache.addAll(objectFromDB);
            // Loaded objects are cached through putMissToCache, which writes no subKey lists.
            this.putMissToCache(objectFromDB, dds, cache);

        }
        return objectFromCache;
    }

    /**
     * Builds an array of the argument's component type, so proceed gets the int[], long[] or
     * short[] that the target declares.
     */
    private Object toMissedIdArray(List<Object> missedIds, Class<?> componentType) {
        // Array.set unboxes each id into the primitive array, so missed Long ids 1 and 3 become
        // long[]{1, 3}.
        Object ids = Array.newInstance(componentType, missedIds.size());
        for (int i = 0; i < missedIds.size(); i++)
            Array.set(ids, i, missedIds.get(i));
        return ids;
    }

    private List<Object> toMissedIdList(List<Object> missedIds) {
        // A fresh list is passed to the target, so missedIds itself is not the list the target
        // receives.
        return new ArrayList<Object>(missedIds);
    }

    private void addToCache(Object arg,
                            DomainDaoSupport<?> dds,
                            JallalorCache cache)
            throws Exception {
        // Only ADD with a non-blank subKey records keys in a subKey list; UPDATE overwrites the
        // entry and leaves the lists as they are.
        boolean addToSubKey = cache.optionType().equals(Constant.CacheOptionType.ADD) && StringUtils.isNotBlank(cache.subKey());

        // The class must match exactly; an instance of a subclass goes to the collection branch
        // and, being neither an array nor a List, is not cached.
        if (arg.getClass().equals(dds.getDomainClazz())) {
            String key = CachekeyBuilderUtil.getKey(dds.getTableConfig(), cache, arg);
            // The cast requires domain objects to be Serializable, and the key is added to the
            // subKey list only after set returns true.
            if (dds.getCacheTemplet().set(key, (Serializable) arg)) {
                if (addToSubKey)
                    dds.getCacheTemplet().addToList(CachekeyBuilderUtil.getSubkeyKey(cache.subKey(), arg), key);
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder(100).append("Cache--------add object [").append(arg).append("] to cache success, key:").append(key).toString());
            } else {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuilder(100).append("Cache--------add object [").append(arg).append("] to cache filed, key:").append(key).toString());
            }
        } else {
            List<?> domainObjectList = null;
            // Only an array whose component type is the domain class, or a List, is cached element
            // by element; any other value is skipped.
            if (arg.getClass().isArray() && arg.getClass().getComponentType().equals(dds.getDomainClazz())) {
                domainObjectList = this.arrayToList(arg);
            }
            if (arg instanceof List) {
                domainObjectList = (List<?>) arg;
            }
            if (domainObjectList == null)
                return;

            for (Object obj : domainObjectList) {
                String key = CachekeyBuilderUtil.getKey(dds.getTableConfig(), cache, obj);
                if (dds.getCacheTemplet().set(key, (Serializable) obj)) {
                    if (addToSubKey)
                        dds.getCacheTemplet().addToList(CachekeyBuilderUtil.getSubkeyKey(cache.subKey(), obj), key);
                    logger.info(new StringBuilder(100).append("Cache--------add object [").append(obj).append("] to cache success, key:").append(key).toString());
                } else {
                    logger.info(new StringBuilder(100).append("Cache--------add object [").append(obj).append("] to cache filed, key:").append(key).toString());
                }
            }
        }
    }

    private void deleteFromCache(Object arg,
                                 DomainDaoSupport<?> dds,
                                 JallalorCache cache)
            throws Exception {

        // Keys leave a subKey list only for DELETE with a non-blank subKey, mirroring the ADD rule
        // in addToCache.
        boolean deleteFromSubKey = cache.optionType().equals(Constant.CacheOptionType.DELETE) && StringUtils.isNotBlank(cache.subKey());
        String key = null;
        // A null argument is logged and nothing is evicted, while handleDelete still calls the
        // target.
        if (arg == null){
            logger.warn("remove a null object");
            return;
        }
        if (arg.getClass().equals(dds.getDomainClazz())) {
            key = CachekeyBuilderUtil.getKey(dds.getTableConfig(), cache, arg);
            if (dds.getCacheTemplet().delete(key)) {
                // The key is removed from the subKey list only when delete returns true for it.
                if (deleteFromSubKey)
                    dds.getCacheTemplet().deleteStringFromList(CachekeyBuilderUtil.getSubkeyKey(cache.subKey(), arg), key);
                logger.info(new StringBuilder(100).append("Cache--------delete object [").append(arg).append("] from cache success, key:").append(key).toString());
            } else {
                logger.info(new StringBuilder(100).append("Cache--------delete object [").append(arg).append("] from cache filed, key:").append(key).toString());
            }
        } else {
            List<?> domainObjectList = null;
            if (arg.getClass().isArray() && arg.getClass().getComponentType().equals(dds.getDomainClazz())) {
                domainObjectList = this.arrayToList(arg);
            }
            if (arg instanceof List) {
                domainObjectList = (List<?>) arg;
            }
            if (domainObjectList == null)
                return;
            for (Object obj : domainObjectList) {
                // List elements are keyed the same way as single objects, so deleting a list of
                // objects evicts each one's entry.
                key = CachekeyBuilderUtil.getKey(dds.getTableConfig(), cache, obj);
                if (dds.getCacheTemplet().delete(key)) {
                    if (deleteFromSubKey)
                        dds.getCacheTemplet().deleteStringFromList(CachekeyBuilderUtil.getSubkeyKey(cache.subKey(), obj), key);
                    logger.info(new StringBuilder(100).append("Cache--------delete object [").append(obj).append("] from cache success, key:").append(key).toString());
                } else {
                    logger.info(new StringBuilder(100).append("Cache--------delete object [").append(obj).append("] from cache filed, key:").append(key).toString());
                }
            }
        }
    }

    private DomainDaoSupport<?> getDomainDaoSupport(ProceedingJoinPoint pjp) {
        // With a null name, findField matches the first field in the target class or its
        // superclasses whose declared type equals DomainDaoSupport exactly.
        Field field = ReflectionUtils.findField(pjp.getTarget().getClass(), null, DomainDaoSupport.class);
        if (field != null) {
            // Needed because the DomainDaoSupport field is usually private.
            ReflectionUtils.makeAccessible(field);
            return (DomainDaoSupport<?>) ReflectionUtils.getField(field, pjp.getTarget());
        } else {
            logger.error(new StringBuilder().append("there's no domainSqlSupport in the target Object:[").append(pjp.getTarget()).append("]").toString());
            return null;
        }
    }

    private boolean checkParameters(ProceedingJoinPoint pjp,
                                    Method method,
                                    Class<?> expect,
                                    int argIndex) {
        // The declared type decides the check: an array compares its component type, a List
        // compares the runtime class of every element, and anything else compares the parameter
        // type itself.
        Class<?> paraType = method.getParameterTypes()[argIndex];
        Class<?> paraClazz = null;

        if (paraType.isArray()) {
            paraClazz = paraType.getComponentType();
        }
        // An empty List leaves paraClazz null, so it falls back to the List type, fails the
        // comparison, and the call runs uncached.
        if (List.class.isAssignableFrom(paraType)) {
            List<?> list = (List<?>) pjp.getArgs()[argIndex];
            for (Object element : list) {
                paraClazz = element.getClass();
                if (!paraClazz.equals(expect))
                    return false;
            }

        }
        if (paraClazz == null) paraClazz = paraType;
        if (!paraClazz.equals(expect))
            return false;

        return true;
    }

    private boolean checkReturnValue(Object result,
                                     Method method,
                                     Class<?> expect) {
        // The runtime class of the result is used rather than the declared return type, so a
        // method declared to return Object can still qualify.
        Class<?> returnType = result.getClass();
        Class<?> paraClazz = null;
        if (result.getClass().isArray()) {
            paraClazz = returnType.getComponentType();
        }
        if (List.class.isAssignableFrom(returnType)) {
            List<?> list = (List<?>) result;
            for (Object element : list) {
                paraClazz = element.getClass();
                if (!paraClazz.equals(expect))
                    return false;
            }

        }
        if (paraClazz == null) paraClazz = returnType;
        if (!paraClazz.equals(expect))
            return false;

        return true;
    }

    private List<Object> arrayToList(Object array) {
        // Assert.isTrue throws IllegalArgumentException for a value that is not an array.
        Assert.isTrue(array.getClass().isArray());
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            // Array.get boxes primitive elements, so an int[] becomes a list of Integer.
            list.add(Array.get(array, i));
        }
        return list;
    }

    private Object listToArray(Class<?> componentType, List<?> list) {
        int length = list.size();
        Object array = Array.newInstance(componentType, length);
        for (int i = 0; i < list.size(); i++) {
            // cast throws ClassCastException for any element that is not of componentType, which
            // fills a typed array such as one of the domain class.
            Array.set(array, i, componentType.cast(list.get(i)));
        }
        return array;
    }

    /**
     * Only the first annotation of each parameter is checked, so JallalorCacheArg must be listed
     * first on its parameter. Without it, argument 0 is used.
     */
    private int getArgIndex(Method method) {
        Annotation[][] annotations = method.getParameterAnnotations();
        if (annotations.length == 0)
            return 0;
        for (int i = 0; i < annotations.length; i++) {
            if (annotations[i].length > 0 && annotations[i][0].annotationType().equals(JallalorCacheArg.class))
                return i;
        }
        return 0;
    }

    private void putMissToCache(List<Object> domainObjects,
                                DomainDaoSupport<?> dds,
                                JallalorCache cache)
            throws Exception {
        String key = null;
        // Each loaded object is keyed from the table config and annotation like an added object,
        // and a failed set is only logged.
        for (Object obj : domainObjects) {
            key = CachekeyBuilderUtil.getKey(dds.getTableConfig(), cache, obj);
            if (dds.getCacheTemplet().set(key, (Serializable) obj)) {
                logger.info(new StringBuilder(100).append("Cache--------add object [").append(obj).append("] to cache success, key:").append(key).toString());
            } else {
                logger.info(new StringBuilder(100).append("Cache--------add object [").append(obj).append("] to cache filed, key:").append(key).toString());
            }
        }
    }
}
