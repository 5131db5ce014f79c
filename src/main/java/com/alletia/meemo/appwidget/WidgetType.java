package com.alletia.meemo.appwidget;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WidgetType {
    TYPE_PK,
    TYPE_FRIEND;

    /**
     * Immutable list of both constants, in declaration order, like values().
     */
    private static final EnumEntries<WidgetType> entries = EnumEntriesKt.enumEntries(values());
}
