package components.core.locale;

import components.base.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The language of the current thread (a REST request, a scan worker) and its message texts
 */
public class ThreadLocalizer {

    public static final String DEFAULT_LOCALE = "EN";

    private static final ThreadLocal<String> localeString = ThreadLocal.withInitial(() -> DEFAULT_LOCALE);
    private static final Map<String, RestLocalizer> localizers = new ConcurrentHashMap<>();

    public static String getLocaleString() {
        return localeString.get();
    }

    public static void setLocaleString(String locale) {
        localeString.set(StringUtils.isNullOrEmpty(locale) ? DEFAULT_LOCALE : locale.toUpperCase(Locale.ROOT));
    }

    public static RestLocalizer getRestLocalizer() {
        return getRestLocalizer(getLocaleString());
    }

    public static RestLocalizer getRestLocalizer(String locale) {
        return localizers.computeIfAbsent(locale.toUpperCase(Locale.ROOT), RestLocalizer::new);
    }
}
