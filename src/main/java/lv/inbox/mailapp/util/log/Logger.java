package lv.inbox.mailapp.util.log;

import timber.log.Timber;

/** The calendar sync's logger: a Timber tree under one tag. */
public class Logger {
    public final Timber.Tree log = Timber.tag("CalendarSync");
}
