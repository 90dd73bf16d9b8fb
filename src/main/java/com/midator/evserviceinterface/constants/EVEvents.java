package com.midator.evserviceinterface.constants;

import com.midator.evserviceinterface.aidl.data.EVServiceHelper;

import java.util.Map;

/**
 * Reads the parameters of core events, which all arrive as text.
 */
public class EVEvents {

    /**
     * @param name   the parameter's name.
     * @param params the event's parameters.
     * @param type   Integer.class for a number, byte[].class for data in the text form that
     *               EVServiceHelper.data2string writes.
     * @return the value as that type, or null when the event has no such parameter.
     */
    public static Object getParameter(String name, Map<String, String> params, Class<?> type) {
        String value = params.get(name);
        if (value == null)
            return null;

        if (type == Integer.class)
            return Integer.valueOf(value.trim());
        if (type == byte[].class)
            return EVServiceHelper.string2data(value);
        // Any other type gets the raw string unchanged.
        return value;
    }
}
