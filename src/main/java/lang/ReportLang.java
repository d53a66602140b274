package lang;

import java.util.ListResourceBundle;

/**
 * The texts of the reporting part (English, the base bundle); also the default language resource of the report
 * engine.
 */
public class ReportLang extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Values with {0} are MessageFormat patterns.
     */
    static final Object[][] contents = {
        {"report.accessDenied", "You have no permission to run reports."},
        {"report.missingName", "No report was named."},
        {"report.notFound", "The report {0} does not exist."},
    };
}
