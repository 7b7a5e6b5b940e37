/*
 * Collects device attribute values by reflection. At construction it asks LocationUpdater for a
 * refresh, then scans Attributes for methods annotated with AttributeDef and stores each one as an
 * Attribute under its key. getAttributes invokes each stored method with a Context, unless its
 * permission or SDK-range check fails, and turns the result into a string value or a reason why no
 * value is given. The same Attribute objects are reused and their value field is overwritten on
 * each call, so a second call replaces the values handed out by the first.
 */
package com.brirara.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DefaultAttributeManager {

    private static Logger logger = new Logger(DefaultAttributeManager.class);

    /**
     * Attributes keyed by their AttributeDef key, filled once by the constructor.
     */
    private Map<String, Attribute> attributes;

    DefaultAttributeManager(Context context) {
        // A failed location refresh is only logged, so the manager is still built and the
        // attributes still load.
        try {
            LocationUpdater.getInstance().update(context);
        } catch (Exception e) {
            logger.log("Can't update location", e);
        }

        this.attributes = initializeAttributes();
    }

    List<Attribute> getAttributes(Context context) {
        List<Attribute> result = new ArrayList<>();
        // HashMap iteration order is unspecified, so the returned list has no fixed order.
        for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
            Attribute attribute = entry.getValue();
            // Mutates the stored Attribute in place, so the list holds the same objects as the
            // map.
            attribute.value = getValue(context, attribute);
            result.add(attribute);
        }
        return result;
    }

    private Attribute.Value getValue(Context context, Attribute attribute) {
        AttributeDef attrDef = attribute.definition;
        // A permission of "NP" skips the runtime check. Any other value must be granted to this
        // process or its caller, or the method is not invoked.
        if (!attrDef.getPermission().equals("NP")) {
            final int permissionCheckResult = context.checkCallingOrSelfPermission(
                    attrDef.getPermission());

            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                logger.log("Don't have necessary permission for attr: " + attrDef.getName());
                return new Attribute.Value(Attribute.Value.NoValueReason.PERMISSION_NOT_GRANTED);
            }
        }
        // Compat Version Check
        if (attrDef.getMinSdk() > Build.VERSION.SDK_INT) {
            logger.log("SDK version lower than minimum SDK version for attr " + attrDef.getName());
            return new Attribute.Value(
                    Attribute.Value.NoValueReason.NOT_SUPPORTED_BY_PLATFORM_VERSION);
        }

        // A max SDK of -1 means no upper bound. For example, maxSdk 28 on a device at SDK 30 gives
        // NOT_SUPPORTED_BY_PLATFORM_VERSION.
        if (attrDef.getMaxSdk() != -1 && Build.VERSION.SDK_INT > attrDef.getMaxSdk()) {
            logger.log("SDK version higher than maximum SDK version for attr " + attrDef.getName());
            return new Attribute.Value(
                    Attribute.Value.NoValueReason.NOT_SUPPORTED_BY_PLATFORM_VERSION);
        }

        Method method = attribute.method;
        String strValue = null;
        boolean permissionDenied = false;
        try {
            // Attribute methods may be non-public, so access is opened before invoking.
            method.setAccessible(true);
            // The null receiver means each annotated method must be static and take a single
            // Context.
            Object value = method.invoke(null, context);
            if (value instanceof String) {
                strValue = (String)value;
            } else if (value instanceof Boolean) {
                // Booleans become "1" or "0", so true gives "1".
                strValue = booleanToString((Boolean)value);
            } else {
                // Other types go through String.valueOf, so a null result becomes the text "null",
                // which isNullOrBlank then rejects.
                strValue = String.valueOf(value);
            }
            if (isNullOrBlank(strValue)) {
                return new Attribute.Value(Attribute.Value.NoValueReason.VALUE_IS_NULL_OR_BLANK);
            }
        } catch (IllegalAccessException e) {
            // Most probably this will never happen
            logger.log("Can't get access to method for attr " + attrDef.getName(), e);

            return new Attribute.Value(Attribute.Value.NoValueReason.VALUE_IS_NULL_OR_BLANK);
        } catch (InvocationTargetException e) {
            // The attribute method itself threw, and its cause decides between a no-value reason
            // and the fallback below.
            Throwable cause = e.getCause();

            if (cause instanceof IllegalArgumentException
                    || cause instanceof SQLiteException) {
                logger.log("In DefaultAttributeManager.getValue for attr " + attrDef.getName(),
                        cause);
                return new Attribute.Value(Attribute.Value.NoValueReason.VALUE_IS_NULL_OR_BLANK);
            } else if (cause instanceof SecurityException) {
                // No result value is checked on this path
                permissionDenied = true;
                logger.log("In DefaultAttributeManager.getValue for attr " + attrDef.getName(),
                        cause);
                return new Attribute.Value(Attribute.Value.NoValueReason.PERMISSION_NOT_GRANTED);
            }
            // Other causes fall back: a BOOLEAN attribute yields "0", and any other type yields
            // the definition's default value.
            logger.log("Can't invoke method for attr " + attrDef.getName(), e);

            // For boolean return type we don't return default value. Instead we return 0
            strValue = attrDef.getReturnType() == Attribute.ReturnType.BOOLEAN
                    ? booleanToString(false) : attrDef.getDefaultValue();
        }
        // Paranoid mode enabled
        if (strValue == null && !permissionDenied) {
            // Only the default-value fallback gets here without a value, when its default is
            // null.
            throw new RuntimeException("Result can't be null, attr: " + attrDef.getName());
        }

        return new Attribute.Value(strValue);
    }

    private String booleanToString(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * Builds the map from the methods declared on Attributes, ignoring any method without an
     * AttributeDef. When two methods share a key, the one seen later replaces the earlier one.
     */
    private Map<String, Attribute> initializeAttributes() {
        logger.log("Entered initializeAttributes...");
        Map<String, Attribute> methods = new HashMap<>();
        logger.log("Found class: Attributes");
        Method[] declaredMethods = Attributes.class.getDeclaredMethods();
        logger.log("Methods: " + declaredMethods.length);

        for (Method method : declaredMethods) {
            logger.log("getting annotation for method: " + method.getName());
            AttributeDef annotation = method.getAnnotation(AttributeDef.class);
            logger.log("ann=" + annotation);
            if (annotation != null) {
                logger.log("putting an attr: " + annotation.getKey());
                methods.put(annotation.getKey(),
                        new Attribute(annotation.getKey(),
                                annotation,
                                method
                        )
                );
                logger.log("done putting");
            }
        }
        logger.log("exiting initializeAttributes, got attributes:" + methods.size());
        return methods;
    }

    private boolean isNullOrBlank(String str) {
        // Blank means null or empty as judged by StringUtils, or the literal text "null" that
        // String.valueOf produces for a null result.
        return StringUtils.isNullOrEmpty(str) || "null".equals(str);
    }
}
