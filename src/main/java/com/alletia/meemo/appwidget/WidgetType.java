package com.alletia.meemo.appwidget;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WidgetType {
    TYPE_PK,
    TYPE_FRIEND,
    /** The 2x2 friend widget, which is added through the guide page only. */
    TYPE_FRIEND_SMALL;

    /**
     * Immutable list of the constants, in declaration order, like values().
     */
    private static final EnumEntries<WidgetType> entries = EnumEntriesKt.enumEntries(values());
}
