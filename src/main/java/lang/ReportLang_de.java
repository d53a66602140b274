/*
 * German texts of the reporting part; keys not listed here fall back to ReportLang.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * The texts of the reporting part in German.
 */
public class ReportLang_de extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The {0} placeholder must stay, since MessageFormat fills it as in ReportLang.
     */
    static final Object[][] contents = {
        {"report.accessDenied", "Sie haben keine Berechtigung, Berichte auszuf\u00fchren."},
        {"report.missingName", "Es wurde kein Bericht angegeben."},
        {"report.notFound", "Der Bericht {0} existiert nicht."},
    };
}
