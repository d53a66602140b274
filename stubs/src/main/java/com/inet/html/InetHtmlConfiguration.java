/*
 * Stand-in for the host framework's HTML editor configuration: which editor a document is read and
 * written for. Only the configuration of the mail editor is used.
 */
package com.inet.html;

/**
 * The configuration of an HTML document of an editor.
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration MAIL_EDITOR = new InetHtmlConfiguration( "mail" );

    private final String                       name;

    private InetHtmlConfiguration( String name ) {
        this.name = name;
    }

    /**
     * @return the configuration of the mail editor
     */
    public static InetHtmlConfiguration getMailEditorConfig() {
        return MAIL_EDITOR;
    }

    @Override
    public String toString() {
        return name;
    }
}
