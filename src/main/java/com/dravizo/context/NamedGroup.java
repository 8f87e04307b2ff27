/*
 * Holds a key, a value and a collection in final fields, storing the collection as given.
 */
package com.dravizo.context;

import java.util.Collection;

class NamedGroup {
    final String key;
    final String value;
    final Collection items;

    NamedGroup(String key, String value, Collection items) {
        this.key = key;
        this.value = value;
        this.items = items;
    }
}
