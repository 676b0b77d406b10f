/*
 * Holds process-wide static registries: DaoFactory instances keyed by dao class, and an ordered
 * list of query interceptors. getDao turns an annotated dao interface into a JDK dynamic proxy in
 * five steps. It finds the DaoSelect annotation, looks up the factory registered for its daoCls,
 * infers the entity class from the interface methods, asks the factory for a dao, and routes each
 * proxy call to the DaoCriteria method with the same name and argument count. A factory must be
 * registered for a dao class before getDao is called for an interface that names that class.
 */
package com.github.caldevo.query.core.config;

import com.github.caldevo.query.core.annotation.DaoSelect;
import com.github.caldevo.query.core.criteria.DaoCriteria;
import com.github.caldevo.query.core.exception.LambdaQueryException;
import com.github.caldevo.query.core.interceptor.LambdaQueryInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 查询配置: 按 dao 类注册的 DaoFactory, 查询拦截器, 以及 dao 接口的动态代理
 */
public class JkQueryConfig {

    /**
     * A concurrent map and a copy-on-write list let registration and reads happen from different
     * threads. A later registration for the same class replaces the earlier factory.
     */
    private static final Map<Class<?>, DaoFactory> DAO_FACTORIES = new ConcurrentHashMap<>();
    private static final List<LambdaQueryInterceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    public static void registerDaoFactory(Class<?> daoCls, DaoFactory factory) {
        DAO_FACTORIES.put(daoCls, factory);
    }

    public static void addInterceptor(LambdaQueryInterceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    public static List<LambdaQueryInterceptor> getInterceptors() {
        // Returns the live list, not a copy, so interceptors added later are seen by every dao.
        return INTERCEPTORS;
    }

    /**
     * 取得 dao 接口的实现: 接口的注解需带 {@link DaoSelect}, 每个方法转到 DaoCriteria 的同名方法
     * 实体类取自接口 queryOne 的返回类型或 insert 的参数类型
     *
     * @param daoInterface dao 接口
     * @return 动态代理
     */
    public static <D> D getDao(Class<D> daoInterface) {
        DaoSelect daoSelect = daoInterface.getAnnotation(DaoSelect.class);
        // Meta-annotations count too: an annotation whose type is itself marked with DaoSelect
        // qualifies. The first one found wins.
        for (Annotation annotation : daoInterface.getAnnotations()) {
            if (daoSelect == null) {
                daoSelect = annotation.annotationType().getAnnotation(DaoSelect.class);
            }
        }
        if (daoSelect == null) {
            throw new LambdaQueryException("{} has no @DaoSelect annotation", daoInterface.getName());
        }
        DaoFactory factory = DAO_FACTORIES.get(daoSelect.daoCls());
        if (factory == null) {
            throw new LambdaQueryException("No DaoFactory registered for {} (dao interface {})",
                    daoSelect.daoCls().getName(), daoInterface.getName());
        }
        Class<?> entityCls = null;
        // The return type of queryOne always decides the entity, even over an insert seen earlier.
        // A one-parameter insert is used only while no queryOne has been met.
        for (Method method : daoInterface.getMethods()) {
            if ("queryOne".equals(method.getName())) {
                entityCls = method.getReturnType();
            } else if (entityCls == null && "insert".equals(method.getName()) && method.getParameterCount() == 1) {
                entityCls = method.getParameterTypes()[0];
            }
        }
        if (entityCls == null) {
            throw new LambdaQueryException("{} declares neither queryOne nor insert to tell its entity", daoInterface.getName());
        }
        Object dao = factory.createDao(entityCls, daoInterface);
        return daoInterface.cast(Proxy.newProxyInstance(daoInterface.getClassLoader(), new Class<?>[]{daoInterface},
                (proxy, method, args) -> {
                    try {
                        // The target method is resolved on every call. A name missing from
                        // DaoCriteria therefore fails at call time, not when the proxy is built.
                        return daoMethod(method).invoke(dao, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the exception the dao
                        // itself threw.
                        throw e.getCause();
                    }
                }));
    }

    private static Method daoMethod(Method method) {
        // Object methods such as toString, equals and hashCode are invoked on the dao itself.
        if (method.getDeclaringClass() == Object.class) {
            return method;
        }
        for (Method daoMethod : DaoCriteria.class.getMethods()) {
            // Methods are matched by name and parameter count only; parameter types are not
            // compared.
            if (daoMethod.getName().equals(method.getName()) && daoMethod.getParameterCount() == method.getParameterCount()) {
                return daoMethod;
            }
        }
        throw new LambdaQueryException("{} has no dao method {}", method.getDeclaringClass().getName(), method.getName());
    }
}
