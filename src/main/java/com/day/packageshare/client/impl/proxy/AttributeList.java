package com.day.packageshare.client.impl.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The attributes of a start tag, in their order. Names are looked up without regard to case;
 * values keep their own quotes.
 */
public class AttributeList {

    private final List<String> names = new ArrayList<>();

    private final List<String> quotedValues = new ArrayList<>();

    private boolean modified;

    /**
     * Adds an attribute as it stands in the tag.
     *
     * @param name the name
     * @param quotedValue the value with its quotes, or {@code null} for an attribute without value
     */
    public void addAttribute(String name, String quotedValue) {
        names.add(name);
        quotedValues.add(quotedValue);
    }

    private int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsAttribute(String name) {
        return indexOf(name) >= 0;
    }

    public Iterator<String> attributeNames() {
        return names.iterator();
    }

    /**
     * @return the value with its quotes, or {@code null}
     */
    public String getQuotedValue(String name) {
        int i = indexOf(name);
        return i < 0 ? null : quotedValues.get(i);
    }

    /**
     * @return the value without its quotes, or {@code null}
     */
    public String getValue(String name) {
        String value = getQuotedValue(name);
        if (value != null && value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Sets a value, in the quotes it had, and marks the list modified.
     */
    public void setValue(String name, String value) {
        int i = indexOf(name);
        String old = i < 0 ? null : quotedValues.get(i);
        char quote = old != null && old.startsWith("'") ? '\'' : '"';
        String quoted = quote + value + quote;
        if (i < 0) {
            addAttribute(name, quoted);
        } else {
            quotedValues.set(i, quoted);
        }
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }
}
