/*
 * Builds EMF metadata at run time from Java bean accessors. The first eClass call for a class
 * creates an EClass and registers it in one shared package. Its attributes are the public getters
 * that either return a List or have a matching setter. eGet and eSet then reach values through
 * getters and setters found by name. The package factory creates instances through the no-argument
 * constructor. Subclasses therefore need no generated model code, but every feature must follow
 * the get/is and set naming, and each concrete subclass needs a no-argument constructor.
 */
package com.ibm.team.filesystem.common.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The file-system model's values as EMF objects: the class of each value is described by its
 * bean properties (a getter with a setter, or a list getter), so the model's code can copy values
 * and walk their features (EcoreUtil.copy, eClass().getEAllStructuralFeatures(), eGet, eSet).
 */
public abstract class ReflectiveEObject extends MinimalEObjectImpl.Container {

    private static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();
    /**
     * Caches one EClass per Java class and never removes entries. eClassOf is synchronized, so its
     * check-then-build step cannot create two EClasses for one class.
     */
    private static final Map<Class<?>, EClass> CLASSES = new ConcurrentHashMap<>();

    static {
        PACKAGE.setName("filesystem"); //$NON-NLS-1$
        PACKAGE.setNsURI("com.ibm.team.filesystem.values"); //$NON-NLS-1$
        // A class without an accessible no-argument constructor, or an abstract class, fails here
        // with IllegalArgumentException naming the EClass.
        PACKAGE.setEFactoryInstance(new EFactoryImpl() {
            public EObject create(EClass eClass) {
                try {
                    return (EObject) eClass.getInstanceClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(eClass.getName(), e);
                }
            }
        });
    }

    /**
     * Both eStaticClass and eClass resolve through the cache, so every instance of a class returns
     * the same EClass object.
     */
    protected EClass eStaticClass() {
        return eClassOf(getClass());
    }

    public EClass eClass() {
        return eStaticClass();
    }

    private static synchronized EClass eClassOf(Class<?> type) {
        EClass existing = CLASSES.get(type);
        if (existing != null) {
            return existing;
        }
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(type.getSimpleName());
        c.setInstanceClass(type);
        c.setAbstract(Modifier.isAbstract(type.getModifiers()));
        // Superclasses below ReflectiveEObject become super types, built first by recursion, so
        // inherited accessors are reached through them rather than repeated; for example,
        // BasicChange gets ChangeSynopsis as its super type.
        if (type.getSuperclass() != ReflectiveEObject.class) {
            c.getESuperTypes().add(eClassOf(type.getSuperclass()));
        }
        // Feature order follows getDeclaredMethods, which has no defined order, so code must find
        // features by name rather than by position.
        for (Method m : type.getDeclaredMethods()) {
            String property = property(m);
            if (property == null) {
                continue;
            }
            // A List getter counts without a setter because eSet fills the list in place. Any
            // other getter needs a public setter taking exactly its return type, or it is skipped;
            // for example, getRawLength has no setRawLength.
            boolean many = List.class.isAssignableFrom(m.getReturnType());
            if (!many && setter(type, property, m.getReturnType()) == null) {
                continue;
            }
            EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
            a.setName(property);
            // Every attribute is typed as a plain Java object and marked multi-valued for lists.
            // It is also marked non-unique, so the metadata allows duplicates in a list.
            a.setEType(EcorePackage.eINSTANCE.getEJavaObject());
            a.setUpperBound(many ? -1 : 1);
            a.setUnique(false);
            c.getEStructuralFeatures().add(a);
        }
        // The class is added to the shared package before it is cached, and both steps run under
        // the lock.
        PACKAGE.getEClassifiers().add(c);
        CLASSES.put(type, c);
        return c;
    }

    /** The property a public no-argument getter reads (getX or isX), else null. */
    private static String property(Method m) {
        if (m.getParameterCount() != 0 || !Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class) {
            return null;
        }
        String n = m.getName();
        // Example: getOldName gives oldName and getHash gives hash; a method named exactly get
        // fails the length check and is skipped.
        if (n.startsWith("get") && n.length() > 3) { //$NON-NLS-1$
            return Character.toLowerCase(n.charAt(3)) + n.substring(4);
        }
        // Only a primitive boolean return counts for isX, so a method returning the Boolean
        // wrapper is not taken as a getter.
        if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) { //$NON-NLS-1$
            return Character.toLowerCase(n.charAt(2)) + n.substring(3);
        }
        return null;
    }

    private static Method setter(Class<?> type, String property, Class<?> valueType) {
        try {
            // Capitalizes the property to build the name, so hash gives setHash; getMethod finds
            // only public methods, inherited ones included.
            return type.getMethod("set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), valueType); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Tries getX before isX, so for a boolean property that has both, getX wins; a missing
     * accessor raises IllegalArgumentException.
     */
    private Method getter(EStructuralFeature feature) {
        String suffix = Character.toUpperCase(feature.getName().charAt(0)) + feature.getName().substring(1);
        try {
            return getClass().getMethod("get" + suffix); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            try {
                return getClass().getMethod("is" + suffix); //$NON-NLS-1$
            } catch (NoSuchMethodException e2) {
                throw new IllegalArgumentException(feature.getName());
            }
        }
    }

    /**
     * Ignores resolve and coreType; each read invokes the getter reflectively, and an exception
     * thrown inside the getter surfaces wrapped in IllegalStateException.
     */
    public Object eGet(EStructuralFeature feature, boolean resolve, boolean coreType) {
        try {
            return getter(feature).invoke(this);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(feature.getName(), e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void eSet(EStructuralFeature feature, Object value) {
        Method get = getter(feature);
        try {
            if (feature.isMany()) {
                // Replaces a multi-valued feature in place, so the list the getter returns must be
                // mutable. Passing that same list object skips the step, because clearing would
                // empty the source before it is copied.
                List list = (List) get.invoke(this);
                if (list != value) {
                    list.clear();
                    list.addAll((List) value);
                }
            } else {
                // Uses the setter whose parameter type equals the getter's return type. For a
                // primitive property, a null value makes the reflective invoke throw
                // IllegalArgumentException, which is not caught here.
                setter(getClass(), feature.getName(), get.getReturnType()).invoke(this, value);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(feature.getName(), e);
        }
    }

    /** A feature is set when it holds a value other than null, false, zero or an empty list. */
    public boolean eIsSet(EStructuralFeature feature) {
        // Example: a size or changeType of 0 reads as unset, and so does false or an empty list,
        // so callers that check eIsSet treat such values as defaults.
        Object v = eGet(feature, false, true);
        if (v instanceof List) {
            return !((List<?>) v).isEmpty();
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null;
    }
}
