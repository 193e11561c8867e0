/*
 * Looks up an app string resource by its field name through reflection, returning a
 * caller-supplied default when it cannot be resolved.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

class ResourceLookup {
    private static Class strings;

    /**
     * The R$string class of the first context's package is cached, so later calls reuse it
     * whatever context they pass; a missing class, field or resource, or a failed field read,
     * returns defaultValue.
     */
    public static String getStringByName(Context context, String name, String defaultValue) {
        try {
            if (strings == null) {
                strings = Class.forName(context.getPackageName() + ".R$string");
            }

            Field field = strings.getField(name);

            int resourceId = field.getInt(null);

            return context.getResources().getString(resourceId);
        } catch (ClassNotFoundException ex) {

        } catch (SecurityException ex) {

        } catch (NoSuchFieldException ex) {

        } catch (Resources.NotFoundException ex) {

        } catch (IllegalArgumentException ex) {

        } catch (IllegalAccessException ex) {

        }

        return defaultValue;
    }
}
